@file:JvmName("ConfigSettingsKt")

package com.lorrafen.config.settings

import android.content.Context
import java.io.File

internal const val KEY_CONFIG = "config"
internal const val KEY_CONFIG_CROSSPROMO = "config_crosspromo"
private const val OLD_SETTINGS_NAME = "com.lorrafen.consent.CONFIG_SETTINGS"
internal const val SETTINGS_NAME = "com.lorrafen.config.CONFIG_SETTINGS"

/**
 * Moves settings stored under the old preferences name to the current one.
 */
fun fixNaming(context: Context): Context {
    // Any failure here is swallowed, and the same context is always returned.
    kotlin.runCatching {
        // SharedPreferences stores each file as XML under shared_prefs, beside filesDir.
        val oldSettingsPath =
            context.filesDir.parent + "/shared_prefs/" + OLD_SETTINGS_NAME + ".xml"
        val newSettingsPath =
            context.filesDir.parent + "/shared_prefs/" + SETTINGS_NAME + ".xml"

        val oldSettingsFile = File(oldSettingsPath)
        if (oldSettingsFile.exists()) {
            // The renameTo result is ignored.
            oldSettingsFile.renameTo(File(newSettingsPath))
        }
    }
    return context
}
