/*
 * Picks the concrete campaign DTO from the "promo_type" field of a JSON object. The values "web",
 * "playable" and "dialog" are parsed into their DTO classes by a plain Gson instance. Any other or
 * missing type yields an empty CampaignDto instead of an error.
 */
package com.lorrafen.crosspromo.config

import com.lorrafen.crosspromo.config.dto.CampaignDto
import com.lorrafen.crosspromo.config.dto.DialogCampaignDto
import com.lorrafen.crosspromo.config.dto.PlayableCampaignDto
import com.lorrafen.crosspromo.config.dto.WebCampaignDto
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class CampaignAdapter : JsonDeserializer<CampaignDto> {

    /**
     * A plain Gson without this adapter registered, so subtype fields are read by default
     * reflection and the passed context goes unused.
     */
    private val gson = Gson()

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CampaignDto {
        // asJsonObject throws if the element is not an object, for example an array.
        return with(json.asJsonObject) {
            val type = if (has("promo_type")) {
                get("promo_type").asString
            } else {
                // A missing key leads to the else branch below.
                null
            }

            when (type) {
                "web" -> {
                    gson.fromJson(json, WebCampaignDto::class.java)
                }
                "playable" -> {
                    gson.fromJson(json, PlayableCampaignDto::class.java)
                }
                "dialog" -> {
                    gson.fromJson(json, DialogCampaignDto::class.java)
                }
                else -> {
                    // An unknown type such as "banner" gives a default CampaignDto rather than
                    // failing the whole config.
                    CampaignDto()
                }
            }
        }
    }
}
