/*
 * Converts between JSON object strings and string-to-string maps. Parsing copies entries into a
 * LinkedHashMap, so key order follows the JSON text, and writing goes through one shared Gson
 * instance.
 */
package com.lorrafen.abtest.utils

import com.lorrafen.abtest.log.AbTestLog
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.util.LinkedHashMap

/**
 * Convenience class to serialize/deserialize json strings.
 */
internal class GsonHelper {

    private val gson: Gson = Gson()

    fun jsonToMap(jsonString: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        try {
            JsonParser.parseString(jsonString)
                .asJsonObject
                .entrySet()
                .forEach {
                    val key = it.key
                    // asString turns a primitive such as the number 5 into "5".
                    val value = it.value.asString
                    map[key] = value
                }
        } catch (e: JsonSyntaxException) {
            // Malformed input is logged and gives an empty map, because parsing finishes before
            // any entry is copied.
            AbTestLog.e("Can not parse A/B test groups", e)
        }
        return map
    }

    fun mapToJson(map: Map<String, String>): String {
        return gson.toJson(map)
    }

}
