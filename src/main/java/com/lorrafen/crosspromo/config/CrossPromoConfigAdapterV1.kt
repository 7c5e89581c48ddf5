/*
 * Deserializes the whole cross-promo config with a Gson that routes every CampaignDto value
 * through CampaignAdapter, so campaign entries get their concrete subtypes.
 */
package com.lorrafen.crosspromo.config

import com.lorrafen.crosspromo.config.dto.CampaignDto
import com.lorrafen.crosspromo.config.dto.CrossPromoConfigDto
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class CrossPromoConfigAdapterV1 : JsonDeserializer<CrossPromoConfigDto> {

    private val gson = GsonBuilder()
        .registerTypeAdapter(
            CampaignDto::class.java,
            CampaignAdapter()
        )
        .create()

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CrossPromoConfigDto {
        // Gson returns null for a JSON null element, and that case is turned into a parse error
        // here.
        return gson.fromJson(json, CrossPromoConfigDto::class.java)
            ?: throw JsonParseException("Config not valid")
    }
}
