package com.lorrafen.analytics.settings

/**
 * Same file name that AnalyticsSettings opens; otherwise counts would be read from another file.
 */
private const val SETTINGS_NAME = "com.lorrafen.analytics.SETTINGS"
