/*
 * Turns the lifecycle of one MoPubRewarded ad into analytics events, each carrying network,
 * creative, orientation and type details read from that ad, plus session and user counters.
 * Timestamps captured in logRequest, logLoaded and logImpression feed the time_1s values of later
 * events, so the expected call order is request, loaded, impression, click. If a later step is
 * logged before an earlier one, its timing starts from an unset field, which is 0. Impressions and
 * clicks are sent a second time under another event name for old users, and getCreativeInfo builds
 * a summary event that it does not send.
 */
package com.lorrafen.ads.rewarded.mopub;

import static com.lorrafen.ads.analytics.EventParam.clickTrackingUrl;
import static com.lorrafen.ads.analytics.EventParam.connection;
import static com.lorrafen.ads.analytics.EventParam.count;
import static com.lorrafen.ads.analytics.EventParam.creativeId;
import static com.lorrafen.ads.analytics.EventParam.networkName;
import static com.lorrafen.ads.analytics.EventParam.orientation;
import static com.lorrafen.ads.analytics.EventParam.per_session;
import static com.lorrafen.ads.analytics.EventParam.per_user;
import static com.lorrafen.ads.analytics.EventParam.placement;
import static com.lorrafen.ads.analytics.EventParam.time_1s;
import static com.lorrafen.ads.analytics.EventParam.time_request_1s;
import static com.lorrafen.ads.analytics.EventParam.type;
import static com.lorrafen.ads.analytics.TimeStep.STEP_1S;
import static com.lorrafen.ads.analytics.TimeUtils.getTimeDelta;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_cached;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_click;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_click_oldUser;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_expired;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_failed;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_finished;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_impression;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_impression_oldUser;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_needed_viewFailed;
import static com.lorrafen.ads.rewarded.RewardedEvent.ad_rewarded_request;
import static com.lorrafen.ads.utils.DeviceUtils.getConnection;
import static com.lorrafen.ads.utils.DeviceUtils.getOrientation;

import android.content.Context;

import com.lorrafen.ads.AdType;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.rewarded.RewardedLogger;
import com.lorrafen.ads.safety.ClickUrlStorage;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;

final class MoPubRewardedLogger extends RewardedLogger<MoPubRewarded> {

    /**
     * Set on each logRequest; it is the start point for load latency and for failure timing.
     */
    private long mRequestTime;
    /**
     * Set on each logLoaded; it is the start point for impression, finished, expired and
     * needed-view-failed timings.
     */
    private long mLoadedTime;

    /**
     * Counts the loads seen by this logger instance and is never reset here. Because it is
     * pre-incremented when reported, the first cached event carries count "1" and the second
     * carries "2".
     */
    private int mLoadedCount = 0;
    /**
     * Set on logImpression and used only as the start of click timing.
     */
    private long mImpressionTime;

    MoPubRewardedLogger(Context context, MoPubRewarded rewarded) {
        super(context, Analytics.getInstance(), rewarded);
    }

    @Override
    public void logRequest() {
        super.logRequest();

        // Recorded before the event is built, so the loads and failures that follow are measured
        // from this request.
        mRequestTime = realtime();
        // Clears the stored click URL for rewarded slot 0, which is the same slot
        // MoPubRewardedTools passes when reading click-tracking URLs.
        ClickUrlStorage.clear(AdType.REWARDED, 0);

        // per_user is read from getTotalCounter with the request key, and per_session is read from
        // mCounterRequests.
        create(ad_rewarded_request)
                .set(connection, getConnection(mContext))
                .set(type, mRewarded.getType())
                .set(orientation, getOrientation(mContext))
                .set(per_user, getTotalCounter("<ad_name>_requests"))
                .set(per_session, String.valueOf(mCounterRequests.get()))
                .build()
                .send(mAnalytics);
    }

    @Override
    public void logLoaded() {
        super.logLoaded();

        // Stored before the event is built, so time_1s covers the span from the last request to
        // this load.
        mLoadedTime = realtime();

        create(ad_rewarded_cached)
                .set(clickTrackingUrl, mRewarded.getClickTrackingUrl())
                .set(type, mRewarded.getType())
                .set(networkName, mRewarded.getNetworkName())
                .set(creativeId, mRewarded.getCreativeId())
                .set(orientation, getOrientation(mContext))
                .set(time_1s, getTimeDelta(mRequestTime, mLoadedTime, STEP_1S))
                .set(count, String.valueOf(++mLoadedCount))
                .set(per_user, getTotalCounter("<ad_name>_cached"))
                .set(per_session, String.valueOf(mCounterLoaded.get()))
                .set(mRewarded.getLineItems())
                .set(mRewarded.getIlrdData())
                .build().send(mAnalytics);
    }

