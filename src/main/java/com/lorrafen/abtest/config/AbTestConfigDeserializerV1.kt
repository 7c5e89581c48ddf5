/*
 * Turns a config JSON object into an AbTestConfig by reading its "ab_groups" array through a
 * private Gson that sends each element to AbTestDeserializerV1, then indexing the tests by name. A
 * missing array leaves the config with an empty map.
 */
package com.lorrafen.abtest.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

private const val AB_GROUPS = "ab_groups"

/**
 * Configuration JSON format deserializer.
 */
class AbTestConfigDeserializerV1 : JsonDeserializer<AbTestConfig> {

    private val gson: Gson = GsonBuilder().registerTypeAdapter(AbTestImpl::class.java, AbTestDeserializerV1())
        .create()

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AbTestConfig {
        val jsonObject = json.asJsonObject
        val config = AbTestConfigImpl()
        if (jsonObject.has(AB_GROUPS)) {
            val abtests = gson.fromJson(
                jsonObject.getAsJsonArray(AB_GROUPS),
                Array<AbTestImpl>::class.java
            )

            // Tests sharing a name collapse to one entry, and the later array element wins because
            // toMap keeps the last pair for a duplicate key.
            config.abTests = abtests.map { it.name to it }.toMap()
        }
        return config
    }
}
