/*
 * Gson deserializer that looks for the rate settings object at the root under "rate" or nested
 * under "ads1"."rate", and takes the root one when both exist. The object found is bound by a
 * fresh default Gson, so keys missing from it keep the initializer values in RateConfigImpl.
 */
package com.lorrafen.rate.config

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

internal const val RATE_CONFIG_NODE = "rate"
internal const val ADS_CONFIG_NODE = "ads1"

internal class RateConfigAdapter : JsonDeserializer<RateConfigImpl> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement, typeOfT: Type,
        context: JsonDeserializationContext
    ): RateConfigImpl {
        val jsonObject = json.asJsonObject

        if (jsonObject.has(RATE_CONFIG_NODE)) {
            return parseRateConfig(jsonObject)
        }

        // Only reached when the root has no "rate" node.
        if (jsonObject.has(ADS_CONFIG_NODE)) {
            val adsJsonObject = jsonObject.getAsJsonObject(ADS_CONFIG_NODE)

            if (adsJsonObject.has(RATE_CONFIG_NODE)) {
                return parseRateConfig(adsJsonObject)
            }
        }

        // With no rate node in either place, a default RateConfigImpl is returned rather than an
        // exception.
        return RateConfigImpl()
    }

    private fun parseRateConfig(rootJsonObject: JsonObject): RateConfigImpl {
        val rateConfigJson = rootJsonObject.getAsJsonObject(RATE_CONFIG_NODE)
        // A "rate" node that is not a JSON object makes getAsJsonObject throw before Gson runs.
        return Gson().fromJson(rateConfigJson, RateConfigImpl::class.java)
    }
}
