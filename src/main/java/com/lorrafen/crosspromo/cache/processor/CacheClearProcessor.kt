/*
 * Deletes the cache directory of each given campaign in one reactive chain and completes even when
 * a deletion fails, so a caller chaining processors keeps going; init and dispose keep no state
 * and do nothing.
 */
package com.lorrafen.crosspromo.cache.processor

import android.content.Context
import com.lorrafen.crosspromo.cache.CrossPromoCacheFileProvider
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.utils.safeDeleteCompletable
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Removes all files for provided campaigns.
 */
class CacheClearProcessor(
    private val context: Context,
    private val cacheFileProvider: CrossPromoCacheFileProvider
) : CacheProcessor {

    override fun process(campaigns: List<CacheableCampaign>): Completable {
        // An empty list returns an already completed Completable without logging removals or
        // touching the file provider.
        if (campaigns.isEmpty()) {
            CrossPromoLog.v("No campaigns to be removed from cache: skipped")
            return Completable.complete()
        }

        // One deletion Completable is subscribed per campaign; the first error is logged and
        // turned into completion, so the success log runs only when every deletion finished.
        return Observable.fromIterable(campaigns)
            .doOnNext { CrossPromoLog.d("Remove cache for campaign: $it") }
            .flatMapCompletable { cacheFileProvider.getCachedDirectory(context, it).safeDeleteCompletable() }
            .doOnComplete { CrossPromoLog.v("Removing campaigns from cache was successful. Campaigns cache removed count: ${campaigns.size}") }
            .doOnError { CrossPromoLog.e("Error on clearing old campaigns cached data") }
            .onErrorComplete() // errors don't interrupt the cache processing chain
    }

    override fun init() {
        // no op
    }

    override fun dispose() {
        // no op
    }
}
