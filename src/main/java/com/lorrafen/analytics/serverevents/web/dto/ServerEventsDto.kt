/*
 * Gson wrapper that holds the event list under the JSON key "events", defaulting to null.
 */
package com.lorrafen.analytics.serverevents.web.dto

import com.google.gson.annotations.SerializedName

internal data class ServerEventsDto(
    @SerializedName("events") val events: List<ServerEventDto>? = null
)
