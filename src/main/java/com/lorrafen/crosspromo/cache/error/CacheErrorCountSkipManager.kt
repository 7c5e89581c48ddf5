/*
 * The campaign providers consult this before offering a cacheable campaign. Thresholds arrive only
 * through updateConfig, so isSkipped always answers by the last config passed in.
 */
package com.lorrafen.crosspromo.cache.error

import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.CrossPromoConfig

/**
 * Tells which campaigns failed to cache too often to be offered again.
 */
interface CacheErrorCountSkipManager {
    fun updateConfig(config: CrossPromoConfig)

    /**
     * True once the campaign's cache error count reaches the config's skip threshold; never while
     * that threshold is 0.
     */
    fun isSkipped(campaign: CacheableCampaign): Boolean

    /**
     * Forgets the error counts of the given campaigns.
     */
    fun clearData(campaigns: List<CacheableCampaign>)
}
