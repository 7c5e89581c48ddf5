/*
 * open so type-specific DTOs such as DialogCampaignDto inherit these shared keys. Every property
 * is nullable and mutable so Gson can either set it or leave it untouched.
 */
package com.lorrafen.crosspromo.config.dto

import com.google.gson.annotations.SerializedName

/**
 * Fields every campaign type shares. Every field defaults to null, so keys missing from the JSON
 * stay null; CampaignAdapter returns a bare instance for an unknown promo_type.
 */
open class CampaignDto {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("start")
    var start: Int? = null
    @SerializedName("interval")
    var interval: Int? = null
    @SerializedName("count")
    var count: Int? = null
    @SerializedName("app_package_name")
    var appPackageName: String? = null
    @SerializedName("click_url")
    var clickUrl: String? = null
    @SerializedName("impression_url")
    var impressionUrl: String? = null
}
