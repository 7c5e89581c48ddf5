/*
 * Walks the interstitial rules on the test clock: unlisted placement, the delay after an
 * interstitial, and the delay after a rewarded ad. Each refusal in a listed placement is reported
 * as ad_interstitial_limited with its reason and the delay in seconds.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.closeAd;
import static com.lorrafen.ads.AdScreens.count;
import static com.lorrafen.ads.AdScreens.event;
import static com.lorrafen.ads.AdScreens.openAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.unity.AdsPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/** Interstitial rules: only listed placements, interstitial_delay after an interstitial, interstitial_rewarded_delay after a rewarded. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialRulesTest extends AppTestBase {

    private static final String HOME = "{\"placement\":\"home\"}";

    @Test
    public void delaysAndUnlistedPlacementsBlockTheInterstitial() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        AdsPlugin.EnableInterstitial();
        EBAds.enableRewardedVideo();
        settle();
        assertTrue(EBAds.isInterstitialCached("home"));
        assertFalse(EBAds.isInterstitialCached("shop"));
        // An unlisted placement is refused without an ad_interstitial_limited event, which is what
        // the count of 0 below proves.
        assertFalse(AdsPlugin.ShowInterstitial("{\"placement\":\"shop\"}"));
        settle();
        assertEquals(0, count("ad_interstitial_limited"));

        // uptime below interstitial_delay (30 s)
        assertFalse(AdsPlugin.ShowInterstitial(HOME));
        settle();
        assertEquals("INTER_TIME", event("ad_interstitial_limited").getString("reason"));
        // time_1s carries the configured delay in whole seconds, as a string.
        assertEquals("30", event("ad_interstitial_limited").getString("time_1s"));

        // 10 s from startGame plus 21 s gives 31 s of uptime, past the 30 s delay.
        advance(21000);
        assertTrue(AdsPlugin.ShowInterstitial(HOME));
        closeAd(openAd(game), game);
        // 29 s after the close is still inside the 30 s interstitial_delay.
        advance(29000);
        assertFalse(AdsPlugin.ShowInterstitial(HOME));
        settle();
        assertEquals(2, count("ad_interstitial_limited"));
        // This makes 31 s since the interstitial, so its delay no longer blocks.
        advance(2000);

        assertTrue(EBAds.showRewardedVideo("reward"));
        closeAd(openAd(game), game);
        // 9 s after the rewarded ad is under the 10 s interstitial_rewarded_delay.
        advance(9000);
        assertFalse(AdsPlugin.ShowInterstitial(HOME));
        settle();
        assertEquals("REWARDED_TIME", event("ad_interstitial_limited").getString("reason"));
        assertEquals("10", event("ad_interstitial_limited").getString("time_1s"));
        // This makes 11 s since the rewarded ad, past its 10 s delay.
        advance(2000);
        assertTrue(AdsPlugin.ShowInterstitial(HOME));
    }
}
