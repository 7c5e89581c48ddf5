/*
 * Adds the four dialog text keys to the shared campaign fields; each stays null when its JSON key
 * is missing.
 */
package com.lorrafen.crosspromo.config.dto

import com.google.gson.annotations.SerializedName

/**
 * Texts of the alert dialog a dialog campaign shows.
 */
internal class DialogCampaignDto : CampaignDto() {
    @SerializedName("title")
    var title: String? = null
    @SerializedName("message")
    var message: String? = null
    @SerializedName("close_button_text")
    var closeButtonText: String? = null
    @SerializedName("action_button_text")
    var actionButtonText: String? = null
}
