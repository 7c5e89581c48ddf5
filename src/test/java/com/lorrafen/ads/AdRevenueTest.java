/*
 * Shows one interstitial and one rewarded ad, then restarts the session twice. The summed revenue
 * is expected only after the stored time of the last send is pushed far into the past. The first
 * restart proves nothing is sent while that time is recent.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.closeAd;
import static com.lorrafen.ads.AdScreens.event;
import static com.lorrafen.ads.AdScreens.openAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.lorrafen.ads.unity.AdsPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/** AdRevenueLogger: the impressions' revenue adds up and is sent (ads_value) at the first session start a day later. */
@RunWith(RobolectricTestRunner.class)
public class AdRevenueTest extends AppTestBase {

    @Test
    public void impressionRevenueIsSentOnceADay() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        AdsPlugin.EnableInterstitial();
        EBAds.enableRewardedVideo();
        // The 10 s from startGame plus these 21 s give 31 s of uptime, past the 30 s
        // interstitial_delay, so the show below is allowed.
        advance(21000);
        assertTrue(AdsPlugin.ShowInterstitial("{\"placement\":\"home\"}"));
        closeAd(openAd(game), game);
        assertTrue(EBAds.showRewardedVideo("reward"));
        closeAd(openAd(game), game);
        // The last send is still recent here, so this session start must not send ads_value.
        nextSession(game);
        assertNull(event("ads_value"));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.lorrafen.ads.SETTINGS", 0);
        // Setting the stored last-send time to 1 ms after the epoch makes it more than a day old,
        // so the next session start sends.
        prefs.edit().putLong("CmNu3h55SqVQz8JX", 1L).commit(); // the last send, long ago
        nextSession(game);
        // the stand-in's interstitial ($1 CPM) and rewarded ($2 CPM) impressions
        assertEquals(0.003, event("ads_value").getDouble("value"), 1e-9);
        assertEquals("USD", event("ads_value").getString("currency"));
        assertTrue(printed().contains("AppEventsLogger logPurchase 0.003 USD"));
    }

    /**
     * Backgrounds the game for 11 s of the test clock, then brings it back. The test relies on
     * this to make the return count as a new session start.
     */
    private static void nextSession(ActivityController<UnityPlayerActivity> game) throws InterruptedException {
        game.pause().stop();
        advance(11000);
        game.restart().resume();
        settle();
    }
}
