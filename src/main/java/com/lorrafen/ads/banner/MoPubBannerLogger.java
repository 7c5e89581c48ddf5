/*
 * Records the lifecycle of one MoPub banner as analytics events: request, load, impression, click,
 * miss-click and failure, each sent through the shared analytics instance passed to the base
 * logger. Realtime stamps are kept in fields and chained: the request stamp feeds the load delta,
 * the load stamp feeds the impression delta, and the impression stamp feeds the click delta, so
 * the log methods are meant to run in that order for one banner. The click stamp and clicked view
 * are shared with logMissClickIfAble, which reads and then clears them. Ad details come from
 * MoPubBannerTools, and placement and mode come from the controller.
 */
package com.lorrafen.ads.banner;

import android.content.Context;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.analytics.BaseAdsLogger;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.analytics.TimeStep;
import com.lorrafen.ads.analytics.TimeUtils;
import com.lorrafen.ads.safety.ClickUrlStorage;
import com.lorrafen.ads.utils.DeviceUtils;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;
import com.mopub.mobileads.MoPubView;

final class MoPubBannerLogger extends BaseAdsLogger {

    private final Context mContext;
    private final MoPubBannerController mBanner;

    /**
     * Realtime stamps of the last request, load, impression and accepted click; a stamp that was
     * never set stays 0 and enters the later delta as is.
     */
    private long mRequestTime;
    private long mLoadedTime;
    private long mImpressionTime;
    private long mClickTime;
    /**
     * Hold the last accepted click until logMissClickIfAble reads it and resets it.
     */
    private boolean mClicked;
    private MoPubView mClickedBanner;

    MoPubBannerLogger(final Context context,
                      final MoPubBannerController banner) {
        super(Analytics.getInstance());
        mContext = context;
        mBanner = banner;

        mClicked = false;
    }

    @Override
    protected String getAdTypeName() {
        return AdType.BANNER.name;
    }

    public void logRequest(final int index) {
        super.logRequest();
        mRequestTime = realtime();

        // Clears click URLs stored under the banner type for this slot index before the new
        // request is reported, so a later load or impression for the slot starts without them.
        ClickUrlStorage.clear(AdType.BANNER, index);

        create(BannerEvent.ad_banner_request)
                .set(EventParam.connection, DeviceUtils.getConnection(mContext))
                .set(EventParam.mode, mBanner.getMode())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .build()
                .send(mAnalytics);
    }

