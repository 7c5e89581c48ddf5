/*
 * Converts events to and from Gson JSON of the form {"name": ..., "params": {...}}. Serializing
 * writes every parameter as text. Deserializing rebuilds the event through Event.build and reads
 * each parameter back as a String, so typed values come back as text.
 */
package com.lorrafen.analytics.event

import com.lorrafen.PublicApi
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

private const val NAME = "name"
private const val PARAMS = "params"

/**
 * Adapter for [Event] to/from JSON.
 */
@PublicApi
class EventAdapter : JsonSerializer<Event>, JsonDeserializer<Event> {

    override fun serialize(
        src: Event,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val json = JsonObject()
        json.addProperty(NAME, src.name)

        // An event with an empty Bundle gets no "params" object at all.
        if (src.hasData) {
            val params = JsonObject()
            // Every entry is written as text, so an Int 1 put with a typed setter is written as "1".
            src.data.keySet().forEach { paramName ->
                params.addProperty(paramName, src.data[paramName]?.toString())
            }
            json.add(PARAMS, params)
        }
        return json
    }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Event {
        val jsonObject = json.asJsonObject
        return Event.build(jsonObject.getAsJsonPrimitive(NAME).asString) {
            // "params" is optional, which matches serialize leaving it out for empty events.
            if (jsonObject.has(PARAMS)) {
                val params = jsonObject.getAsJsonObject(PARAMS)
                // Every value is read with asString, so after a round trip an Int 1 comes back as
                // the String "1".
                params.entrySet().forEach { (paramName, element) ->
                    set(paramName, element.asString)
                }
            }
        }
    }
}
