package com.lorrafen.crosspromo.cache

import com.lorrafen.crosspromo.model.CacheableCampaign

/**
 * Implements manager that holds are operations with [CacheableCampaign].
 * It should be used to perform campaigns caching and appropriates actions with cache internal
 * state.
 */
interface CacheManagerDomainApi {

    /**
     * Append campaigns to the queue to cache its data.
     * Could be called many times.
     *
     * @param campaigns campaigns that should be cached
     */
    fun cache(campaigns: List<CacheableCampaign>)

    /**
     * Append given campaigns to the queue to be removed from cache.
     * Could be called many times.
     *
     * @param campaigns campaigns that should be removed from cache
     */
    fun clearCache(campaigns: List<CacheableCampaign>)

    /**
     * Safely retrieves is campaign cached data is valid.
     */
    fun isCached(campaign: CacheableCampaign): Boolean
}
