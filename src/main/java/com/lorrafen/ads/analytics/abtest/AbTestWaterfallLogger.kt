package com.lorrafen.ads.analytics.abtest

/**
 * Sends analytics events for AB tests.
 */
interface AbTestWaterfallLogger {
    /**
     * Called once per scheduled group change, with a non-empty group.
     */
    fun logAbWaterfall(group: String)
}