    @Override
    public void logImpression() {
        // Hands the ad's impression data to the superclass, unlike the other overrides, which pass
        // only their own arguments or nothing.
        super.logImpression(mRewarded.getImpressionData());

        // Closes the load-to-impression span and opens the span that click timing uses.
        mImpressionTime = realtime();

        Event event = create(ad_rewarded_impression)
                .set(clickTrackingUrl, mRewarded.getClickTrackingUrl())
                .set(networkName, mRewarded.getNetworkName())
                .set(creativeId, mRewarded.getCreativeId())
                .set(orientation, getOrientation(mContext))
                .set(time_1s, getTimeDelta(mLoadedTime, mImpressionTime, STEP_1S))
                .set(placement, mRewarded.getPlacement())
                .set(type, mRewarded.getType())
                .set(per_user, getTotalCounter("<ad_name>_impressions"))
                .set(per_session, String.valueOf(mCounterImpression.get()))
                .set(time_request_1s, getTimeDelta(mRequestTime, mLoadedTime, STEP_1S))
                .set(mRewarded.getLineItems())
                .set(mRewarded.getIlrdData())
                .build();

        event.send(mAnalytics);

        // For old users, a copy of the impression event is built from the same data under a second
        // name and sent after the main one.
        if (mRewarded.isOldUser()) {
            new Event.Builder(ad_rewarded_impression_oldUser.name(), event.getData()).build().send(mAnalytics);
        }
    }

    @Override
    public void logClicked() {
        super.logClicked();

        long clickTime = realtime();
        Event event = create(ad_rewarded_click)
                .set(clickTrackingUrl, mRewarded.getRealClickTrackingUrl())
                .set(placement, mRewarded.getPlacement())
                .set(networkName, mRewarded.getNetworkName())
                .set(creativeId, mRewarded.getCreativeId())
                .set(orientation, getOrientation(mContext))
                .set(type, mRewarded.getType())
                .set(time_1s, getTimeDelta(mImpressionTime, clickTime, STEP_1S))
                .set(per_user, getTotalCounter("<ad_name>_clicks"))
                .set(per_session, String.valueOf(mCounterClicked.get()))
                .set(mRewarded.getLineItems())
                .build();

        event.send(mAnalytics);

        if (mRewarded.isOldUser()) {
            new Event.Builder(ad_rewarded_click_oldUser.name(), event.getData()).build().send(mAnalytics);
        }
    }

    /**
     * Not an override and calls no super method, so only this event is sent; its timing runs from
     * the last load.
     */
    void logNeededViewFailed() {
        long currentTime = realtime();

        new Event.Builder(ad_rewarded_needed_viewFailed.name())
                .set(placement, mRewarded.getPlacement())
                .set(orientation, getOrientation(mContext))
                .set(networkName, mRewarded.getNetworkName())
                .set(time_1s, getTimeDelta(mLoadedTime, currentTime, STEP_1S))
                .set(creativeId, mRewarded.getCreativeId())
                .set(type, mRewarded.getType())
                .build()
                .send(mAnalytics);
    }

    /**
     * Calls no super method; the finish is timed from the last load, not from the impression.
     */
    @Override
    public void logFinished() {
        long currentTime = realtime();

        new Event.Builder(ad_rewarded_finished.name())
                .set(placement, mRewarded.getPlacement())
                .set(type, mRewarded.getType())
                .set(networkName, mRewarded.getNetworkName())
                .set(creativeId, mRewarded.getCreativeId())
                .set(orientation, getOrientation(mContext))
                .set(time_1s, getTimeDelta(mLoadedTime, currentTime, STEP_1S))
                .build().send(mAnalytics);
    }

    /**
     * Reports how long the ad had been loaded when it expired, measured from mLoadedTime.
     */
    void logExpired() {
        long currentTime = realtime();

        new Event.Builder(ad_rewarded_expired.name())
                .set(networkName, mRewarded.getNetworkName())
                .set(type, mRewarded.getType())
                .set(time_1s, getTimeDelta(mLoadedTime, currentTime, STEP_1S))
                .build()
                .send(mAnalytics);
    }

    @Override
    public void logFailed(String issue) {
        super.logFailed(issue);

        long currentTime = realtime();

        // Timed from the last request, and carries the connection type and the issue text passed
        // in.
        new Event.Builder(ad_rewarded_failed.name())
                .set(orientation, getOrientation(mContext))
                .set(time_1s, getTimeDelta(mRequestTime, currentTime, STEP_1S))
                .set(connection, getConnection(mContext))
                .set(type, mRewarded.getType())
                .set(EventParam.issue, issue)
                .build()
                .send(mAnalytics);
    }

    @Override
    public Event getCreativeInfo() {
        return new Event.Builder(getAdTypeName())
                .set(type, getAdTypeName())
                .set(networkName, mRewarded.getNetworkName())
                .set(creativeId, mRewarded.getCreativeId())
                .set(clickTrackingUrl, mRewarded.getClickTrackingUrl())
                .build();
    }

}
