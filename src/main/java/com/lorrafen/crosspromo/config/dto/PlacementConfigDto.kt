/*
 * Holds one placement's Gson-parsed settings: an integer enabled flag and a nullable campaign
 * list.
 */
package com.lorrafen.crosspromo.config.dto

import com.google.gson.annotations.SerializedName

data class PlacementConfigDto(
    @SerializedName("enabled")
    val enabled: Int? = null,
    @SerializedName("campaigns")
    var campaigns: List<CampaignDto>? = null,
)
