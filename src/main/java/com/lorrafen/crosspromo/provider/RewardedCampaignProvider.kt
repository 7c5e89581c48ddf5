/*
 * Rotates through the rewarded campaigns by remembering the id last shown, held in memory only. A
 * new provider instance therefore starts again from the first campaign. Impressions still go to
 * settings but play no part in the choice.
 */
package com.lorrafen.crosspromo.provider

import android.content.Context

import com.lorrafen.crosspromo.cache.error.CacheErrorCountSkipManager
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.settings.CrossPromoSettings
import com.lorrafen.extensions.isApplicationInstalled

/**
 * Rewarded campaigns have no start, interval or count: they take turns in config order, each show
 * moving on to the next one.
 */
internal class RewardedCampaignProvider(
        context: Context,
        settings: CrossPromoSettings,
        private val skipManager: CacheErrorCountSkipManager
) : BaseCampaignProvider(context, settings) {

    /**
     * Not persisted; stays null until the first markCampaignShow.
     */
    private var lastShownCampaignId: String? = null

    override fun getCampaignToShow(sessionId: Int): Campaign? = findCampaign()

    /**
     * The next campaign in turn, so that it is cached before it is asked for.
     */
    override fun getCampaignToCache(sessionId: Int): CacheableCampaign? =
            findCampaign() as? CacheableCampaign

    override fun markCampaignShow(campaign: Campaign, sessionId: Int) {
        lastShownCampaignId = campaign.id
    }

    override fun markCampaignImpression(campaign: Campaign, sessionId: Int) {
        settings.incrementImpressions(campaign.id)
    }

    private fun findCampaign(): Campaign? {
        if (!config.isEnabled) {
            return null
        }
        // The filter runs before the rotation, so an installed or skipped campaign drops out of
        // the turns instead of being chosen.
        val campaigns = config.campaigns.filter { campaign ->
            // The promoted app is already there, or the campaign failed to cache too often.
            !context.isApplicationInstalled(campaign.appPackageName) &&
                    (campaign as? CacheableCampaign)?.let { skipManager.isSkipped(it) } != true
        }
        // The one after the last shown; the first when none was shown or the last one was.
        val next = campaigns.indexOfFirst { it.id == lastShownCampaignId } + 1
        // Example with eligible [A, B, C]: a last id of B gives index 2, which is C. C gives 3,
        // which is out of range, so A. An id no longer in the list gives -1 + 1 = 0, which is A.
        return campaigns.getOrNull(next) ?: campaigns.firstOrNull()
    }
}
