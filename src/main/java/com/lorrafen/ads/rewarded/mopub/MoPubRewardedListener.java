/*
 * No-op adapter for MoPub's rewarded video listener: the seven callbacks have empty bodies, so a
 * subclass overrides only what it handles; the controller's RewardedListener overrides all seven.
 */
package com.lorrafen.ads.rewarded.mopub;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

class MoPubRewardedListener implements MoPubRewardedVideoListener {
    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {

    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {

    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {

    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {

    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {

    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {

    }

    @Override
    public void onRewardedVideoClicked(String adUnitId) {

    }
}
