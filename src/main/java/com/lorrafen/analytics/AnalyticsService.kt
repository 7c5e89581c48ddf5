package com.lorrafen.analytics

import androidx.annotation.StringDef

/**
 * With source retention, lint checks the constraint only at build time, and it is absent at
 * runtime.
 */
@Retention(AnnotationRetention.SOURCE)
@StringDef(
    AnalyticsService.CUSTOM,
    AnalyticsService.ADJUST,
    AnalyticsService.FIREBASE,
    AnalyticsService.FACEBOOK,
    AnalyticsService.CRASHLYTICS_LOG
)
/**
 * These values are compared with adapter names when routing events, so they must match them
 * exactly.
 */
annotation class AnalyticsService {
    companion object {
        /**
         * Using for direct connection to event trigger without any hustle of targeting.
         */
        const val CUSTOM = "custom"

        /**
         * Adjust service.
         */
        const val ADJUST = "adjust"

        /**
         * Firebase Analytics service.
         */
        const val FIREBASE = "firebase"

        /**
         * Facebook analytics service.
         */
        const val FACEBOOK = "facebook"

        /**
         * Crashlytics log event tracker.
         */
        const val CRASHLYTICS_LOG = "crashlytics_log"

    }
}
