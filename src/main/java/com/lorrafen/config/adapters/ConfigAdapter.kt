/*
 * Deserializes a JSON object into the given class. It first walks down a chain of member names
 * added through addJsonNode, then hands the subtree it reaches to a fresh Gson. Nodes are walked
 * in the order they were added, so they must be added before deserialization.
 */
package com.lorrafen.config.adapters

import com.lorrafen.config.log.ConfigLog
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

open class ConfigAdapter<T>(private val configClass: Class<T>) :
    JsonDeserializer<T> {

    /**
     * These are path segments, walked in order; a segment that is absent at the current level is
     * skipped. For example, [extended_params, ads] on {"ads":{...}} still reaches the ads object.
     */
    private val jsonTree: MutableList<String> = ArrayList()

    fun addJsonNode(node: String): ConfigAdapter<*> {
        jsonTree.add(node)
        return this
    }

    private fun createConfig(clazz: Class<T>): T? {
        return try {
            val constructor = clazz.getDeclaredConstructor()
            constructor.isAccessible = true
            constructor.newInstance()
        } catch (e: Exception) {
            ConfigLog.e(
                "Error on create ConfigAdapter. Have you declared default constructor?",
                e
            )
            null
        }
    }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): T {
        // The created instance is thrown away; this only checks that a no-argument constructor can
        // be invoked, and throws otherwise.
        if (createConfig(configClass) != null) {
            var result = json.asJsonObject
            for (part in jsonTree) {
                if (result.has(part)) {
                    result = result[part].asJsonObject
                }
            }
            return Gson().fromJson(result, configClass)
        } else {
            throw IllegalArgumentException("Wrong config class type provided")
        }
    }
}
