/*
 * Turns the lifecycle of one MoPub-backed interstitial into analytics events, sent to the shared
 * Analytics instance at request, cache, impression, click, miss-click, need, expiry and failure.
 * Each stage stamps its own realtime field, and later stages report the gap from an earlier stamp,
 * so the meaningful order is request, loaded, impression, click. A stage reached without its
 * predecessor measures from that field's previous value, which is zero at first. The base logger
 * supplies the context, counters, create(...) and timing helpers, while the wrapped interstitial
 * supplies network, creative, placement, line items and ILRD data. An accepted click also prepares
 * a miss-click event that logMissClickIfAble later sends or drops.
 */
package com.lorrafen.ads.interstitial.mopub;

import static com.lorrafen.ads.analytics.TimeStep.STEP_01S;
import static com.lorrafen.ads.analytics.TimeStep.STEP_1S;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.analytics.TimeUtils;
import com.lorrafen.ads.interstitial.InterstitialEvent;
import com.lorrafen.ads.interstitial.InterstitialLogger;
import com.lorrafen.ads.safety.ClickUrlStorage;
import com.lorrafen.ads.utils.DeviceUtils;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;

final class MoPubInterstitialLogger extends InterstitialLogger<MoPubInterstitial> {

    /**
     * Realtime stamp of the latest request, used as the start of the cached, impression
     * (time_request_1s) and failed durations.
     */
    private long mRequestTime;
    /**
     * Set when the ad is cached, and used as the start of the impression, needed, needed-cached
     * and expired durations.
     */
    private long mLoadedTime;
    /**
     * Start point for the click event's duration.
     */
    private long mImpressionTime;
    /**
     * Time of the last accepted click, zeroed by resetMissClick; it drives both the repeated-click
     * filter and the miss-click window.
     */
    private long mClickTime;
    /**
     * True from an accepted click until the next logMissClickIfAble call.
     */
    private boolean mClicked = false;
    /**
     * Partly filled miss-click event, created on each accepted click and then sent or dropped by
     * logMissClickIfAble.
     */
    private Event.Builder mMissClickEventBuilder;

    MoPubInterstitialLogger(@NonNull Context context,
                            @NonNull MoPubInterstitial interstitial) {
        // Always reports to the process-wide Analytics instance, not an injected one.
        super(context, Analytics.getInstance(), interstitial);
    }

