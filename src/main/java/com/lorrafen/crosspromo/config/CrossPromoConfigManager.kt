/*
 * Contract for reading the current cross-promo config and observing later updates.
 */
package com.lorrafen.crosspromo.config

import com.lorrafen.crosspromo.model.CrossPromoConfig
import io.reactivex.Observable

internal interface CrossPromoConfigManager {

    /**
     * Current config
     */
    fun getConfig(): CrossPromoConfig

    /**
     * Observe config changes
     */
    fun asConfigUpdateObservable(): Observable<CrossPromoConfig>
}
