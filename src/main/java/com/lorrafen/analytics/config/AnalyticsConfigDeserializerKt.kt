@file:JvmName("AnalyticsConfigDeserializerKt")

package com.lorrafen.analytics.config

/**
 * Keys of the config JSON; the other sections are looked up inside the analytics object.
 */
internal const val ANALYTICS = "analytics"

internal const val EVENT_AGGREGATION = "event_aggregation"

internal const val FLUSH_INTERVAL = "flush_interval"

internal const val ADJUST_EXCEPTIONS = "adjust_exceptions"

internal const val SERVER_SIDE_EVENTS = "server_side_events"

internal const val ENABLED = "enabled"
