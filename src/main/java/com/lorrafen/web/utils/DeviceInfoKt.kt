@file:JvmName("DeviceInfoKt")

package com.lorrafen.web.utils

/**
 * This is the same text DeviceInfo reports for an unreadable resolution or density.
 */
private const val UNKNOWN = "unknown"
