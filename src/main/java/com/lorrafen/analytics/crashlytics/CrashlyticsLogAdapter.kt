/*
 * Forwards each custom event to the Crashlytics log as a text message, and completes
 * initCompletable as soon as it is constructed.
 */
package com.lorrafen.analytics.crashlytics

import com.crashlytics.android.Crashlytics
import com.lorrafen.analytics.AnalyticsAdapter
import com.lorrafen.analytics.event.CustomEvent

internal class CrashlyticsLogAdapter : AnalyticsAdapter("crashlytics_log") {

    init {
        initCompletable.onComplete()
    }

    override fun sendEvent(event: CustomEvent) {
        Crashlytics.log(event.toCrashlyticsMsg())
    }
}
