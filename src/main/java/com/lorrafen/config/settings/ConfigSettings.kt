/*
 * Persists the config and cross-promo config strings in one SharedPreferences file and exposes
 * each as an RxJava Observable. Before the file is opened, fixNaming renames a preferences XML
 * left under the old name so earlier values carry over. Saves go through edit, so subscribed
 * observables receive the new strings.
 */
package com.lorrafen.config.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.lorrafen.extensions.prefs
import com.f2prateek.rx.preferences2.RxSharedPreferences
import io.reactivex.Observable
import java.io.File

internal const val KEY_CONFIG = "config"
internal const val KEY_CONFIG_CROSSPROMO = "config_crosspromo"
private const val OLD_SETTINGS_NAME = "com.lorrafen.consent.CONFIG_SETTINGS"
internal const val SETTINGS_NAME = "com.lorrafen.config.CONFIG_SETTINGS"

/**
 * Moves settings stored under the old preferences name to the current one.
 */
fun fixNaming(context: Context): Context {
    // Any exception, such as a missing filesDir, is swallowed so the context is still returned.
    kotlin.runCatching {
        val oldSettingsPath =
            context.filesDir.parent + "/shared_prefs/" + OLD_SETTINGS_NAME + ".xml"
        val newSettingsPath =
            context.filesDir.parent + "/shared_prefs/" + SETTINGS_NAME + ".xml"

        val oldSettingsFile = File(oldSettingsPath)
        if (oldSettingsFile.exists()) {
            // Renames only when the old file exists, so later launches do nothing here.
            oldSettingsFile.renameTo(File(newSettingsPath))
        }
    }
    return context
}

class ConfigSettings(context: Context) {
    /**
     * fixNaming must run before prefs opens the file, or values under the old name would be
     * missed.
     */
    private val prefs: SharedPreferences = fixNaming(context).prefs(SETTINGS_NAME)
    private val rxPref: RxSharedPreferences

    init {
        rxPref = RxSharedPreferences.create(prefs)
    }

    fun saveConfig(config: String) {
        prefs.edit {
            putString(KEY_CONFIG, config)
        }
    }

    fun saveCrossPromoConfig(config: String) {
        prefs.edit {
            putString(KEY_CONFIG_CROSSPROMO, config)
        }
    }

    internal fun asConfigObservable(): Observable<String> {
        // Emits the stored value on subscribe and again on each change; a missing key yields the
        // library's empty-string default.
        return rxPref.getString(KEY_CONFIG).asObservable()
    }

    internal fun asCrossPromoConfigObservable(): Observable<String> {
        return rxPref.getString(KEY_CONFIG_CROSSPROMO).asObservable()
    }
}
