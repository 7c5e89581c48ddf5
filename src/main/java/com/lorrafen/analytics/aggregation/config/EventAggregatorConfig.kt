/*
 * Holds the event aggregation flush interval in seconds, defaulting to three minutes, with a
 * ten-second minimum applied on parsing.
 */
package com.lorrafen.analytics.aggregation.config

const val DEFAULT_FLUSH_INTERVAL_SECONDS = 3 * 60

const val FLUSH_INTERVAL_MIN_SECONDS = 10

data class EventAggregatorConfig(
        val flushIntervalSec: Int
) {

    companion object {

        fun empty(): EventAggregatorConfig =
                EventAggregatorConfig(flushIntervalSec = DEFAULT_FLUSH_INTERVAL_SECONDS)
    }
}
