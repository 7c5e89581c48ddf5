/*
 * Lookups on Gson JSON objects that tolerate a missing member, returning null or the given default
 * instead of failing.
 */
package com.lorrafen.config.extensions

import com.google.gson.JsonObject

internal fun JsonObject.getOrNull(memberName: String): JsonObject? {
    return if (this.has(memberName)) {
        this.getAsJsonObject(memberName)
    } else null
}

internal fun JsonObject.getIntOrDefault(memberName: String, defaultValue: Int = 0): Int {
    var result = defaultValue
    if (this.has(memberName)) {
        val element = this.get(memberName)
        result = element.asInt
    }
    return result
}
