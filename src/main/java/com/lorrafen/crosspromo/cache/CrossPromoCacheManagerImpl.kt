/*
 * Queues requests to cache or remove campaigns and processes them on one background loop at a
 * time. Both requests go into a shared pending holder keyed by campaign id, then try to start the
 * loop. The loop drains the holder and runs the clear and add processors together. It blocks until
 * both finish, then drains again until nothing is left. Cache-state reads are passed straight to
 * the state manager and do not wait for the loop.
 */
package com.lorrafen.crosspromo.cache

import android.content.Context
import com.lorrafen.crosspromo.cache.collector.WebViewCampaignCacheUrlsCollector
import com.lorrafen.crosspromo.cache.error.CacheErrorHandler
import com.lorrafen.crosspromo.cache.processor.CacheAddProcessor
import com.lorrafen.crosspromo.cache.processor.CacheClearProcessor
import com.lorrafen.crosspromo.cache.processor.CacheProcessor
import com.lorrafen.crosspromo.cache.state.CampaignCacheStateManagerImpl
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.web.CrossPromoRequestManager
import com.lorrafen.web.ConnectionManager
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implementation of the [CrossPromoCacheManager] that handles caching operations.
 *
 * @param requestManager request manager for resources
 * @param context valid [Context]
 * @param cacheErrorHandler cache error handler
 * @param connectionManager network connection manager
 */
