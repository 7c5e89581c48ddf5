/*
 * Contract for mapping the config DTO into the model, plus threshold constants for cache errors.
 */
package com.lorrafen.crosspromo.config

import com.lorrafen.crosspromo.config.dto.CrossPromoConfigDto
import com.lorrafen.crosspromo.model.CrossPromoConfig

internal interface CrossPromoConfigMapper {

    fun map(dto: CrossPromoConfigDto): CrossPromoConfig

    companion object {

        /**
         * Skip thresholds are 0 both by default and when disabled; only the analytics threshold
         * differs, 5 versus 0.
         */
        const val DEFAULT_CACHE_ERROR_SKIP_THRESHOLD = 0
        const val DEFAULT_CACHE_ERROR_ANALYTICS_THRESHOLD = 5

        const val DISABLED_CACHE_ERROR_SKIP_THRESHOLD = 0
        const val DISABLED_CACHE_ERROR_ANALYTICS_THRESHOLD = 0
    }
}
