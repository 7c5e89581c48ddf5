/*
 * Runs the whole app under Robolectric to check how the play_sudoku rewarded page cache recovers
 * from a load error. In the first session, the config change makes the cache collector load the
 * page; the test reports an error on that WebView, then sees one error counted in settings and no
 * state.json written. It then starts a new session, plays a successful page load with its
 * stylesheet, and compares the stored state and files against the stub server's data.
 */
package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrafen.crosspromo.settings.CrossPromoSettingsImpl;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoCacheTest extends AppTestBase {

    @Test
    public void failedCacheCountsAndNextSessionStoresPageAndItsFilesWithState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<UnityPlayerActivity> game = CrossPromoSteps.startWithConsent();
        // The campaign's cache directory is named by campaign id, and a state.json inside it marks
        // a finished cache.
        File dir = new File(app.getCacheDir(), "modules-crosspromo/play_sudoku");
        // The config change caches the rewarded campaign; its page fails to load.
        WebView page = CrossPromoSteps.collectorPage();
        String url = shadowOf(page).getLastLoadedUrl();
        // The error is reported with the URL the collector loaded, so it counts against that
        // campaign.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_CONNECTION_RESET", url);
        settle();
        // A fresh settings object reads the count back from storage, so this checks the persisted
        // value.
        assertEquals(1, new CrossPromoSettingsImpl(app).getErrorCount("play_sudoku"));
        assertFalse(new File(dir, "state.json").exists());

        // The next session caches it again: the page and the stylesheet it asks for are stored, stamped then.
        long cachedFrom = System.currentTimeMillis();
        CrossPromoSteps.newSession(game);
        CrossPromoSteps.playCachePage();
        CrossPromoSteps.waitFor(() -> new File(dir, "state.json").exists());
        JsonObject state = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "state.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("play_sudoku", state.get("campaignId").getAsString());
        assertFalse(state.get("hasLoadErrors").getAsBoolean());
        // The stamp is no earlier than the time taken before the new session, which shows the
        // state comes from the second attempt.
        assertTrue(state.get("cacheTimestamp").getAsLong() >= cachedFrom);
        JsonObject files = state.getAsJsonObject("urlsToFileNamesMap");
        // Exactly two URLs are mapped: the page and the stylesheet that playCachePage requests.
        assertEquals(2, files.size());
        for (String name : new String[] {"index.html", "style.css"}) {
            // Each stored file is found by swapping index.html in the page URL for the name; its
            // text must equal the stub server's copy.
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/promo/play_sudoku", name)),
                            StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(new File(dir, files.get(url.replace("index.html", name))
                            .getAsString()).toPath()), StandardCharsets.UTF_8));
        }
        // Only once the cache is complete does the rewarded placement report ready.
        assertTrue(CrossPromo.getInstance().isRewardedReadyToShow());
    }
}
