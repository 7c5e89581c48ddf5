/*
 * Sends an ab_waterfall analytics event that carries the group in its type parameter.
 */
package com.lorrafen.ads.analytics.abtest

import com.lorrafen.analytics.AnalyticsEventConsumer
import com.lorrafen.analytics.event.Event

internal class AbTestWaterfallLoggerImpl(
        private val analytics: AnalyticsEventConsumer
) : AbTestWaterfallLogger {

    /**
     * Builds a fresh event on each call and hands it to the injected consumer.
     */
    override fun logAbWaterfall(group: String) {
        Event.Builder(EVENT_NAME_AB_WATERFALL)
                .set(EVENT_PARAM_TYPE, group)
                .build()
                .send(analytics)
    }

}

private const val EVENT_NAME_AB_WATERFALL = "ab_waterfall"

private const val EVENT_PARAM_TYPE = "type"
