/*
 * Open CampaignDto subclass that adds a nullable campaign_url field from JSON.
 */
package com.lorrafen.crosspromo.config.dto

import com.google.gson.annotations.SerializedName

internal open class WebCampaignDto : CampaignDto() {
    @SerializedName("campaign_url")
    var campaignUrl: String? = null
}
