/*
 * Gson maps the cross-promo config JSON onto this mutable DTO. Every field is nullable and stays
 * null when its key is missing.
 */
package com.lorrafen.crosspromo.config.dto

import com.google.gson.annotations.SerializedName

data class CrossPromoConfigDto(
    @SerializedName("main")
    var mainConfig: PlacementConfigDto? = null,
    @SerializedName("rewarded")
    var rewardedConfig: PlacementConfigDto? = null,
    @SerializedName("cache_error_analytics_threshold")
    var cacheErrorAnalyticsThreshold: Int? = null,
    @SerializedName("cache_error_skip_threshold")
    var cacheErrorSkipThreshold: Int? = null,
)
