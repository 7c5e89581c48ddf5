/*
 * Makes the page URL the cache target for every HTML campaign, so implementers only supply
 * campaignUrl.
 */
package com.lorrafen.crosspromo.model

/**
 * Campaign shown as a web page. The page at campaignUrl is what gets cached before the show.
 */
internal interface HtmlCampaign : Campaign, CacheableCampaign {

    val campaignUrl: String

    override val urlToCache: String
        get() = campaignUrl
}
