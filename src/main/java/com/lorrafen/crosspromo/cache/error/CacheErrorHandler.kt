/*
 * Single callback that receives the failed campaign together with its exception.
 */
package com.lorrafen.crosspromo.cache.error

import com.lorrafen.crosspromo.model.CacheableCampaign

/**
 * Receives every failure to cache a campaign.
 */
interface CacheErrorHandler {
    fun onCacheError(campaign: CacheableCampaign, exception: Throwable)
}
