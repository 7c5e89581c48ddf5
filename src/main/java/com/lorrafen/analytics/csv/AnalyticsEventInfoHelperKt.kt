@file:JvmName("AnalyticsEventInfoHelperKt")

package com.lorrafen.analytics.csv

/**
 * Path inside the app's assets folder, read through AssetManager.open.
 */
internal const val DEFAULT_EVENTS_FILE: String = "sdk/analytics_events.csv"
