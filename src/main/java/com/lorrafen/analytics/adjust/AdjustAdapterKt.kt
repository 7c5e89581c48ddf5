package com.lorrafen.analytics.adjust

/**
 * Must equal the android:name of the manifest meta-data entry holding the app token.
 */
internal const val META_KEY_ADJUST_APP_TOKEN = "com.lorrafen.AdjustAppToken"

/**
 * Prefix for every log line from this adapter.
 */
internal const val TAG = "[Adjust]"
