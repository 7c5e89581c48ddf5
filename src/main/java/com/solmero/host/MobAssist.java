/*
 * Maps each fixed test-screen call to one placement name and forwards it to EBAds. The insert and
 * full-video calls go to showInterstitial, the reward-video calls go to showRewardedVideo, and the
 * banner calls go to showBanner and hideBanner. Nothing is returned or kept here, so every result
 * comes from EBAds.
 */
package com.solmero.host;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.web.utils.DeviceInfo;

/**
 * Ad calls of the test screen, one per placement, handed on to EBAds. The Object argument of the
 * one-argument calls (null from the test screen) carries nothing EBAds needs and is not used;
 * results reach the game through EBAds' observables.
 */
public final class MobAssist {

    // Placement names.
    private static final String HOME = "home";
    /**
     * Each value is the placement string EBAds receives, so changing one changes the placement
     * that is asked for, not just this class.
     */
    private static final String EXIT = "exit";
    private static final String OTHER = "other";
    private static final String LOADING = "loading";
    private static final String SECOND = "second";
    private static final String DIE = "die";
    private static final String LEVEL_END = "level_end";
    private static final String TIMING = "timing";
    private static final String FULL_VIDEO = "full_video";
    private static final String OTHER_FULL_VIDEO = "other_full_video";
    private static final String REWARD = "reward";
    private static final String OTHER_REWARD = "other_reward";
    private static final String DIE_REWARD = "die_reward";
    private static final String LEVEL_END_REWARD = "level_end_reward";
    private static final String CHEST = "chest";
    private static final String WHEEL = "wheel";
    private static final String OFFLINE = "offline";

    /**
     * Only static calls; no instance is made.
     */
    private MobAssist() {
    }

    /**
     * The ads version that requests report (DeviceInfo), read through the current activity.
     */
    public static String getSDKVersionInfo() {
        // Builds a new DeviceInfo on each call, from whatever activity the tracker reports as
        // foreground, and reads getAdsModuleVersion from it.
        return new DeviceInfo(Lifecycle.asActivityTracker().getForegroundActivity()).getAdsModuleVersion();
    }

    public static void showHomeInsert() {
        EBAds.showInterstitial(HOME);
    }

    public static void showExitInsert() {
        EBAds.showInterstitial(EXIT);
    }

    public static void showOtherInsert() {
        EBAds.showInterstitial(OTHER);
    }

    public static void showLoadingInert(Object callback) {
        EBAds.showInterstitial(LOADING);
    }

    public static void showSecondInsert() {
        EBAds.showInterstitial(SECOND);
    }

    public static void showDieInsert(Object callback) {
        EBAds.showInterstitial(DIE);
    }

    public static void showLevelEndInsert() {
        EBAds.showInterstitial(LEVEL_END);
    }

    public static void showTimingInsert() {
        EBAds.showInterstitial(TIMING);
    }

    /**
     * The full-video placements go to showInterstitial, so they give no reward.
     */
    public static void showFullVideo(Object callback) {
        EBAds.showInterstitial(FULL_VIDEO);
    }

    public static void showOtherFullVideo() {
        EBAds.showInterstitial(OTHER_FULL_VIDEO);
    }

    /**
     * A bare null argument does not reach this overload. String is more specific than Object, so
     * showRewardVideo(null) calls the String overload with a null placement. Only an argument
     * typed Object lands here and shows REWARD.
     */
    public static void showRewardVideo(Object callback) {
        EBAds.showRewardedVideo(REWARD);
    }

    /**
     * Rewarded video for a placement of the caller's; a null placement is shown as such.
     */
    public static void showRewardVideo(String placement) {
        EBAds.showRewardedVideo(placement);
    }

    public static void showOtherRewardVideo(Object callback) {
        EBAds.showRewardedVideo(OTHER_REWARD);
    }

    public static void showDieRewardVideo(Object callback) {
        EBAds.showRewardedVideo(DIE_REWARD);
    }

    public static void showLevelEndRewardVideo(Object callback) {
        EBAds.showRewardedVideo(LEVEL_END_REWARD);
    }

    public static void showChestRewardVideo(Object callback) {
        EBAds.showRewardedVideo(CHEST);
    }

    public static void showWheelRewardVideo(Object callback) {
        EBAds.showRewardedVideo(WHEEL);
    }

    public static void showOfflineRewardVideo(Object callback) {
        EBAds.showRewardedVideo(OFFLINE);
    }

    /**
     * The banner always goes to the bottom position.
     */
    public static void showTimingBanner() {
        EBAds.showBanner(BannerPosition.BOTTOM);
    }

    /**
     * Hides the banner that showTimingBanner shows.
     */
    public static void CloseOtherInsert() {
        EBAds.hideBanner();
    }
}