    public void logLoaded(final MoPubView loadedBanner,
                          final int index) {
        super.logLoaded();
        mLoadedTime = realtime();

        // Here time_1s is the time from request to load, in 1 s steps; line items and ILRD data
        // are merged into the event as whole groups instead of single params.
        create(BannerEvent.ad_banner_loaded)
                .set(EventParam.clickTrackingUrl, MoPubBannerTools.getClickTrackingUrl(loadedBanner, index))
                .set(EventParam.networkName, MoPubBannerTools.getNetworkName(loadedBanner))
                .set(EventParam.creativeId, MoPubBannerTools.getCreativeId(loadedBanner))
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mRequestTime, mLoadedTime, TimeStep.STEP_1S))
                .set(EventParam.connection, DeviceUtils.getConnection(mContext))
                .set(EventParam.mode, mBanner.getMode())
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(MoPubBannerTools.getLineItems(loadedBanner))
                .set(MoPubBannerTools.getIlrdData(loadedBanner))
                .build()
                .send(mAnalytics);
    }

    public void logImpression(final MoPubView impressedBanner,
                              final int index) {
        super.logImpression(MoPubBannerTools.getImpressionData(impressedBanner));
        mImpressionTime = realtime();

        // Carries two durations: time_1s from load to impression and time_request_1s from request
        // to load, both taken from the stored stamps.
        final Event impressionEvent = create(BannerEvent.ad_banner_impression)
                .set(EventParam.clickTrackingUrl, MoPubBannerTools.getClickTrackingUrl(impressedBanner, index))
                .set(EventParam.placement, mBanner.getPlacement())
                .set(EventParam.place, mBanner.getPosition().getName())
                .set(EventParam.networkName, MoPubBannerTools.getNetworkName(impressedBanner))
                .set(EventParam.creativeId, MoPubBannerTools.getCreativeId(impressedBanner))
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.mode, mBanner.getMode())
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mLoadedTime, mImpressionTime, TimeStep.STEP_1S))
                .set(EventParam.time_request_1s, TimeUtils.getTimeDelta(mRequestTime, mLoadedTime, TimeStep.STEP_1S))
                .set(MoPubBannerTools.getLineItems(impressedBanner))
                .set(MoPubBannerTools.getIlrdData(impressedBanner))
                .build();
        impressionEvent.send(mAnalytics);

        // Old users get a second event with the same data under a separate name, so for them both
        // events are sent.
        if (mBanner.isOldUser()) {
            new Event.Builder(BannerEvent.ad_banner_impression_oldUser.name(), impressionEvent.getData())
                    .build()
                    .send(mAnalytics);
        }
    }

    public void logClicked(final MoPubView clickedBanner,
                           final int index) {
        // A click that comes within AD_CLICK_FILTER_MS of the last accepted click is dropped
        // before any state changes, so a burst of callbacks produces one click event.
        final long realtimeBeforeClick = realtimeDelta(mClickTime);
        if (realtimeBeforeClick < AD_CLICK_FILTER_MS) {
            AdLog.i(LogTag.BANNER, "Multiple click event filtered");
            return;
        }

        // Only accepted clicks move mClickTime, so the filter window counts from the first click
        // of a burst and not from the dropped ones.
        super.logClicked();
        mClicked = true;
        mClickedBanner = clickedBanner;
        mClickTime = realtime();

        // time_1s here spans impression to click; unlike the impression event, no ILRD data is
        // attached.
        final Event clickEvent = create(BannerEvent.ad_banner_click)
                .set(EventParam.clickTrackingUrl, MoPubBannerTools.getRealClickTrackingUrl(clickedBanner, index))
                .set(EventParam.placement, mBanner.getPlacement())
                .set(EventParam.place, mBanner.getPosition().getName())
                .set(EventParam.networkName, MoPubBannerTools.getNetworkName(clickedBanner))
                .set(EventParam.creativeId, MoPubBannerTools.getCreativeId(clickedBanner))
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.mode, mBanner.getMode())
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mImpressionTime, mClickTime, TimeStep.STEP_1S))
                .set(MoPubBannerTools.getLineItems(clickedBanner))
                .build();
        clickEvent.send(mAnalytics);

        if (mBanner.isOldUser()) {
            new Event.Builder(BannerEvent.ad_banner_click_oldUser.name(), clickEvent.getData())
                    .build()
                    .send(mAnalytics);
        }
    }

    /**
     * Sends a miss-click only when a click was accepted and less than AD_MISCLICK_TIMEOUT_MS has
     * passed since it; the event describes the banner saved at click time and gives the delay in
     * 0.1 s steps.
     */
    public void logMissClickIfAble() {
        if (!mClicked) return;
        final long timeDelta = realtimeDelta(mClickTime);
        if (timeDelta < AD_MISCLICK_TIMEOUT_MS) {
            new Event.Builder(BannerEvent.ad_banner_missClick.name())
                    .set(EventParam.placement, mBanner.getPlacement())
                    .set(EventParam.place, mBanner.getPosition().getName())
                    .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                    .set(EventParam.networkName, MoPubBannerTools.getNetworkName(mClickedBanner))
                    .set(EventParam.creativeId, MoPubBannerTools.getCreativeId(mClickedBanner))
                    .set(EventParam.time_01s, TimeUtils.getTimeDelta(mClickTime, realtime(), TimeStep.STEP_01S))
                    .build()
                    .send(mAnalytics);
        }

        // The reset runs whether or not the event was sent, so each click is judged once; it also
        // sets mClickTime to 0, which the click filter in logClicked then measures from.
        resetMissClick();
    }

    private void resetMissClick() {
        mClickTime = 0L;
        mClicked = false;
        mClickedBanner = null;
    }

    @Override
    public void logFailed(final String error) {
        super.logFailed(error);

        // The failure duration runs from the last request stamp to this single now value.
        final long now = realtime();
        new Event.Builder(BannerEvent.ad_banner_failed.name())
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(mRequestTime, now, TimeStep.STEP_1S))
                .set(EventParam.orientation, DeviceUtils.getOrientation(mContext))
                .set(EventParam.connection, DeviceUtils.getConnection(mContext))
                .set(EventParam.mode, mBanner.getMode())
                .build()
                .send(mAnalytics);
    }

    public Event getCreativeInfo(final MoPubView bannerToShow,
                                 final int index) {
        // Without an ad response there is nothing to describe, and the caller receives null;
        // otherwise the event is only built and returned, not sent.
        if (bannerToShow.getAdResponse() == null) {
            return null;
        }
        return new Event.Builder(getAdTypeName())
                .set(EventParam.type, getAdTypeName())
                .set(EventParam.networkName, MoPubBannerTools.getNetworkName(bannerToShow))
                .set(EventParam.creativeId, MoPubBannerTools.getCreativeId(bannerToShow))
                .set(EventParam.clickTrackingUrl, MoPubBannerTools.getClickTrackingUrl(bannerToShow, index))
                .build();
    }

}
