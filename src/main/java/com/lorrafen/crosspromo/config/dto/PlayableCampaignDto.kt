/*
 * Extends CampaignDto with a nullable campaign_url field read by Gson.
 */
package com.lorrafen.crosspromo.config.dto

import com.google.gson.annotations.SerializedName

internal class PlayableCampaignDto : CampaignDto() {
    @SerializedName("campaign_url")
    var campaignUrl: String? = null
}
