package com.lorrafen.crosspromo.cache.state

import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.model.CacheableCampaign
import io.reactivex.Completable

/**
 * Contains cache state methods for campaigns caches.
 */
interface CampaignCacheStateManager {

    /**
     * Check if cache for campaign is valid (e.g. data was successfully loaded to cache).
     */
    fun isCacheValid(campaign: CacheableCampaign): Boolean

    /**
     * Get campaign cache state if all data for it is valid (e.g. data was successfully loaded to cache).
     */
    fun getCampaignCacheStateIfValid(campaign: CacheableCampaign): CampaignCacheState?

    /**
     * Update cache state, if provided data is not valid - campaign cache directory will be removed.
     */
    fun updateCacheState(
        campaign: CacheableCampaign,
        campaignCacheState: CampaignCacheState
    ): Completable
}
