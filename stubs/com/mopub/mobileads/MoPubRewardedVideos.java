// Stand-in for the MoPub SDK's MoPubRewardedVideos (not served): the static entry points of rewarded
// videos, run by the stand-in MoPubRewardedVideoManager.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.SdkConfiguration;

public class MoPubRewardedVideos {

    /**
     * Reached by reflection (MoPubManager.initMoPubRewarded).
     */
    private static void initializeRewardedVideo(Activity activity, SdkConfiguration sdkConfiguration) {
        MoPubRewardedVideoManager.init(activity, sdkConfiguration);
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        MoPubRewardedVideoManager.setListener(listener);
    }

    public static boolean loadRewardedVideo(String adUnitId, MoPubRewardedVideoManager.RequestParameters requestParameters) {
        return MoPubRewardedVideoManager.loadVideo(adUnitId, requestParameters);
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return MoPubRewardedVideoManager.hasVideo(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        MoPubRewardedVideoManager.showVideo(adUnitId);
    }
}
