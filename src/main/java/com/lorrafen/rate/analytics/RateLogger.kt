/*
 * Sends one analytics event per dialog outcome, tagged with the given version and with the rate
 * count and view count read from settings at send time, not when the dialog opened.
 */
package com.lorrafen.rate.analytics

import com.lorrafen.analytics.Analytics
import com.lorrafen.analytics.event.Event
import com.lorrafen.rate.settings.RateSettings

internal class RateLogger(
    private val settings: RateSettings,
    private val analytics: Analytics = Analytics.getInstance()
) {

    internal fun logRateEvent(eventName: RateEvent,
                              version: String) {

        // The enum's toString gives the constant name, so the sent name is, for example,
        // rate_popup_shown_rate.
        Event.Builder(eventName.toString())
            .set(RateEventParam.count, settings.rateCount)
            .set(RateEventParam.id, version)
            .set(RateEventParam.viewCount, settings.rateViewCount)
            .build()
            .send(analytics)
    }
}
