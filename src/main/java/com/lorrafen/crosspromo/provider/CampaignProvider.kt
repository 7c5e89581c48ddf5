package com.lorrafen.crosspromo.provider

import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.model.PlacementConfig

/**
 * Supplies campaigns to show and to cache, and records their shows and impressions.
 */
internal interface CampaignProvider {
    /**
     * Selection and marking both take the session id, so a provider can keep per-session state.
     */
    fun getCampaignToShow(sessionId: Int): Campaign?
    fun getCampaignToCache(sessionId: Int): CacheableCampaign?

    /**
     * A show and an impression are recorded through separate calls.
     */
    fun markCampaignShow(campaign: Campaign, sessionId: Int)
    fun markCampaignImpression(campaign: Campaign, sessionId: Int)

    fun updateConfig(config: PlacementConfig)
}
