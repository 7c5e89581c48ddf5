/*
 * Decodes a compact event object keyed "n" (name), "s" (service) and "p" (params) into a
 * ServerEvent. AbTestDeserializerV1 registers it, so each "custom_events" element passes through
 * here.
 */
package com.lorrafen.abtest.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.util.LinkedHashMap

private const val NAME = "n"
private const val SERVICE = "s"
private const val PARAMS = "p"

/**
 * Server event JSON format deserializer.
 */
class ServerEventDeserializerV1 : JsonDeserializer<ServerEvent> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ServerEvent {
        return parseEvent(json.asJsonObject)
    }

    private fun parseEvent(jsonObject: JsonObject): ServerEvent {
        val event = ServerEvent()
        if (jsonObject.has(NAME)) {
            event.name = jsonObject[NAME].asString
        } else {
            // Only the name is required; a missing "n" aborts parsing, while an absent "s" or "p"
            // keeps the empty default.
            throw JsonParseException(String.format("Server event must contain '%s' field", NAME))
        }

        if (jsonObject.has(SERVICE)) {
            event.service = jsonObject[SERVICE].asString
        }

        if (jsonObject.has(PARAMS)) {
            val paramsObject = jsonObject.getAsJsonObject(PARAMS)
            // LinkedHashMap keeps params in JSON key order, e.g. {"b":"1","a":2} gives b=1 then
            // a=2, with the number stored as the string "2".
            val params: MutableMap<String, String> = LinkedHashMap()
            for ((key, value) in paramsObject.entrySet()) {
                params[key] = value.asString
            }
            event.params = params
        }
        return event
    }
}
