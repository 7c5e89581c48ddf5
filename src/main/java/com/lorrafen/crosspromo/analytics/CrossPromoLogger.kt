/*
 * Declares the analytics hooks for a cross-promo campaign's lifecycle: request, show, click,
 * close, miss-click, tracking-request status and cache-error threshold, with one method per event
 * kind.
 */
package com.lorrafen.crosspromo.analytics

import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign

interface CrossPromoLogger {
    fun logCrossPromoRequested(rewarded: Boolean)
    fun logCrossPromoShow(campaign: Campaign)
    fun logCrossPromoClick(campaign: Campaign)
    fun logCrossPromoClose(campaign: Campaign)
    fun logCrossPromoMissClickIfAble(campaign: Campaign)
    fun logCrossPromoTrackStatus(campaign: Campaign, statusCode: Int, errorCode: Int)
    fun logCrossPromoCacheErrorThreshold(campaign: CacheableCampaign, error: Throwable)
}
