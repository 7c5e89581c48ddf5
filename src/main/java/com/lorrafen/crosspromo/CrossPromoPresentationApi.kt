package com.lorrafen.crosspromo

import com.lorrafen.crosspromo.cache.CacheManagerPresentationApi
import com.lorrafen.crosspromo.model.Campaign
import io.reactivex.Completable

/**
 * Callbacks from the promo screen. onImpression, onClose and onReward push CrossPromoCallback
 * codes to the state observables.
 */
interface CrossPromoPresentationApi : CacheManagerPresentationApi {
    /**
     * Send to app information about showed campaign
     */
    fun onImpression(campaign: Campaign)

    /**
     * Send to app information about clicked campaign
     */
    fun onClick(campaign: Campaign): Completable

    /**
     * Send to app information about closed campaign
     */
    fun onClose(campaign: Campaign)

    /**
     * Send to app information about rewarded campaign
     */
    fun onReward(campaign: Campaign)
}
