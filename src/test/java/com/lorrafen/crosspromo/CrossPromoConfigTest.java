/*
 * Starts the app with consent and checks the promo config from fetch to model. The config request
 * must reach the stub server before the promo request, and the promo JSON must be saved into
 * shared preferences unchanged. The mapped CrossPromoConfig must hold the expected placements,
 * campaign types and thresholds.
 */
package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.model.DialogCampaign;
import com.lorrafen.crosspromo.model.PlayableCampaign;
import com.lorrafen.crosspromo.model.WebCampaign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppTestBase;
import okhttp3.mockwebserver.RecordedRequest;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoConfigTest extends AppTestBase {

    /**
     * Finds a multipart part named action: its header line, any further header lines, the blank
     * CRLF line, then the word captured as the value.
     */
    private static final Pattern ACTION = Pattern.compile("name=\"action\"(?:\r\n[^\r\n]+)*\r\n\r\n(\\w+)");

    @Test
    public void promoConfigIsFetchedAfterConfigRefreshSavedAndMappedIntoPlacements() throws Exception {
        CrossPromoSteps.startWithConsent();
        CrossPromoSteps.waitForPromoConfig();

        List<String> actions = new ArrayList<>();
        for (RecordedRequest request : server.requests) {
            // The body buffer is cloned before reading, so reading it here leaves the recorded
            // request intact.
            Matcher action = ACTION.matcher(request.getBody().clone().readUtf8());
            if (action.find()) {
                actions.add(action.group(1));
            }
        }
        // The list is the failure message. indexOf takes the first occurrence, and a missing promo
        // gives -1, so config < -1 fails.
        assertTrue(actions.toString(),
                actions.indexOf("config") >= 0 && actions.indexOf("config") < actions.indexOf("promo"));
        String saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.lorrafen.config.CONFIG_SETTINGS", Context.MODE_PRIVATE)
                .getString("config_crosspromo", null);
        // The stub file holds a {server} placeholder, replaced with the address from the ApiServer
        // system property before comparing.
        String served = new String(Files.readAllBytes(Paths.get("stubs/server/data/promo.json")),
                StandardCharsets.UTF_8)
                .replace("{server}", System.getProperty(ApiServer.PROPERTY));
        // Both sides are compared as parsed JSON, so whitespace differences don't matter.
        assertEquals(JsonParser.parseString(served), JsonParser.parseString(saved));

        CrossPromoConfig config = CrossPromoSteps.promoConfig();
        // Main campaigns keep their config order: the dialog first, then the web page.
        assertEquals(List.of("dialog_words", "web_puzzles"), CrossPromoSteps.ids(config.getMainConfig()));
        assertTrue(config.getMainConfig().getCampaigns().get(0) instanceof DialogCampaign);
        assertTrue(config.getMainConfig().getCampaigns().get(1) instanceof WebCampaign);
        assertEquals(List.of("play_sudoku"), CrossPromoSteps.ids(config.getRewardedConfig()));
        assertTrue(config.getRewardedConfig().getCampaigns().get(0) instanceof PlayableCampaign);
        assertEquals(5, config.getCacheErrorAnalyticsThreshold());
        assertEquals(3, config.getCacheErrorSkipThreshold());
    }
}
