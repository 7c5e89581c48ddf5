package com.lorrafen.crosspromo.cache.processor

import com.lorrafen.crosspromo.model.CacheableCampaign
import io.reactivex.Completable

/**
 * Cache step with init, process and dispose; CacheClearProcessor needs no setup, so its init and
 * dispose do nothing.
 */
interface CacheProcessor {

    /**
     * Init processor - can be used to init other modules needed for actual processing.
     */
    fun init()

    /**
     * Process provided campaigns list.
     * @param campaigns - campaign list to be processed.
     */
    fun process(campaigns: List<CacheableCampaign>): Completable

    /**
     * Dispose processor.
     */
    fun dispose()
}
