package com.lorrafen.analytics.aggregation.config

data class EventAggregatorConfig(
        val flushIntervalSec: Int
) {

    companion object {

        /**
         * Used when no flush interval is configured: 3 * 60 = 180 seconds.
         */
        fun empty(): EventAggregatorConfig =
                EventAggregatorConfig(flushIntervalSec = DEFAULT_FLUSH_INTERVAL_SECONDS)
    }
}
