package com.lorrafen.crosspromo.cache.collector

import android.graphics.Point

import com.lorrafen.crosspromo.model.CacheableCampaign

import io.reactivex.Single

/**
 * Call init before collect and dispose when done; the WebView implementation fails collect if init
 * was not called.
 */
internal interface CampaignCacheUrlsCollector {

    /**
     * Initializes urls collector.
     * @param resolution - resolution of device to set for parser.
     */
    fun init(resolution: Point)

    /**
     * Collects campaign distinct url list.
     * @param campaign - campaign to collect.
     * Returns distinct urls list on single.
     */
    fun collect(campaign: CacheableCampaign): Single<List<String>>

    /**
     * Disposes resources in use.
     */
    fun dispose()
}
