/*
 * Implements both error interfaces over a single per-campaign count kept in CrossPromoSettings.
 * onCacheError increments it, isSkipped reads it, and clearData resets it. updateConfig swaps both
 * thresholds, which are volatile so that a thread reading them after the update sees the new
 * values.
 */
package com.lorrafen.crosspromo.cache.error

import com.lorrafen.crosspromo.analytics.CrossPromoLogger
import com.lorrafen.crosspromo.config.CrossPromoConfigMapper
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.CrossPromoConfig
import com.lorrafen.crosspromo.settings.CrossPromoSettings

/**
 * Counts cache errors per campaign in the settings, reports the count reaching the analytics
 * threshold, and skips campaigns whose count reached the skip threshold.
 */
internal class CacheErrorManagerImpl(
    private val settings: CrossPromoSettings,
    private val logger: CrossPromoLogger
) : CacheErrorHandler, CacheErrorCountSkipManager {

    /**
     * Both thresholds stay disabled until the first config arrives.
     */
    @Volatile
    private var analyticsThreshold = CrossPromoConfigMapper.DISABLED_CACHE_ERROR_ANALYTICS_THRESHOLD
    @Volatile
    private var skipThreshold = CrossPromoConfigMapper.DISABLED_CACHE_ERROR_SKIP_THRESHOLD

    override fun updateConfig(config: CrossPromoConfig) {
        analyticsThreshold = config.cacheErrorAnalyticsThreshold
        skipThreshold = config.cacheErrorSkipThreshold
    }

    override fun onCacheError(campaign: CacheableCampaign, exception: Throwable) {
        // Uses the count returned by the increment, so the threshold check below sees this error
        // included.
        val errorCount = settings.incrementErrorCount(campaign.id)
        CrossPromoLog.v("Cache error #$errorCount for campaign ${campaign.id}: ${exception.message}")
        // Reported once, when the count reaches the threshold; a threshold of 0 reports nothing.
        if (analyticsThreshold != CrossPromoConfigMapper.DISABLED_CACHE_ERROR_ANALYTICS_THRESHOLD &&
            errorCount == analyticsThreshold
        ) {
            logger.logCrossPromoCacheErrorThreshold(campaign, exception)
        }
    }

    override fun isSkipped(campaign: CacheableCampaign): Boolean {
        // Example with skip threshold 3: counts 0 to 2 keep the campaign offered, and 3 or more
        // skip it until clearData resets the count.
        return skipThreshold != CrossPromoConfigMapper.DISABLED_CACHE_ERROR_SKIP_THRESHOLD &&
            settings.getErrorCount(campaign.id) >= skipThreshold
    }

    override fun clearData(campaigns: List<CacheableCampaign>) {
        // Only the listed campaigns are reset; the counts of other campaigns stay as they are.
        campaigns.forEach { settings.clearErrorCount(it.id) }
    }
}
