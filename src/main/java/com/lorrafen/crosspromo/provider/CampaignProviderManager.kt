/*
 * Declares choosing a campaign by rewarded flag, marking shows and impressions, and checking
 * rewarded readiness, with no session ids.
 */
package com.lorrafen.crosspromo.provider

import com.lorrafen.crosspromo.model.Campaign

internal interface CampaignProviderManager {
    fun getCampaignToShow(isRewarded: Boolean): Campaign?
    fun markCampaignShown(campaign: Campaign)
    fun markCampaignImpression(campaign: Campaign)
    fun isRewardedReadyToShow(): Boolean
}
