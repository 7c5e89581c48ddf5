/*
 * Clears the stored config before the game starts, waits for the server's config to arrive, then
 * checks that a banner request uses the ad unit from that late config.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.unity.AdsPlugin;
import com.lorrafen.config.Config;
import com.lorrafen.config.settings.ConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppTestBase;

/** The ads start with no config stored: the server's, arriving after their one-second wait for it, is applied. */
@RunWith(RobolectricTestRunner.class)
public class AdsLateConfigTest extends AppTestBase {

    @Test
    public void aConfigArrivingAfterTheStartWaitIsApplied() throws Exception {
        // An empty saved config leaves the ads with nothing stored at start, so only the server's
        // answer can supply ad units.
        new ConfigSettings(RuntimeEnvironment.getApplication()).saveConfig("");
        settle();
        AdScreens.startGame();
        // Waits at most 30 settles for the server's config to be applied in this session. The
        // extra settle lets the ads react to it.
        for (int i = 0; i < 30 && !Config.getInstance().isUpdatedOnSession(); i++) {
            settle();
        }
        settle();

        AdsPlugin.EnableBanner();
        AdsPlugin.ShowBanner("{\"position\":\"bottom\"}");
        String request = "MoPub: ad request adUnitId=5098da118823b98ece8b0a6f7e5bda42 format=banner";
        AdScreens.waitFor(request);
        assertTrue(printed().contains(request));
    }
}
