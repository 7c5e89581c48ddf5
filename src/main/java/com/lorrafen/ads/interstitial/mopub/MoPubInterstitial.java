/*
 * Wraps one MoPub SDK interstitial, creating a new SDK object on each cache attempt and destroying
 * it once the ad fails, errors or closes. SDK callbacks are forwarded to a listener that receives
 * this wrapper. Ad unit changes are staged: setConfig stores the next unit, which is swapped in
 * only when the wrapper is idle or cacheable, or just before a load. The wrapper also remembers
 * the last load error so a failed show can report it.
 */
package com.lorrafen.ads.interstitial.mopub;

import static com.lorrafen.ads.interstitial.InterstitialState.STATE_CLOSED;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_IDLE;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_INITIALIZED;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_LOADING;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_LOAD_FAILED;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_PLAYBACK_ERROR;
import static com.lorrafen.ads.interstitial.InterstitialState.STATE_SHOW_REQUESTED;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdNetwork;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.hb.BidUtils;
import com.lorrafen.ads.interstitial.Interstitial;
import com.lorrafen.lifecycle.activity.ActivityState;
import com.lorrafen.lifecycle.activity.ActivityTracker;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.network.ImpressionData;

import java.util.Map;

class MoPubInterstitial extends Interstitial implements com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener {
    private final MoPubInterstitialListener mListener;

    private ActivityTracker mActivityTracker;
    private MoPubInterstitialLogger mLogger;
    private com.mopub.mobileads.MoPubInterstitial mInterstitial;

    private String mAdUnit;
    /**
     * Holds the pending ad unit until it can replace mAdUnit; it is null once swapped.
     */
    private String mNextAdUnit;

    private boolean mIsOldUser;
    /**
     * The last load failure, reported by show; it stays set until the next failure overwrites it.
     */
    private MoPubErrorCode mLastErrorCode;

    MoPubInterstitial(ActivityTracker activityTracker, Context context, MoPubInterstitialListener listener, int number) {
        super(number);

        mLogger = new MoPubInterstitialLogger(context, this);
        mActivityTracker = activityTracker;
        mListener = listener;
    }

    @Override
    @NonNull
    protected MoPubInterstitialLogger getLogger() {
        return mLogger;
    }

    void setConfig(boolean isOldUser, @Nullable String nextAdUnit) {
        // A null or empty unit is ignored outright: the old-user flag, the pending unit and the
        // state all stay as they were.
        if (TextUtils.isEmpty(nextAdUnit)) {
            return;
        }

        mIsOldUser = isOldUser;
        mNextAdUnit = nextAdUnit;

        // When the wrapper is neither idle nor cacheable, the new unit stays pending and cache
        // swaps it in before the next load.
        if (mState.get() == STATE_IDLE || canCache()) {
            swapAdUnits();
        }

        attemptStateTransition(STATE_INITIALIZED);
    }

    private void swapAdUnits() {
        // Null means nothing is pending, so repeated calls do nothing.
        if (mNextAdUnit != null) {
            AdLog.i(LogTag.INTER, getLogPrefix() + "swap AdUnits: " + mAdUnit + "->" + mNextAdUnit);
            mAdUnit = mNextAdUnit;
            mNextAdUnit = null;
        }
    }

    @Override
    public void setState(int newState) {
        super.setState(newState);
        // A failed load, a playback error and a close each end the SDK object's use, so it is
        // destroyed and dropped; the getters then pass null to MoPubInterstitialTools.
        if (newState == STATE_LOAD_FAILED || newState == STATE_PLAYBACK_ERROR ||
                newState == STATE_CLOSED) {
            if (mInterstitial != null) {
                mInterstitial.destroy();
                mInterstitial = null;
            }
        }
    }

