/*
 * Keeps cached cross-promo campaigns in step with the current config and the session, and decides
 * which campaign may be shown. Two providers, one for main and one for rewarded campaigns, pick
 * campaigns by session id. This class routes each call to one of them and checks the cache before
 * handing a campaign out. Each config change first clears cache and error counts for campaigns
 * that no longer appear, then pushes the new config to the providers and caches again. Caching
 * also runs on every session start and after each shown campaign.
 */
package com.lorrafen.crosspromo.provider

import android.content.Context
import com.lorrafen.crosspromo.cache.CrossPromoCacheManager
import com.lorrafen.crosspromo.cache.error.CacheErrorCountSkipManager
import com.lorrafen.crosspromo.config.CrossPromoConfigManager
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.model.CrossPromoConfig
import com.lorrafen.crosspromo.settings.CrossPromoSettings
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.lifecycle.session.SessionTracker
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/**
 * Routes calls to the main or rewarded provider by a campaign's isRewarded flag, and starts both
 * subscriptions at construction.
 */
internal class CampaignProviderManagerImpl(
    context: Context,
    private val configManager: CrossPromoConfigManager,
    private val cacheManager: CrossPromoCacheManager,
    settings: CrossPromoSettings,
    private val sessionTracker: SessionTracker,
    private val cacheErrorCountSkipManager: CacheErrorCountSkipManager
) : CampaignProviderManager {

    /**
     * Both providers get the same skip manager, so clearing its data affects campaigns of either
     * kind.
     */
    private val mainCampaignProvider: CampaignProvider =
        MainCampaignProvider(context, settings, cacheErrorCountSkipManager)
    private val rewardedCampaignProvider: CampaignProvider =
        RewardedCampaignProvider(context, settings, cacheErrorCountSkipManager)

    init {
        // Zipping the distinct config stream with itself shifted by one pairs each config with the
        // one before it. When both subscriptions see the same sequence, distinct configs A, B, C
        // give (A, B) and then (B, C). The first config alone produces no pair.
        Observable.zip(
            configManager.asConfigUpdateObservable().distinctUntilChanged(),
            configManager.asConfigUpdateObservable().distinctUntilChanged().skip(1),
            BiFunction<CrossPromoConfig, CrossPromoConfig, Pair<CrossPromoConfig, CrossPromoConfig>> { oldConfig, newConfig ->
                oldConfig to newConfig
            })
            .flatMapCompletable { pair ->
                val oldConfig = pair.first
                val newConfig = pair.second
                CrossPromoLog.v("Applying new config was requested")

                // flatMapCompletable subscribes to each apply step. Its completion only logs the
                // change.
                applyConfig(oldConfig, newConfig)
                    .doOnComplete {
                        CrossPromoLog.v("Config updated: $newConfig")
                    }
            }
            .doOnError { e -> CrossPromoLog.e("Error on configUpdate", e) }
            .subscribe()

        // Trigger caching new campaigns by each session start
        sessionTracker.asObservable()
            .flatMap { it.asObservable() }
            .filter { it == SessionState.STARTED }
            .doOnNext {
                CrossPromoLog.v("New session started")
                cache()
            }
            .subscribe()
    }

    /**
     * Goes through getCampaignToShow, so a campaign that has been picked but is not cached yet
     * counts as not ready.
     */
    override fun isRewardedReadyToShow(): Boolean {
        return getCampaignToShow(true) != null
    }

    /**
     * The provider picks a campaign using the current session id. A campaign that is cacheable but
     * not yet in the cache is held back as null.
     */
    override fun getCampaignToShow(isRewarded: Boolean): Campaign? {
        val campaign = if (isRewarded) {
            rewardedCampaignProvider.getCampaignToShow(sessionTracker.session.id)
        } else {
            mainCampaignProvider.getCampaignToShow(sessionTracker.session.id)
        }

        // Campaigns that are not CacheableCampaign need no cache and are returned as soon as a
        // provider picks them.
        return if (isCached(campaign)) campaign else null
    }

    override fun markCampaignShown(campaign: Campaign) {
        CrossPromoLog.v("Campaign was successfully requested to be shown")

        if (campaign.isRewarded) {
            rewardedCampaignProvider.markCampaignShow(campaign, sessionTracker.session.id)
        } else {
            mainCampaignProvider.markCampaignShow(campaign, sessionTracker.session.id)
        }

        // Caching runs again after a show, so the providers can choose and prefetch the next
        // campaign for this session.
        cache()
    }

    /**
     * Unlike markCampaignShown, an impression only updates the provider and starts no caching.
     */
    override fun markCampaignImpression(campaign: Campaign) {
        CrossPromoLog.v("Campaign was successfully impressed")

        if (campaign.isRewarded) {
            rewardedCampaignProvider.markCampaignImpression(campaign, sessionTracker.session.id)
        } else {
            mainCampaignProvider.markCampaignImpression(campaign, sessionTracker.session.id)
        }
    }

    /**
     * Splits one config into its parts: the whole config goes to the skip manager, mainConfig and
     * rewardedConfig to their providers.
     */
    private fun updateConfig(config: CrossPromoConfig) {
        cacheErrorCountSkipManager.updateConfig(config)
        mainCampaignProvider.updateConfig(config.mainConfig)
        rewardedCampaignProvider.updateConfig(config.rewardedConfig)
    }

    /**
     * Updates the config first, so the providers choose under the current config. The result holds
     * zero to two campaigns, rewarded first, with nulls dropped.
     */
    private fun getCampaignsToCache(config: CrossPromoConfig, sessionId: Int): List<CacheableCampaign> {
        updateConfig(config)

        return listOfNotNull(
            rewardedCampaignProvider.getCampaignToCache(sessionId),
            mainCampaignProvider.getCampaignToCache(sessionId)
        )
    }

    /**
     * Recycling must finish before the new config is applied and caching runs. Otherwise stale
     * campaigns could be cleared only after new ones were cached.
     */
    private fun applyConfig(oldConfig: CrossPromoConfig, newConfig: CrossPromoConfig): Completable {
        return recycleCacheCompletable(oldConfig, newConfig)
            .doOnComplete {
                updateConfig(newConfig)
                cache()
            }
    }

    private fun recycleCacheCompletable(
        oldConfig: CrossPromoConfig,
        newConfig: CrossPromoConfig
    ): Completable {
        return Completable.fromAction {
            CrossPromoLog.v("Recycling campaigns cache requested")

            val campaignsToRecycle = getCampaignsToRecycle(oldConfig, newConfig)
            if (campaignsToRecycle.isEmpty()) {
                CrossPromoLog.v("Campaigns to recycle list is empty, skip recycling cache")
                return@fromAction
            }

            // Error counts are cleared together with the cached files, so a campaign that comes
            // back later starts with no error count.
            cacheErrorCountSkipManager.clearData(campaignsToRecycle)
            cacheManager.clearCache(campaignsToRecycle)
        }
    }

    /**
     * Only cacheable campaigns from old configs that were enabled are considered. An old campaign
     * is kept when its id is still in any new config that is enabled. Example: old main (enabled)
     * holds A and B, new main holds A, new rewarded holds B. B is kept if the new rewarded config
     * is enabled and recycled if it is disabled.
     */
    private fun getCampaignsToRecycle(
        oldConfig: CrossPromoConfig,
        newConfig: CrossPromoConfig
    ): List<CacheableCampaign> {
        val result = mutableListOf<CacheableCampaign>()

        val newMainCampaigns = newConfig.mainConfig.campaigns.map { it.id }
        val newRewardedCampaigns = newConfig.rewardedConfig.campaigns.map { it.id }
        val newAllCampaigns = (newMainCampaigns + newRewardedCampaigns).distinct()

        if (!oldConfig.mainConfig.isEnabled) {
            CrossPromoLog.v("getCampaignsToRecycle: old main config was disabled, nothing to add to recycling")
        } else if (newConfig.mainConfig.isEnabled) {
            CrossPromoLog.v("getCampaignsToRecycle: main config is enabled, remove old campaign not existing in new main and rewarded configs")
            val oldMainCachedCampaigns = oldConfig.mainConfig.campaigns.filterIsInstance<CacheableCampaign>()
            result.addAll(oldMainCachedCampaigns.filter { oldCampaign ->
                if (newConfig.rewardedConfig.isEnabled) {
                    !newAllCampaigns.contains(oldCampaign.id)
                } else {
                    !newMainCampaigns.contains(oldCampaign.id)
                }
            })
        } else {
            // New main is disabled, so old main campaigns survive only if the new rewarded config
            // is enabled and lists them.
            CrossPromoLog.v("getCampaignsToRecycle: main config is disabled, remove old main config campaigns not existing in new rewarded config")
            val oldMainCachedCampaigns = oldConfig.mainConfig.campaigns.filterIsInstance<CacheableCampaign>()
            result.addAll(oldMainCachedCampaigns.filter {oldCampaign ->
                !(newConfig.rewardedConfig.isEnabled && newRewardedCampaigns.contains(oldCampaign.id))
            })
        }

        if (!oldConfig.rewardedConfig.isEnabled) {
            CrossPromoLog.v("getCampaignsToRecycle: old rewarded config was disabled, nothing to add to recycling")
        } else if (newConfig.rewardedConfig.isEnabled) {
            CrossPromoLog.v("getCampaignsToRecycle: rewarded config is enabled, remove old campaigns not existing in new rewarded and main configs")
            val oldRewardedCachedCampaigns = oldConfig.rewardedConfig.campaigns.filterIsInstance<CacheableCampaign>()

            result.addAll(oldRewardedCachedCampaigns.filter{ oldCampaign ->
                if (newConfig.mainConfig.isEnabled) {
                    !newAllCampaigns.contains(oldCampaign.id)
                } else {
                    !newRewardedCampaigns.contains(oldCampaign.id)
                }
            })
        } else {
            // Same rule as for main: old rewarded campaigns survive only if the new main config is
            // enabled and lists them.
            CrossPromoLog.v("getCampaignsToRecycle: rewarded config is disabled, remove old rewarded config campaigns not existing in new main config")
            val oldRewardedCachedCampaigns = oldConfig.rewardedConfig.campaigns.filterIsInstance<CacheableCampaign>()
            result.addAll(oldRewardedCachedCampaigns.filter{ oldCampaign ->
                !(newConfig.mainConfig.isEnabled && newMainCampaigns.contains(oldCampaign.id))
            })
        }

        // A campaign listed in both old configs could be added twice, so duplicates are dropped by
        // id.
        return result.distinctBy { it.id }
    }

    private fun cache() {
        CrossPromoLog.v("Caching campaigns was requested")

        // Reads the config from configManager at call time, not a config passed in by the caller.
        val campaignsToCache = getCampaignsToCache(configManager.getConfig(), sessionTracker.session.id)
        if (campaignsToCache.isEmpty()) {
            CrossPromoLog.v("Campaigns to cache list is empty, skip caching")

            return
        }

        cacheManager.cache(campaignsToCache)
    }

    /**
     * null means nothing to show, so it returns false. A non-cacheable campaign needs no cache and
     * always counts as cached.
     */
    private fun isCached(campaign: Campaign?): Boolean {
        return when (campaign) {
            null -> false
            is CacheableCampaign -> cacheManager.isCached(campaign)
            else -> true
        }
    }
}
