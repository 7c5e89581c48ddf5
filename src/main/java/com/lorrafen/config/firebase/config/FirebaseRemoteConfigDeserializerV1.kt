/*
 * Reads analytics.firebase_config.enabled from the config JSON into a FirebaseRemoteConfig,
 * treating only the value 1 as enabled.
 */
package com.lorrafen.config.firebase.config

import com.lorrafen.config.extensions.getIntOrDefault
import com.lorrafen.config.extensions.getOrNull
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class FirebaseRemoteConfigDeserializerV1 : JsonDeserializer<FirebaseRemoteConfig> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): FirebaseRemoteConfig {
        // A missing level gives false. A firebase_config object without enabled defaults to 0,
        // which is also false. For example, {"analytics":{"firebase_config":{"enabled":2}}} gives
        // false.
        val isEnabled = json.asJsonObject
            .getOrNull(ANALYTICS)
            ?.getOrNull(FIREBASE_CONFIG)
            ?.getIntOrDefault(ENABLED)
            ?.let { it == 1 }
            ?: false

        return FirebaseRemoteConfigImpl(isEnabled)
    }
}

private const val ANALYTICS = "analytics"
private const val ENABLED = "enabled"
private const val FIREBASE_CONFIG = "firebase_config"
