/*
 * Gson model of one server event; JSON keys e, p and n fill nullable fields that default to null.
 */
package com.lorrafen.analytics.serverevents.web.dto

import com.google.gson.annotations.SerializedName

internal data class ServerEventDto(
    @SerializedName("e") val eventNameOrToken: String? = null,
    @SerializedName("p") val params: Map<String, Any>? = null,
    @SerializedName("n") val network: String? = null
)