    @Override
    public boolean cache(@Nullable String bid) {
        // The base bookkeeping runs even when the attempt below returns false.
        super.cache(bid);

        AdLog.i(LogTag.SDK, "Inter cache attempt with MoPub.canCollectPers... = %s",
                MoPub.canCollectPersonalInformation());

        // activity tracker states 100, 101, 102
        final Activity activity = mActivityTracker.getActivityInState(ActivityState.CREATED, ActivityState.STARTED, ActivityState.RESUMED);
        // Without a live, non-finishing activity the SDK object cannot be built; returning false
        // lets the controller retry later.
        if (activity == null || activity.isFinishing()) {
            AdLog.i(LogTag.INTER, "Cache attempt failed: no activity.");
            return false;
        }

        if (!AdNetwork.isClientActivity(activity)) {
            AdLog.i(LogTag.INTER, "Cache attempt failed: no client activity.");
            return false;
        }

        // Caching on top of an existing load or loaded ad discards that ad, so only one SDK object
        // exists at a time.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }

        // The swap happens before construction so the new SDK object uses the latest staged ad
        // unit.
        swapAdUnits();
        setState(STATE_LOADING);

        mInterstitial = new com.mopub.mobileads.MoPubInterstitial(activity, mAdUnit);
        mInterstitial.setInterstitialAdListener(this);
        // The bid string also serves as targeting keywords, and a non-null bid is converted into
        // local extras as well.
        mInterstitial.setKeywords(bid);
        if (bid != null) {
            mInterstitial.setLocalExtras(BidUtils.toLocalExtras(bid));
        }
        mInterstitial.load();

        return true;
    }

    @Override
    public boolean show(@Nullable String bid) {
        super.show(bid);

        getLogger().logNeeded();

        // A ready ad needs both a cached state and a live SDK object. A false from the SDK show
        // counts as a playback error, which also destroys the object.
        if (isCached() && mInterstitial != null) {
            getLogger().logNeededCached();
            if (mInterstitial.show()) {
                setState(STATE_SHOW_REQUESTED);
                return true;
            } else {
                setState(STATE_PLAYBACK_ERROR);
                return false;
            }
        }

        // Reports why no ad was ready: the name of the last load error, or "other" when no load
        // has failed yet.
        getLogger().logNeededFailed(mLastErrorCode != null ? mLastErrorCode.name() : "other");
        return false;
    }

    /**
     * Delegates to the logger, which decides whether a miss-click event applies.
     */
    void logMissClickIfAble() {
        getLogger().logMissClickIfAble();
    }

    @NonNull
    String getNetworkName() {
        return MoPubInterstitialTools.getNetworkName(mInterstitial);
    }

    @NonNull
    String getCreativeId() {
        return MoPubInterstitialTools.getCreativeId(mInterstitial);
    }

    @NonNull
    String getClickTrackingUrl() {
        return MoPubInterstitialTools.getClickTrackingUrl(mInterstitial);
    }

    @Nullable
    Map<String, String> getLineItems() {
        return MoPubInterstitialTools.getLineItems(mInterstitial);
    }

    ImpressionData getImpressionData() {
        return MoPubInterstitialTools.getImpressionData(mInterstitial);
    }

    @Nullable
    Bundle getIlrdData() {
        return MoPubInterstitialTools.getIlrdData(mInterstitial);
    }

    boolean isOldUser() {
        return mIsOldUser;
    }

    com.mopub.mobileads.MoPubInterstitial getInterstitial() {
        return mInterstitial;
    }

    @Override
    public void onInterstitialLoaded(com.mopub.mobileads.MoPubInterstitial interstitial) {
        // Each SDK callback receives the raw SDK object, but the forward passes this wrapper so
        // the listener can read its serial number and state.
        mListener.onInterstitialLoaded(this);
    }

    @Override
    public void onInterstitialFailed(com.mopub.mobileads.MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // The error is stored before logging so a later show can name it.
        mLastErrorCode = errorCode;
        switch (errorCode) {
            // Expiry gets its own event, and every other code is logged as a failure under its
            // name; the listener is notified in both cases.
            case EXPIRED:
                getLogger().logExpired();
                break;
            default:
                getLogger().logFailed(errorCode.name());
                break;
        }
        mListener.onInterstitialFailed(this, errorCode);
    }

    @Override
    public void onInterstitialShown(com.mopub.mobileads.MoPubInterstitial interstitial) {
        mListener.onInterstitialShown(this);
    }

    @Override
    public void onInterstitialClicked(com.mopub.mobileads.MoPubInterstitial interstitial) {
        mListener.onInterstitialClicked(this);
    }

    @Override
    public void onInterstitialDismissed(com.mopub.mobileads.MoPubInterstitial interstitial) {
        mListener.onInterstitialDismissed(this);
    }
}
