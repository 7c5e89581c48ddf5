package com.lorrafen.analytics.serverevents.web

internal const val PLATFORM_ANDROID = "android"

/**
 * Changing this changes the revision query parameter built into URL.
 */
internal const val REVISION = 1

/**
 * The JVM property lorrafen.server, when set, replaces the host (the local server replacement).
 */
internal val URL = System.getProperty("lorrafen.server", "https://api.example") + "/events?revision=$REVISION"

internal const val HEADER_AD_ID = "X-Easy-advertising-id"

internal const val HEADER_BUNDLE_ID = "X-Easy-bundle-id"

internal const val HEADER_PLATFORM = "X-Easy-platform"
