/*
 * Builds one AbTestImpl from a JSON object, copying "name" and "group" when present and decoding
 * "custom_events" through ServerEventDeserializerV1. Keys that are absent keep the empty defaults
 * of AbTestImpl.
 */
package com.lorrafen.abtest.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

private const val NAME = "name"
private const val GROUP = "group"
private const val CUSTOM_EVENTS = "custom_events"

/**
 * Configuration JSON format deserializer.
 */
class AbTestDeserializerV1 : JsonDeserializer<AbTest> {

    /**
     * The getter builds a new Gson on every read, so each test that has events creates its own
     * instance.
     */
    private val gson: Gson
        get() = GsonBuilder().registerTypeAdapter(ServerEvent::class.java, ServerEventDeserializerV1())
            .create()

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AbTest {
        val jsonObject = json.asJsonObject
        val abTest = AbTestImpl()

        if (jsonObject.has(NAME)) {
            // A numeric value is stored as its text, while a JSON object or null makes asString
            // throw instead of keeping the default.
            abTest.name = jsonObject[NAME].asString
        }

        if (jsonObject.has(GROUP)) {
            abTest.group = jsonObject[GROUP].asString
        }

        if (jsonObject.has(CUSTOM_EVENTS)) {
            val events = gson.fromJson(
                jsonObject.getAsJsonArray(CUSTOM_EVENTS),
                Array<ServerEvent>::class.java
            )

            // One event missing its "n" field makes the fromJson above fail with
            // JsonParseException, so the whole test is rejected rather than that event being
            // skipped.
            abTest.events = events.toList()
        }
        return abTest
    }
}
