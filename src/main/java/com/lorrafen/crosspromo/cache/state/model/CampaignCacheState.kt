/*
 * Holds a campaign's cached state: which downloaded URL maps to which file on disk, whether
 * loading failed, when it was cached, and its orientation.
 */
package com.lorrafen.crosspromo.cache.state.model

data class CampaignCacheState(
    val campaignId: String,

    /**
     * Key -> url
     * Value -> fileName on disk
     */
    val urlsToFileNamesMap: Map<String, String>,
    val hasLoadErrors: Boolean,
    val cacheTimestamp: Long,
    val orientation: Orientation
) {

    enum class Orientation {
        PORTRAIT,
        LANDSCAPE,
        UNKNOWN
    }
}
