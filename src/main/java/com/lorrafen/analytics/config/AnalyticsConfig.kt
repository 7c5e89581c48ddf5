/*
 * Bundles the Adjust, server-events and aggregator settings into one immutable value. empty()
 * builds each part from its own empty() default, and the deserializer returns it when the
 * analytics section is absent.
 */
package com.lorrafen.analytics.config

import com.lorrafen.analytics.adjust.config.AdjustConfig
import com.lorrafen.analytics.aggregation.config.EventAggregatorConfig
import com.lorrafen.analytics.serverevents.config.ServerEventsConfig

data class AnalyticsConfig(
        val adjustConfig: AdjustConfig,
        val serverEventsConfig: ServerEventsConfig,
        val aggregatorConfig: EventAggregatorConfig
) {

    companion object {
        fun empty() = AnalyticsConfig(
                adjustConfig = AdjustConfig.empty(),
                serverEventsConfig = ServerEventsConfig.empty(),
                aggregatorConfig = EventAggregatorConfig.empty()
        )
    }
}
