package com.lorrafen.config.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.lorrafen.extensions.prefs
import com.f2prateek.rx.preferences2.RxSharedPreferences
import io.reactivex.Observable

class ConfigSettings(context: Context) {
    /**
     * fixNaming runs first, so a file under the old preferences name is renamed before these
     * preferences open.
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

    /**
     * Emits the stored config string, then again each time KEY_CONFIG changes.
     */
    internal fun asConfigObservable(): Observable<String> {
        return rxPref.getString(KEY_CONFIG).asObservable()
    }

    internal fun asCrossPromoConfigObservable(): Observable<String> {
        return rxPref.getString(KEY_CONFIG_CROSSPROMO).asObservable()
    }
}
