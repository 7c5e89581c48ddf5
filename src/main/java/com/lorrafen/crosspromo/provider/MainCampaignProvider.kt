/*
 * Decides, per session, which main-placement campaign to offer, using counters in
 * CrossPromoSettings. The last show session gates the interval, and the impression count gates the
 * cap. Show and cache run the same search, so the campaign cached is the one that will be shown as
 * long as nothing changes in between.
 */
package com.lorrafen.crosspromo.provider

import android.content.Context

import com.lorrafen.crosspromo.cache.error.CacheErrorCountSkipManager
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.settings.CrossPromoSettings
import com.lorrafen.extensions.isApplicationInstalled

/**
 * Picks the first campaign, in config order, that is due in the given session: from session
 * start on, at least interval sessions after its last show, while it has had fewer than count
 * impressions. Example: start 2, interval 3 and count 2 can give shows in sessions 2 and 5.
 */
internal class MainCampaignProvider(
        context: Context,
        settings: CrossPromoSettings,
        private val skipManager: CacheErrorCountSkipManager
) : BaseCampaignProvider(context, settings) {

    override fun getCampaignToShow(sessionId: Int): Campaign? = findCampaign(sessionId)

    /**
     * The campaign to be shown next in this session, if it needs a cache.
     */
    override fun getCampaignToCache(sessionId: Int): CacheableCampaign? =
            findCampaign(sessionId) as? CacheableCampaign

    override fun markCampaignShow(campaign: Campaign, sessionId: Int) {
        // Recording the session is what holds the campaign back for interval sessions afterwards.
        // Impressions are counted separately, in markCampaignImpression.
        settings.setShowSession(campaign.id, sessionId)
    }

    override fun markCampaignImpression(campaign: Campaign, sessionId: Int) {
        settings.incrementImpressions(campaign.id)
    }

    private fun findCampaign(sessionId: Int): Campaign? {
        if (!config.isEnabled) {
            return null
        }
        return config.campaigns.firstOrNull { campaign ->
            val showSession = settings.getShowSession(campaign.id)
            // A showSession of -1 means never shown, so the first time only start applies. The cap
            // compares impressions, not shows, so a show without an impression does not use it up.
            sessionId >= campaign.start &&
                    (showSession == -1 || sessionId - showSession >= campaign.interval) &&
                    settings.getImpressions(campaign.id) < campaign.count &&
                    // The promoted app is already there, or the campaign failed to cache too often.
                    !context.isApplicationInstalled(campaign.appPackageName) &&
                    (campaign as? CacheableCampaign)?.let { skipManager.isSkipped(it) } != true
        }
    }
}
