/*
 * Holds the main and rewarded placement configs plus two integer cache error thresholds, all
 * non-null.
 */
package com.lorrafen.crosspromo.model

data class CrossPromoConfig(
    val mainConfig: PlacementConfig,
    val rewardedConfig: PlacementConfig,
    val cacheErrorAnalyticsThreshold: Int,
    val cacheErrorSkipThreshold: Int
) {
    companion object {
        /**
         * Both placements use PlacementConfig.empty() and both thresholds are zero.
         */
        fun empty(): CrossPromoConfig = CrossPromoConfig(
            mainConfig = PlacementConfig.empty(),
            rewardedConfig = PlacementConfig.empty(),
            cacheErrorAnalyticsThreshold = 0,
            cacheErrorSkipThreshold = 0
        )
    }
}
