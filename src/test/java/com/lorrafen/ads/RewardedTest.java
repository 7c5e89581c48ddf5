/*
 * Follows one rewarded ad through cached, shown, clicked, completed and closed, as reported to
 * Unity. It then uses RewardedActionTracker with RewardedActionExecutor, which hold a named action
 * until the ad closes. The action receives whether the video finished and the extras passed to
 * showRewarded.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.closeAd;
import static com.lorrafen.ads.AdScreens.openAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorrafen.ads.rewarded.utils.RewardedActionExecutor;
import com.lorrafen.ads.rewarded.utils.RewardedActionTracker;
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

/** The rewarded video through EBAds with AdsPlugin's callback, and RewardedActionTracker/Executor. */
@RunWith(RobolectricTestRunner.class)
public class RewardedTest extends AppTestBase {

    private static final String STATE = "UnitySendMessage Sdk.EARewardedStateChanged {\"state\":\"";

    @Test
    public void rewardedCachesShowsCompletesAndClosesAndTheTrackedActionGetsTheReward() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        // Registers Sdk as the Unity receiver, so the state messages below are addressed to it.
        AdsPlugin.AdsInit("{\"unityObject\":\"Sdk\"}");
        AdsPlugin.EnableRewarded();
        settle();
        assertTrue(printed().contains(STATE + "cached\"}"));
        assertTrue(EBAds.isRewardedVideoCached("reward"));
        // shop is not a rewarded placement, so it reports as not cached even though an ad is.
        assertFalse(EBAds.isRewardedVideoCached("shop"));

        assertTrue(EBAds.showRewardedVideo("reward"));
        ActivityController<MoPubActivity> ad = openAd(game);
        assertTrue(printed().contains(STATE + "shown\"}"));
        AdScreens.clickAd(ad);
        assertTrue(printed().contains(STATE + "clicked\"}"));
        // The video reports completion after 15 s of play.
        advance(15000); // the stand-in's video
        assertTrue(printed().contains(STATE + "completed\"}"));
        closeAd(ad, game);
        assertTrue(printed().contains(STATE + "closed\"}"));
        assertEquals("reward", AdScreens.event("ad_rewarded_finished").getString("placement"));

        RewardedActionTracker tracker = new RewardedActionTracker(AdsManager.instance());
        List<Boolean> rewards = new ArrayList<>();
        List<Bundle> extras = new ArrayList<>();
        // The callback receives whether the video finished and the extras for each coins action
        // the tracker records.
        RewardedActionExecutor.observe(game.get(), tracker, "coins", (finished, extra) -> {
            rewards.add(finished);
            extras.add(extra);
        });
        Bundle coins = new Bundle();
        coins.putInt("coins", 50);
        assertTrue(tracker.showRewarded("chest", "coins", coins));
        ad = openAd(game);
        advance(15000);
        // Even after completion, nothing is delivered while the ad screen is open. Delivery waits
        // for the close.
        assertTrue(rewards.isEmpty());
        closeAd(ad, game);
        // Exactly one delivery, with finished true.
        assertEquals(List.of(true), rewards);
        assertEquals(50, extras.get(0).getInt("coins"));
    }
}
