/*
 * Builds and sends the interstitial-limited analytics event through the Analytics singleton
 * captured at construction, tagging it with the limiting reason and an elapsed time.
 */
package com.lorrafen.ads.interstitial;

import androidx.annotation.NonNull;

import com.lorrafen.ads.analytics.AdLimitedReason;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;

final class InterstitialControllerLogger {
    private final Analytics mAnalytics;

    InterstitialControllerLogger() {
        mAnalytics = Analytics.getInstance();
    }

    void logLimited(@NonNull AdLimitedReason reason, long time) {
        // The time is turned from milliseconds into whole seconds by integer division, so 1999 ms
        // is sent as "1".
        new Event.Builder(InterstitialEvent.ad_interstitial_limited.name())
                .set(EventParam.reason, reason.name())
                .set(EventParam.time_1s, String.valueOf(time / 1000))
                .build()
                .send(mAnalytics);
    }
}
