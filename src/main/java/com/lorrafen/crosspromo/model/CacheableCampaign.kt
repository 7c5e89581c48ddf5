package com.lorrafen.crosspromo.model

/**
 * Interface which describes campaign that should be cached
 * before show.
 */
interface CacheableCampaign {

    /**
     * Non-null, like urlToCache, so a cacheable campaign always has both set.
     */
    val id: String

    /**
     * Url from which required assets for campaign will be downloaded.
     */
    val urlToCache: String

    /**
     * Indicates if campaign is for Rewarded Placement.
     */
    val isRewarded: Boolean

}
