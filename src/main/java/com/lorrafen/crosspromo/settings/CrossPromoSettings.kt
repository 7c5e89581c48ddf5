/*
 * Contract for per-campaign counters kept by campaign id: impressions, the session of the last
 * show, and cache errors. -1 marks a campaign that was never shown.
 */
package com.lorrafen.crosspromo.settings

/**
 * Persisted per-campaign counters, keyed by campaign id.
 */
internal interface CrossPromoSettings {
    fun getImpressions(id: String): Int
    fun incrementImpressions(id: String)

    /**
     * Session id of the last show, -1 if the campaign was never shown.
     */
    fun getShowSession(id: String): Int
    fun setShowSession(id: String, sessionId: Int)

    fun getErrorCount(id: String): Int
    /**
     * Returns the new count.
     */
    fun incrementErrorCount(id: String): Int
    fun clearErrorCount(id: String)
}
