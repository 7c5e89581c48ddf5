package com.lorrafen.crosspromo.cache

import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.model.CacheableCampaign

/**
 * Implements manager that holds are presentation operations with [CacheableCampaign].
 */
interface CacheManagerPresentationApi {

    /**
     * Safely retrieves campaign current cache state if cache data is valid.
     *
     * @param campaign with cache state
     * @return [CampaignCacheState] if valid; null otherwise
     */
    fun getCampaignCacheStateIfValid(campaign: CacheableCampaign): CampaignCacheState?
}
