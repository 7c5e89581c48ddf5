/*
 * Counts ad events for one ad type and tags its analytics events with consent state. Each log
 * method bumps one or two stored totals through Settings, keyed by the subclass's getAdTypeName().
 * It also bumps a matching in-memory AtomicInteger, and those are zeroed whenever a session
 * reaches STOPPED. Impressions with data also go to a revenue stream, and create() stamps the
 * latest consent values onto each Event.Builder it returns.
 */
package com.lorrafen.ads.analytics;

import android.os.SystemClock;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.analytics.revenue.AdRevenueProvider;
import com.lorrafen.ads.settings.Settings;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.Consent;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.lifecycle.session.SessionState;
import com.mopub.network.ImpressionData;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseAdsLogger implements AdEventsLogger, AdRevenueProvider {

    protected static final int AD_CLICK_FILTER_MS = 100;
    protected static final int AD_MISCLICK_TIMEOUT_MS = 2000;

    private final Settings mSettings;
    protected final Analytics mAnalytics;

    /**
     * Per-session counts for subclasses; the reset does not touch the Settings totals. Failures
     * have no per-session counter.
     */
    protected final AtomicInteger mCounterRequests;
    protected final AtomicInteger mCounterLoaded;
    protected final AtomicInteger mCounterImpression;
    protected final AtomicInteger mCounterNeeded;
    protected final AtomicInteger mCounterNeededCached;
    protected final AtomicInteger mCounterClicked;

    /**
     * 1 when personalized ads are allowed, 0 when not, -1 before consent answers or after its
     * stream errors; mLat uses the same encoding for the limit-ad-tracking flag.
     */
    private int mPersonalizedAds;
    private int mLat;

    /**
     * A PublishSubject keeps no history, so a subscriber sees only impressions logged after it
     * subscribes.
     */
    private PublishSubject<ImpressionData> mRevenueSubject;

    protected BaseAdsLogger(Analytics analytics) {
        mCounterRequests = new AtomicInteger(0);
        mCounterLoaded = new AtomicInteger(0);
        mCounterImpression = new AtomicInteger(0);
        mCounterNeeded = new AtomicInteger(0);
        mCounterNeededCached = new AtomicInteger(0);
        mCounterClicked = new AtomicInteger(0);

        mAnalytics = analytics;
        mSettings = Settings.getInstance();

        mRevenueSubject = PublishSubject.create();

        // session state 104 resets the per-session counters
        Lifecycle.asSessionObservable()
                .flatMap(Session::asObservable)
                .filter(sessionState -> sessionState == SessionState.STOPPED)
                .doOnNext(sessionState -> resetSessionCounters())
                .subscribe();

        // startWith(-1) sets the unknown value at once on subscribe; onErrorReturnItem(-1) ends an
        // erroring stream with -1, after which the field stays -1.
        Consent.asPersonalizedAdsObservable()
                .map(personalizedAds -> personalizedAds ? 1 : 0)
                .onErrorReturnItem(-1)
                .startWith(-1)
                .doOnNext(personalizedAdsValue -> mPersonalizedAds = personalizedAdsValue)
                .subscribe();

        Consent.getInstance().getLimitAdTrackingObservable()
                .map(lat -> lat ? 1 : 0)
                .onErrorReturnItem(-1)
                .startWith(-1)
                .doOnNext(lat -> mLat = lat)
                .subscribe();
    }

    @Override
    public Observable<ImpressionData> getRevenueObservable() {
        return mRevenueSubject;
    }

    protected abstract String getAdTypeName();

    protected long realtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Pairs with realtime(): a stamp of 5000 read back at 7500 gives 2500 ms, and elapsedRealtime
     * is unaffected by wall-clock changes.
     */
    protected long realtimeDelta(long realtime) {
        return SystemClock.elapsedRealtime() - realtime;
    }

    @Override
    public void logRequest() {
        incrementCounter("<ad_name>_requests");
        incrementCounter("<ad_name>_counter_requests");

        mCounterRequests.incrementAndGet();
    }

    @Override
    public void logLoaded() {
        incrementCounter("<ad_name>_cached");
        incrementCounter("<ad_name>_counter_loaded");

        mCounterLoaded.incrementAndGet();
    }

    @Override
    public void logImpression(ImpressionData data) {
        // A null payload still counts as an impression but emits nothing for revenue.
        if (data != null) {
            mRevenueSubject.onNext(data);
        }
        incrementCounter("<ad_name>_impressions");

        mCounterImpression.incrementAndGet();
    }

    @Override
    public void logNeeded() {
        incrementCounter("<ad_name>_needed");

        mCounterNeeded.incrementAndGet();
    }

    @Override
    public void logNeededCached() {
        incrementCounter("<ad_name>_needed_cached");

        mCounterNeededCached.incrementAndGet();
    }

    @Override
    public void logClicked() {
        incrementCounter("<ad_name>_clicks");

        mCounterClicked.incrementAndGet();
    }

    @Override
    public void logFailed(String errorCode) {
        incrementCounter("<ad_name>_counter_failed");
    }

    private void incrementCounter(String eventNameFormat) {
        // Passes the type name, the literal "<ad_name>" token and the format to Settings, which
        // owns the stored totals; getTotalCounter reads the same triple back as a string.
        mSettings.increment(getAdTypeName(), "<ad_name>", eventNameFormat);
    }

    protected String getTotalCounter(String eventNameFormat) {
        return String.valueOf(mSettings.getTotalEventsCount(getAdTypeName(), "<ad_name>", eventNameFormat));
    }

    private void resetSessionCounters() {
        AdLog.d(LogTag.EVENTS, "Reset per_session counters");

        // Runs on the thread that emits STOPPED; each set is atomic, but the six are not reset as
        // one step.
        mCounterRequests.set(0);
        mCounterLoaded.set(0);
        mCounterImpression.set(0);
        mCounterNeeded.set(0);
        mCounterNeededCached.set(0);
        mCounterClicked.set(0);
    }

    protected Event.Builder create(Object eventName) {
        // toString() accepts an SdkEvent, another enum or a String; consent fields are read at
        // build time, so an event built before consent arrives carries -1.
        return new Event.Builder(eventName.toString())
                .set(EventParam.personalized_ads, mPersonalizedAds)
                .set(com.lorrafen.consent.analytics.EventParam.lat, mLat);
    }

}
