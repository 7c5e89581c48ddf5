/*
 * Builds an AnalyticsConfig from Gson JSON. deserialize takes the root object, and
 * parseAnalyticsConfig looks for the "analytics" object and passes it to three parsers, one per
 * sub-config. Each parser falls back to that sub-config's empty() when its key is missing, so a
 * partial payload still yields a complete config.
 */
package com.lorrafen.analytics.config

import com.lorrafen.analytics.adjust.config.AdjustConfig
import com.lorrafen.analytics.aggregation.config.EventAggregatorConfig
import com.lorrafen.analytics.aggregation.config.FLUSH_INTERVAL_MIN_SECONDS
import com.lorrafen.analytics.serverevents.config.ServerEventsConfig
import com.lorrafen.config.extensions.getIntOrDefault
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import kotlin.math.max

internal const val ANALYTICS = "analytics"

internal const val EVENT_AGGREGATION = "event_aggregation"

internal const val FLUSH_INTERVAL = "flush_interval"

internal const val ADJUST_EXCEPTIONS = "adjust_exceptions"

internal const val SERVER_SIDE_EVENTS = "server_side_events"

internal const val ENABLED = "enabled"

class AnalyticsConfigDeserializer : JsonDeserializer<AnalyticsConfig> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AnalyticsConfig {
        // Gson's asJsonObject throws IllegalStateException when the root is an array or primitive,
        // so such input fails here instead of producing the empty config.
        val configObject = json.asJsonObject
        return parseAnalyticsConfig(configObject)
    }

    private fun parseAnalyticsConfig(analyticsConfigObject: JsonObject): AnalyticsConfig {
        with(analyticsConfigObject) {
            if (has(ANALYTICS)) {
                val analyticsObject = getAsJsonObject(ANALYTICS)

                return AnalyticsConfig(
                        adjustConfig = parseAdjustConfig(analyticsObject),
                        serverEventsConfig = parseServerEventsConfig(analyticsObject),
                        aggregatorConfig = parseAggregatorConfig(analyticsObject)
                )
            } else {
                return AnalyticsConfig.empty()
            }
        }
    }

    private fun parseAdjustConfig(adjustConfigObject: JsonObject): AdjustConfig {
        with(adjustConfigObject) {
            return if (!has(ADJUST_EXCEPTIONS)) {
                AdjustConfig.empty()
            } else {
                // Each array element is read with asString, and toSet collapses repeated event
                // names into one entry.
                AdjustConfig(adjustExceptions = getAsJsonArray(ADJUST_EXCEPTIONS)
                        .map { it.asString }
                        .toSet())
            }
        }
    }

    private fun parseAggregatorConfig(aggregatorConfigObject: JsonObject): EventAggregatorConfig {
        with(aggregatorConfigObject) {
            if (has(EVENT_AGGREGATION)) {
                val eventAggregationObject = getAsJsonObject(EVENT_AGGREGATION)
                if (eventAggregationObject.has(FLUSH_INTERVAL)) {
                    // The interval is clamped from below. A configured 3 gives max(3, 10) = 10
                    // seconds, while 300 stays 300.
                    return EventAggregatorConfig(
                            flushIntervalSec = max(
                                    eventAggregationObject.get(FLUSH_INTERVAL).asInt,
                                    FLUSH_INTERVAL_MIN_SECONDS
                            )
                    )
                }
            }

            // Reached when either the event_aggregation object or its flush_interval key is
            // missing, which gives the default interval.
            return EventAggregatorConfig.empty()
        }
    }

    private fun parseServerEventsConfig(serverEventsConfigObject: JsonObject): ServerEventsConfig {
        with(serverEventsConfigObject) {
            return if (!has(SERVER_SIDE_EVENTS)) {
                ServerEventsConfig.empty()
            } else {
                ServerEventsConfig(
                        isEnabled = getAsJsonObject(SERVER_SIDE_EVENTS).getIntOrDefault(ENABLED, 0) == 1
                )
            }
        }
    }
}
