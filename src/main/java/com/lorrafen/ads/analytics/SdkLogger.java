/*
 * Builds and sends the SDK's own lifecycle analytics events, every one through the shared
 * Analytics instance. Static state tracks the screen currently shown and when it became current,
 * so screen time and the closing screen can be reported. SessionEventManager drives most methods
 * as sessions start, return to the foreground and may stop. The seven-day method also reads
 * Settings totals and a config from AdsManager, and records one-shot flags in EventsSettings.
 */
package com.lorrafen.ads.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorrafen.ads.AdsManager;
import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.settings.Settings;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.Consent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SdkLogger {

    /**
     * A screen shown for 1000 ms or less gets no ad_screen_time event.
     */
    private static final long INTER_SCREEN_TIMEOUT_MILLIS = 1000;
    private static final AtomicLong sAppScreenTime = new AtomicLong();
    private static final AtomicReference<String> sAppScreen = new AtomicReference<>();
    private static final Analytics mAnalytics = Analytics.getInstance();

    private SdkLogger() {
    }

    public static void handleSessionStarted(int sessionsCount) {
        // The first session of the process (count 1) is typed launch and later ones altTab; the
        // two consent lookups below can each block this thread for up to 100 ms.
        new Event.Builder(SdkEvent.ad_start_session.name())
                .set(EventParam.type, sessionsCount == 1 ? "launch" : "altTab")
                .set(EventParam.time_1s, "0")
                .set(com.lorrafen.consent.analytics.EventParam.lat, getLimitAdTrackingValue())
                .set(EventParam.personalized_ads, getPersonalizedAdsValue())
                .build()
                .send(mAnalytics);
    }

    public synchronized static void handleAppOpened() {
        new Event.Builder(SdkEvent.ad_app_opened.name())
                .build()
                .send(mAnalytics);
    }

    public synchronized static void handleAppClosed(long startAppTime, AppCloseReason appCloseReason) {
        // A start stamp of 0 or less is replaced by now, so the reported duration is zero rather
        // than time since boot.
        startAppTime = startAppTime <= 0 ? SystemClock.elapsedRealtime() : startAppTime;
        long timeNow = SystemClock.elapsedRealtime();

        // The screen is read here before any clearing, which is why SessionEventManager calls this
        // ahead of handleAppScreenTime(null); it is null if no screen was ever set.
        new Event.Builder(SdkEvent.ad_app_closed.name())
                .set(EventParam.reason, appCloseReason.name())
                .set(EventParam.screen, sAppScreen.get())
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(startAppTime, timeNow, TimeStep.STEP_1S))
                .build()
                .send(mAnalytics);
    }

    public synchronized static void handleAppInBackground(long startAppTime) {
        Settings settings = Settings.getInstance();
        long timeNow = SystemClock.elapsedRealtime();

        // Adds this foreground stretch in milliseconds to the stored total that
        // handleAnalyticsEvents_7d compares against ad_fire_avg_time_7d.
        settings.incrementTotalAppTime(timeNow - startAppTime);

        new Event.Builder(SdkEvent.ad_app_inBackground.name())
                .set(EventParam.time_1s, TimeUtils.getTimeDelta(startAppTime, timeNow, TimeStep.STEP_1S))
                .build()
                .send(mAnalytics);
    }

    public synchronized static void handleAppScreenTime(String newAppScreen) {
        // The new screen is stored first; a repeat of the same name, or null after null, returns
        // without touching the timer.
        String oldAppScreen = sAppScreen.getAndSet(newAppScreen);

        if (TextUtils.equals(oldAppScreen, newAppScreen)) {
            return;
        }

        long timeNow = SystemClock.elapsedRealtime();
        // The timer restarts on every real change, even when no event is sent.
        long oldScreenTime = sAppScreenTime.getAndSet(timeNow);
        // Example: screen A set at 10000 and B at 13500 sends A with a 3500 ms delta, while B at
        // 10800 sends nothing since 800 ms is not above the timeout. A null or empty previous
        // screen, as on the first call, never sends.
        if (timeNow - oldScreenTime > INTER_SCREEN_TIMEOUT_MILLIS && !TextUtils.isEmpty(oldAppScreen)) {
            new Event.Builder(SdkEvent.ad_screen_time.name())
                    .set(EventParam.time_1s, TimeUtils.getTimeDelta(oldScreenTime, timeNow, TimeStep.STEP_1S))
                    .set(EventParam.screen, oldAppScreen)
                    .build()
                    .send(mAnalytics);
        }
    }

    public synchronized static void handleAnalyticsEvents_7d(Context ctx) {
        AnalyticsConfig analyticsConfig = AdsManager.instance().getAnalyticsConfig();
        Settings settings = Settings.getInstance();
        // Sent flags are stored here, so each of the four events below goes out at most once while
        // its flag is kept.
        EventsSettings eventsSettings = new EventsSettings(ctx);

        // only after 7 days since install
        if (!settings.hasPassedSinceNewInstall(7, TimeUnit.DAYS)) {
            return;
        }

        // total time events
        int totalTime7d = analyticsConfig.getValue(SdkEvent.ad_fire_avg_time_7d.name());
        // The stored total is in milliseconds but is compared in seconds: 4,000,000 ms is 4000 s,
        // which meets a threshold of 3600.
        long totalAppTimeSec = TimeUnit.MILLISECONDS.toSeconds(settings.getTotalAppTime());
        if (totalAppTimeSec >= totalTime7d) {
            // n carries the configured threshold, not the actual total; a threshold of 0 fires as
            // soon as seven days have passed.
            if (!eventsSettings.isEventSent(SdkEvent.ad_fire_avg_time_7d)) {
                new Event.Builder(SdkEvent.ad_fire_avg_time_7d.name())
                        .set(EventParam.n, String.valueOf(totalTime7d))
                        .build()
                        .send(mAnalytics);
                eventsSettings.saveEventSent(SdkEvent.ad_fire_avg_time_7d);
            }
        }

        // total interstitial impressions
        int totalInter7d = analyticsConfig.getValue(SdkEvent.ad_fire_avg_impression_7d.name());
        long totalInterImpressions = settings.getTotalEventsCount("interstitial_impressions");
        if (totalInterImpressions >= totalInter7d) {
            if (!eventsSettings.isEventSent(SdkEvent.ad_fire_avg_impression_7d)) {
                new Event.Builder(SdkEvent.ad_fire_avg_impression_7d.name())
                        .set(EventParam.n, String.valueOf(totalInter7d))
                        .build()
                        .send(mAnalytics);
                eventsSettings.saveEventSent(SdkEvent.ad_fire_avg_impression_7d);
            }
        }

        // total clicks
        int totalClicks7d = analyticsConfig.getValue(SdkEvent.ad_fire_avg_click_7d.name());
        // Banner and interstitial clicks are summed against a single threshold.
        long totalClicks = settings.getTotalEventsCount("banner_clicks")
                + settings.getTotalEventsCount("interstitial_clicks");
        if (totalClicks >= totalClicks7d) {
            if (!eventsSettings.isEventSent(SdkEvent.ad_fire_avg_click_7d)) {
                new Event.Builder(SdkEvent.ad_fire_avg_click_7d.name())
                        .set(EventParam.n, String.valueOf(totalClicks7d))
                        .build()
                        .send(mAnalytics);
                eventsSettings.saveEventSent(SdkEvent.ad_fire_avg_click_7d);
            }
        }

        // total banner impressions
        int totalBannerImpressions7d = analyticsConfig.getValue(SdkEvent.ad_fire_avg_banner_impression_7d.name());
        long totalBannerImpressions = settings.getTotalEventsCount("banner_impressions");
        if (totalBannerImpressions >= totalBannerImpressions7d) {
            if (!eventsSettings.isEventSent(SdkEvent.ad_fire_avg_banner_impression_7d)) {
                new Event.Builder(SdkEvent.ad_fire_avg_banner_impression_7d.name())
                        .set(EventParam.n, String.valueOf(totalBannerImpressions7d))
                        .build()
                        .send(mAnalytics);
                eventsSettings.saveEventSent(SdkEvent.ad_fire_avg_banner_impression_7d);
            }
        }
    }

    public static void handleScreenshot(ScreenShotManager.Screenshot sc) {
        // No screenshot fields are sent, so a null sc from the no-permission path logs the same
        // event.
        new Event.Builder(SdkEvent.ad_screenshot_taken.name())
                .build()
                .send(mAnalytics);
    }

    public static String getAppScreen() {
        return sAppScreen.get();
    }

    private static int getLimitAdTrackingValue() {
        // Waits up to 100 ms for the first limit-ad-tracking value; a timeout or error yields -1,
        // otherwise true gives 1 and false gives 0, and getPersonalizedAdsValue follows the same
        // pattern.
        return Consent.getInstance().getLimitAdTrackingObservable()
                .map(lat -> lat ? 1 : 0)
                .timeout(100L, TimeUnit.MILLISECONDS)
                .onErrorReturnItem(-1)
                .blockingFirst();
    }

    private static int getPersonalizedAdsValue() {
        return Consent.asPersonalizedAdsObservable()
                .map(personalizedAds -> personalizedAds ? 1 : 0)
                .timeout(100L, TimeUnit.MILLISECONDS)
                .onErrorReturnItem(-1)
                .blockingFirst();
    }
}
