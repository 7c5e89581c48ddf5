/*
 * Nullable counterpart of the campaign cache state, where every field defaults to null when
 * absent.
 */
package com.lorrafen.crosspromo.cache.state.dto

data class CampaignCacheStateDto(
    val campaignId: String? = null,
    val urlsToFileNamesMap: Map<String, String>? = null,
    val hasLoadErrors: Boolean? = null,
    val cacheTimestamp: Long? = null,
    val orientation: Int? = null
)
