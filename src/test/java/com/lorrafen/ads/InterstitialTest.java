/*
 * Follows one interstitial through cached, shown, clicked and closed, as reported to Unity. It
 * then uses InterstitialActionTracker with InterstitialActionExecutor, which hold back a named
 * action until the ad closes. That action receives the extras given to showInterstitial, or an
 * empty Bundle when none were given.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.closeAd;
import static com.lorrafen.ads.AdScreens.openAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorrafen.ads.interstitial.utils.InterstitialActionExecutor;
import com.lorrafen.ads.interstitial.utils.InterstitialActionTracker;
import com.lorrafen.ads.unity.AdsPlugin;
import com.mopub.mobileads.MoPubActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import host.AppTestBase;

/** The interstitial through AdsPlugin, and InterstitialActionTracker/Executor. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AppTestBase {

    /**
     * Prefix of the message Unity receives on each state change. Tests append the state name and
     * the closing quote and brace.
     */
    private static final String STATE = "UnitySendMessage Sdk.EAInterstitialStateChanged {\"state\":\"";

    @Test
    public void interstitialCachesShowsAndClosesAndTheTrackedActionFollowsIt() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        // Registers Sdk as the Unity receiver after the ads already exist, so the state messages
        // below are addressed to it.
        AdsPlugin.AdsInit("{\"unityObject\":\"Sdk\"}");
        AdsPlugin.EnableInterstitial();
        settle();
        assertTrue(printed().contains(STATE + "cached\"}"));
        assertTrue(AdsPlugin.IsInterstitialCached());

        advance(21000); // interstitial_delay 30 counts from boot too
        assertTrue(AdsPlugin.ShowInterstitial("{\"placement\":\"home\"}"));
        ActivityController<MoPubActivity> ad = openAd(game);
        assertTrue(printed().contains(STATE + "shown\"}"));
        AdScreens.clickAd(ad);
        assertTrue(printed().contains(STATE + "clicked\"}"));
        closeAd(ad, game);
        assertTrue(printed().contains(STATE + "closed\"}"));
        assertEquals("home", AdScreens.event("ad_interstitial_impression").getString("placement"));
        // the next ad is requested at once, with the bids the first request asked the stand-ins for
        assertTrue(AdScreens.requestedWithBids("interstitial"));

        // 30 s moves past interstitial_delay after the previous close.
        advance(30000);
        InterstitialActionTracker tracker = new InterstitialActionTracker(AdsManager.instance());
        List<Bundle> actions = new ArrayList<>();
        // The executor runs the callback for actions named next_level that the tracker records.
        InterstitialActionExecutor.observe(game.get(), tracker, "next_level", actions::add);
        Bundle extras = new Bundle();
        extras.putInt("level", 2);
        assertTrue(tracker.showInterstitial("level_end", "next_level", extras));
        ad = openAd(game);
        // Nothing runs while the ad screen is still open. The action waits for the close.
        assertTrue(actions.isEmpty());
        closeAd(ad, game);
        assertEquals(1, actions.size());
        assertEquals(2, actions.get(0).getInt("level"));

        // without extras the action still follows the ad
        advance(30000);
        assertTrue(tracker.showInterstitial("level_end", "next_level", null));
        closeAd(openAd(game), game);
        assertEquals(2, actions.size());
        // A null extras argument still delivers a Bundle, an empty one.
        assertTrue(actions.get(1).isEmpty());
    }
}