    @Override
    public void logRequest() {
        super.logRequest();
        mRequestTime = realtime();
        // Clears click-URL storage for interstitial index 0, the same type and index
        // MoPubInterstitialTools passes when resolving click tracking URLs.
        ClickUrlStorage.clear(AdType.INTERSTITIAL, 0);
        // per_user is a persistent total read by key, while per_session is the base class's
        // request counter written as text.
        create(InterstitialEvent.ad_interstitial_request)
                .set(EventParam.connection, DeviceUtils.getConnection(mContext))
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.per_user, getTotalCounter("<ad_name>_requests"))
                .set(EventParam.per_session, String.valueOf(mCounterRequests.get()))
                .build().send(mAnalytics);
    }

    @Override
    public void logLoaded() {
        super.logLoaded();
        mLoadedTime = realtime();
        // Unlike the request event, this is built from the bare event name rather than through
        // create(...). time_1s is the request-to-load gap: a request stamped at 10 000 ms and a
        // load at 13 500 ms give the STEP_1S delta of 3 500 ms.
        new Event.Builder(InterstitialEvent.ad_interstitial_cached.name())
                .set(EventParam.clickTrackingUrl, MoPubInterstitialTools.getClickTrackingUrl(mInterstitial.getInterstitial()))
                .set(EventParam.networkName, mInterstitial.getNetworkName())
                .set(EventParam.creativeId, mInterstitial.getCreativeId())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mRequestTime, mLoadedTime, STEP_1S))
                .set(EventParam.connection, DeviceUtils.getConnection(mContext))
                .set(EventParam.per_user, getTotalCounter("<ad_name>_cached"))
                .set(EventParam.per_session, String.valueOf(mCounterLoaded.get()))
                .set(mInterstitial.getLineItems())
                .set(mInterstitial.getIlrdData())
                .build().send(mAnalytics);
    }

    @Override
    public void logImpression() {
        // Hands the interstitial's impression data to the base implementation before the
        // impression time is stamped.
        super.logImpression(mInterstitial.getImpressionData());
        mImpressionTime = realtime();
        // time_1s is the load-to-impression gap, and time_request_1s repeats the request-to-load
        // gap, so this one event carries both.
        Event event = create(InterstitialEvent.ad_interstitial_impression)
                .set(EventParam.clickTrackingUrl, MoPubInterstitialTools.getClickTrackingUrl(mInterstitial.getInterstitial()))
                .set(EventParam.networkName, mInterstitial.getNetworkName())
                .set(EventParam.creativeId, mInterstitial.getCreativeId())
                .set(EventParam.placement, mInterstitial.getPlacement())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mLoadedTime, mImpressionTime, STEP_1S))
                .set(EventParam.per_user, getTotalCounter("<ad_name>_impressions"))
                .set(EventParam.per_session, String.valueOf(mCounterImpression.get()))
                .set(EventParam.time_request_1s, TimeUtils.getTimeDelta(mRequestTime, mLoadedTime, STEP_1S))
                .set(mInterstitial.getLineItems())
                .set(mInterstitial.getIlrdData())
                .build();
        event.send(mAnalytics);
        // duplicate the event for old users
        if (mInterstitial.isOldUser()) {
            // The extra event reuses the first event's data under a different name, so both carry
            // the same parameters.
            new Event.Builder(InterstitialEvent.ad_interstitial_impression_oldUser.name(), event.getData()).build().send(mAnalytics);
        }
    }

    @Override
    public void logClicked() {
        // A click within AD_CLICK_FILTER_MS of the last accepted click returns before the base
        // method or mClickTime are touched. The window is therefore measured from the accepted
        // click and is not extended by filtered ones.
        if (realtimeDelta(mClickTime) < AD_CLICK_FILTER_MS) {
            AdLog.i(LogTag.INTER, "Multiple click event filtered");
            return;
        }
        super.logClicked();
        mClicked = true;
        mClickTime = realtime();
        // Captures placement, network and creative at click time; orientation and elapsed time are
        // added only if the miss-click is sent.
        mMissClickEventBuilder = new Event.Builder(InterstitialEvent.ad_interstitial_missClick.name())
                .set(EventParam.placement, mInterstitial.getPlacement())
                .set(EventParam.networkName, mInterstitial.getNetworkName())
                .set(EventParam.creativeId, mInterstitial.getCreativeId());
        // Uses getRealClickTrackingUrl, where the other events use getClickTrackingUrl, and its
        // time_1s runs from impression to click.
        Event event = create(InterstitialEvent.ad_interstitial_click)
                .set(EventParam.clickTrackingUrl, MoPubInterstitialTools.getRealClickTrackingUrl(mInterstitial.getInterstitial()))
                .set(EventParam.networkName, mInterstitial.getNetworkName())
                .set(EventParam.creativeId, mInterstitial.getCreativeId())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.placement, mInterstitial.getPlacement())
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mImpressionTime, mClickTime, STEP_1S))
                .set(EventParam.per_user, getTotalCounter("<ad_name>_clicks"))
                .set(EventParam.per_session, String.valueOf(mCounterClicked.get()))
                .set(mInterstitial.getLineItems())
                .build();
        event.send(mAnalytics);
        // duplicate the event for old users
        if (mInterstitial.isOldUser()) {
            new Event.Builder(InterstitialEvent.ad_interstitial_click_oldUser.name(), event.getData()).build().send(mAnalytics);
        }
    }

    /**
     * Does nothing unless a click was accepted. If called within AD_MISCLICK_TIMEOUT_MS of that
     * click, it sends the prepared event with the elapsed time in STEP_01S steps. In every case it
     * clears the click state, so one click yields at most one miss-click event.
     */
    void logMissClickIfAble() {
        if (!mClicked) {
            return;
        }
        if (realtimeDelta(mClickTime) < AD_MISCLICK_TIMEOUT_MS) {
            if (mMissClickEventBuilder != null) {
                mMissClickEventBuilder
                        .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                        .set(EventParam.time_01s, TimeUtils.getTimeDelta(mClickTime, realtime(), STEP_01S))
                        .build().send(mAnalytics);
            }
        }
        // Also zeroes mClickTime, which the repeated-click filter reads on the next click.
        resetMissClick();
    }

    private void resetMissClick() {
        mClickTime = 0;
        mClicked = false;
        mMissClickEventBuilder = null;
    }

    @Override
    public void logNeeded() {
        super.logNeeded();
        long time = realtime();
        // time_1s runs from the last load stamp to the moment the ad is needed.
        create(InterstitialEvent.ad_interstitial_needed)
                .set(EventParam.placement, mInterstitial.getPlacement())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mLoadedTime, time, STEP_1S))
                .set(EventParam.per_user, getTotalCounter("<ad_name>_needed"))
                .set(EventParam.per_session, String.valueOf(mCounterNeeded.get()))
                .build().send(mAnalytics);
    }

    @Override
    public void logNeededCached() {
        super.logNeededCached();
        long time = realtime();
        // Same timing as the needed event, but it reads its own persistent key and the
        // needed-cached session counter.
        new Event.Builder(InterstitialEvent.ad_interstitial_needed_cached.name())
                .set(EventParam.placement, mInterstitial.getPlacement())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mLoadedTime, time, STEP_1S))
                .set(EventParam.per_user, getTotalCounter("<ad_name>_needed_cached"))
                .set(EventParam.per_session, String.valueOf(mCounterNeededCached.get()))
                .build().send(mAnalytics);
    }

    void logNeededFailed(@NonNull String issue) {
        // Does not call the base class and measures no time; it records only the issue with
        // orientation and connection.
        new Event.Builder(InterstitialEvent.ad_interstitial_needed_failed.name())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.connection, DeviceUtils.getConnection(mContext))
                .set(EventParam.issue, issue)
                .build().send(mAnalytics);
    }

    void logExpired() {
        long time = realtime();
        // Reports how long the cached ad lived, from the load stamp to now, without calling the
        // base class.
        new Event.Builder(InterstitialEvent.ad_interstitial_expired.name())
                .set(EventParam.networkName, mInterstitial.getNetworkName())
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mLoadedTime, time, STEP_1S))
                .build().send(mAnalytics);
    }

    @Override
    public void logFailed(@NonNull String issue) {
        super.logFailed(issue);
        long time = realtime();
        // time_1s runs from the request stamp to the failure.
        new Event.Builder(InterstitialEvent.ad_interstitial_failed.name())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.connection, DeviceUtils.getConnection(mContext))
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mRequestTime, time, STEP_1S))
                .set(EventParam.issue, issue)
                .build().send(mAnalytics);
    }

    @NonNull
    @Override
    public Event getCreativeInfo() {
        // The event is named by the ad type name itself and carries the click tracking URL the
        // interstitial reports directly, not one resolved through MoPubInterstitialTools.
        return new Event.Builder(getAdTypeName())
                .set(EventParam.type, getAdTypeName())
                .set(EventParam.networkName, mInterstitial.getNetworkName())
                .set(EventParam.creativeId, mInterstitial.getCreativeId())
                .set(EventParam.clickTrackingUrl, mInterstitial.getClickTrackingUrl())
                .build();
    }

}