class CrossPromoCacheManagerImpl(
    requestManager: CrossPromoRequestManager,
    context: Context,
    cacheErrorHandler: CacheErrorHandler,
    connectionManager: ConnectionManager
) : CrossPromoCacheManager {

    /**
     * Only the caller that flips this from false to true starts a loop. The loop sets it back to
     * false in its finally block, including after an error.
     */
    private val isRunning: AtomicBoolean = AtomicBoolean(false)
    private val campaignCacheStateManager = CampaignCacheStateManagerImpl(context)
    private val cacheFileProvider = CrossPromoCacheFileProvider()
    /**
     * Caller threads write to this holder and the loop's io thread drains it. All access locks on
     * the holder's class object.
     */
    private val pendingCacheJobHolder = PendingCacheJobHolder()
    private val cacheAddProcessor: CacheProcessor
    private val cacheClearProcessor: CacheProcessor

    init {
        cacheAddProcessor = CacheAddProcessor(
            requestManager,
            context,
            cacheFileProvider,
            campaignCacheStateManager,
            cacheErrorHandler,
            connectionManager,
            WebViewCampaignCacheUrlsCollector(context)
        )
        cacheClearProcessor = CacheClearProcessor(context, cacheFileProvider)
    }

    override fun cache(campaigns: List<CacheableCampaign>) {
        // An empty list neither queues anything nor starts a loop.
        if (campaigns.isEmpty()) {
            CrossPromoLog.v("Requested to cache empty list of campaigns, skipped")
            return
        }

        pendingCacheJobHolder.addCampaignsToCache(campaigns)
        start()
    }

    override fun clearCache(campaigns: List<CacheableCampaign>) {
        if (campaigns.isEmpty()) {
            CrossPromoLog.v("Requested to remove from cache empty list of campaigns, skipped")
            return
        }

        // Queuing here also drops any pending cache request for the same ids, so the last request
        // for an id decides its outcome.
        pendingCacheJobHolder.addCampaignsToRemove(campaigns)
        start()
    }

    /**
     * While a loop is running, new requests are only queued and are picked up by that loop's next
     * drain, or by the loop it starts as it ends.
     */
    private fun start() {
        // A caller that loses this race returns at once. Its campaigns are already queued, so the
        // running loop picks them up.
        if (!isRunning.compareAndSet(false, true)) {
            CrossPromoLog.v("Processing cache is already in progress, skipped")
            return
        }

        Completable.create { emitter ->
            try {
                CrossPromoLog.v("Event loop for processing cache started")
                // Reading cacheJob empties the holder, so each queued request is handed to the
                // processors once.
                var cacheJob = pendingCacheJobHolder.cacheJob
                while (cacheJob.isNotEmpty()) {
                    CrossPromoLog.v("Started caching iteration")

                    // Both processors are initialised before every iteration and disposed after
                    // it, not once for the manager's lifetime.
                    cacheAddProcessor.init()
                    cacheClearProcessor.init()

                    // The clear and add work of one iteration is merged so both run concurrently.
                    // blockingAwait keeps this io thread until both complete. An error from either
                    // ends the loop through the catch below.
                    with(cacheJob) {
                        listOf(
                            cacheClearProcessor.process(campaignsToRemove),
                            cacheAddProcessor.process(campaignsToCache)
                        )
                    }
                        .run(Completable::merge)
                        .run(Completable::blockingAwait)

                    cacheAddProcessor.dispose()
                    cacheClearProcessor.dispose()

                    cacheJob = pendingCacheJobHolder.cacheJob
                }
            } catch (e: Exception) {
                CrossPromoLog.e("Error during cache event loop: ${e.message}", e)
            } finally {
                CrossPromoLog.v("Event loop for processing cache finished")
                // The flag is cleared before the pending check, so the restart below can win
                // compareAndSet.
                isRunning.set(false)
                emitter.onComplete()
                // A request queued after the last empty read still found the loop running, so it
                // is started here.
                if (pendingCacheJobHolder.hasPendingJob()) start()
            }
        }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    override fun isCached(campaign: CacheableCampaign): Boolean {
        return campaignCacheStateManager.isCacheValid(campaign)
    }

    override fun getCampaignCacheStateIfValid(campaign: CacheableCampaign): CampaignCacheState? {
        return campaignCacheStateManager.getCampaignCacheStateIfValid(campaign)
    }

    private class PendingCacheJobHolder {

        private val campaignsToCache: MutableMap<String, CacheableCampaign> = mutableMapOf()
        private val campaignsToRemove: MutableMap<String, CacheableCampaign> = mutableMapOf()

        /**
         * Rewarded campaigns sort before non-rewarded ones, and sortedWith keeps the input order
         * among equals. For example, [A plain, B rewarded, C plain] becomes [B, A, C].
         */
        private val rewardedCampaignsFirstComparator: Comparator<CacheableCampaign> =
            Comparator { campaign, otherCampaign ->
                when {
                    campaign.isRewarded == otherCampaign.isRewarded -> 0
                    campaign.isRewarded -> -1
                    else -> 1
                }
            }

        fun addCampaignsToCache(campaigns: List<CacheableCampaign>) {
            // The lock is the class object, so it is shared by every holder instance, including
            // those of other manager instances.
            synchronized(PendingCacheJobHolder::class.java) {
                campaigns.forEach {
                    campaignsToRemove.remove(it.id)
                }
                // A repeated id replaces the earlier entry. Queuing X twice leaves one X, holding
                // the latest object.
                campaignsToCache.putAll(campaigns.map { it.id to it })
            }
        }

        fun addCampaignsToRemove(campaigns: List<CacheableCampaign>) {
            synchronized(PendingCacheJobHolder::class.java) {
                campaigns.forEach {
                    campaignsToCache.remove(it.id)
                }
                campaignsToRemove.putAll(campaigns.map { it.id to it })
            }
        }

        /** Whether a request is queued, without draining it. */
        fun hasPendingJob(): Boolean = synchronized(PendingCacheJobHolder::class.java) {
            // Checking here does not drain, so the restarted loop still finds the work.
            campaignsToCache.isNotEmpty() || campaignsToRemove.isNotEmpty()
        }

        val cacheJob: CacheJob
            get() = synchronized(PendingCacheJobHolder::class.java) {
                // The snapshot and the clear happen under the same lock, so a request added
                // concurrently cannot fall between copy and clear. Because the holder keeps each
                // id in at most one map, one job never lists an id in both lists.
                CacheJob(
                    campaignsToCache = campaignsToCache.values.toList().sortedWith(
                        rewardedCampaignsFirstComparator
                    ),
                    campaignsToRemove = campaignsToRemove.values.toList()
                ).also {
                    campaignsToCache.clear()
                    campaignsToRemove.clear()
                }
            }
    }

    /**
     * One drained batch: the campaigns to cache, already sorted rewarded-first, and the campaigns
     * to remove.
     */
    private data class CacheJob(
        val campaignsToCache: List<CacheableCampaign>,
        val campaignsToRemove: List<CacheableCampaign>
    ) {

        fun isNotEmpty(): Boolean {
            return campaignsToCache.isNotEmpty() || campaignsToRemove.isNotEmpty()
        }
    }
}
