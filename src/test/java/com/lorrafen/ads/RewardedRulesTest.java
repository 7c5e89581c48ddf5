/*
 * Plays two rewarded ads for different lengths on the test clock: one closed early earns nothing,
 * and one closed after 13 s counts as finished.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.closeAd;
import static com.lorrafen.ads.AdScreens.count;
import static com.lorrafen.ads.AdScreens.openAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/** Rewarded completion: a video closed early earns nothing; one closed after 12 s of play counts as completed. */
@RunWith(RobolectricTestRunner.class)
public class RewardedRulesTest extends AppTestBase {

    @Test
    public void completionDependsOnHowLongTheVideoPlayed() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        EBAds.enableRewardedVideo();
        settle();

        assertTrue(EBAds.showRewardedVideo("reward"));
        ActivityController<com.mopub.mobileads.MoPubActivity> ad = openAd(game);
        // 5 s is under the 12 s needed for completion.
        advance(5000);
        closeAd(ad, game);
        assertEquals(0, count("ad_rewarded_finished"));

        // The extra second moves past whatever the previous close left.
        advance(1000);
        assertTrue(EBAds.showRewardedVideo("reward"));
        ad = openAd(game);
        advance(13000); // closed before the stand-in's 15 s video reports completion
        closeAd(ad, game);
        // 13 s passes the 12 s threshold even though the close comes before the video's own
        // completion at 15 s.
        assertEquals(1, count("ad_rewarded_finished"));
    }
}
