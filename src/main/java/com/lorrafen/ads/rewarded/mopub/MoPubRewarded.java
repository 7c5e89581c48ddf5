/*
 * One MoPub rewarded-video slot bound to one ad unit at a time. A new ad unit from config is
 * parked in mNextAdUnit and swapped in at once when the slot is idle or can cache, otherwise at
 * the next cache call, so the unit is not replaced while canCache is false. cache and show drive
 * the MoPub static API and record state; the getters fetch ad metadata for the current unit.
 */
package com.lorrafen.ads.rewarded.mopub;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.rewarded.Rewarded;
import com.lorrafen.ads.rewarded.RewardedState;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;

import java.util.Map;

final class MoPubRewarded extends Rewarded {

    private MoPubRewardedLogger mLogger;

    private boolean mIsOldUser;
    private String mAdUnit;
    private String mNextAdUnit;

    MoPubRewarded(Context context, int serialNumber) {
        super(serialNumber);
        mLogger = new MoPubRewardedLogger(context, this);
    }

    @Override
    protected MoPubRewardedLogger getLogger() {
        return mLogger;
    }

    @Override
    public boolean cache(String keywords) {
        super.cache(keywords);
        AdLog.i(LogTag.SDK, "Rewarded cache attempt with MoPub.canCollectPers... = %s", MoPub.canCollectPersonalInformation());
        swapAdUnits();
        final MoPubRewardedVideoManager.RequestParameters rp = new MoPubRewardedVideoManager.RequestParameters(keywords);
        // canCache is checked first, so no load is requested when the slot cannot cache; the state
        // becomes LOADING only when MoPub accepts the request.
        if (canCache() && MoPubRewardedVideos.loadRewardedVideo(mAdUnit, rp)) {
            setState(RewardedState.STATE_LOADING);
            return true;
        } else {
            AdLog.w(LogTag.REWARDED, getLogPrefix() + "Unable to cache: " + getUnableReason());
            return false;
        }
    }

    @Override
    public boolean show(String placement) {
        super.show(placement);

        // A failed show is logged as a needed-but-unavailable view and leaves the slot in
        // PLAYBACK_ERROR.
        if (isCached()) {
            MoPubRewardedVideos.showRewardedVideo(mAdUnit);
            setState(RewardedState.STATE_SHOW_REQUESTED);
            return true;
        } else {
            setState(RewardedState.STATE_PLAYBACK_ERROR);
            getLogger().logNeededViewFailed();
            AdLog.w(LogTag.REWARDED, getLogPrefix() + "Unable to show: " + getUnableReason());
            return false;
        }
    }

    void setConfig(boolean isOldUser, String nextAdUnit) {
        // A null or empty ad unit ignores the whole call, leaving the old-user flag and the state
        // unchanged.
        if (TextUtils.isEmpty(nextAdUnit)) return;

        mIsOldUser = isOldUser;
        mNextAdUnit = nextAdUnit;
        //We may swap ad units only if:
        //  - init
        //  - can cache
        if (mState.get() == RewardedState.STATE_IDLE || canCache()) {
            swapAdUnits();
        }
        attemptStateTransition(RewardedState.STATE_INITIALIZED);
    }

    private void swapAdUnits() {
        // Null means nothing is pending; the pending unit is cleared after a swap so the swap
        // happens once.
        if (mNextAdUnit != null) {
            AdLog.i(LogTag.REWARDED, getLogPrefix() + "swap AdUnits: " + mAdUnit + "->" + mNextAdUnit);
            mAdUnit = mNextAdUnit;
            mNextAdUnit = null;
        }
    }

    /**
     * Serial 1 reports main; any other serial reports fast.
     */
    public String getType() {
        return mSerialNumber == 1 ? "main" : "fast";
    }

    String getAdUnit() {
        return mAdUnit;
    }

    boolean hasAdUnitId() {
        return !TextUtils.isEmpty(mAdUnit);
    }

    /**
     * Checks run in order, so an empty ad unit is reported even when the ad is also not cached.
     */
    private String getUnableReason() {
        final String reason;
        if (TextUtils.isEmpty(mAdUnit)) {
            reason = "AD unit ID is empty";
        } else if(!isCached()) {
            reason = "not cached yet";
        } else {
            reason = "unknown reason";
        }
        return reason;
    }

    void logError(MoPubErrorCode errorCode) {
        // EXPIRED is logged as expiry; every other code is logged as a failure under its enum
        // name, e.g. UNSPECIFIED.
        switch (errorCode) {

            case EXPIRED: getLogger().logExpired(); break;

            default: getLogger().logFailed(errorCode.name()); break;
        }
    }

    /**
     * These lookups key on the current ad unit, so after a swap they describe the new unit.
     */
    String getNetworkName() {
        return MoPubRewardedTools.getNetworkName(mAdUnit);
    }

    String getCreativeId() {
        return MoPubRewardedTools.getCreativeId(mAdUnit);
    }

    String getClickTrackingUrl() {
        return MoPubRewardedTools.getClickTrackingUrl(mAdUnit);
    }

    String getRealClickTrackingUrl() {
        return MoPubRewardedTools.getRealClickTrackingUrl(mAdUnit);
    }

    Map<String, String> getLineItems() {
        return MoPubRewardedTools.getLineItems(mAdUnit);
    }

    ImpressionData getImpressionData() {
        return MoPubRewardedTools.getImpressionData(mAdUnit);
    }

    Bundle getIlrdData() {
        return MoPubRewardedTools.getIlrdData(mAdUnit);
    }

    boolean isOldUser() {
        return mIsOldUser;
    }
}
