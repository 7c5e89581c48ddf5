/*
 * Keeps analytics state in its own SharedPreferences file: the accumulated spent time, plus the
 * session number and group that the AbTestWaterfallSettings contract asks for. Each setter writes
 * straight through with androidx edit, which applies asynchronously. spentTimeObservable reads the
 * same key through RxSharedPreferences, so writes made through spentTime reach its subscribers.
 */
package com.lorrafen.ads.analytics.settings

import android.content.Context

import androidx.core.content.edit

import com.lorrafen.ads.analytics.abtest.AbTestWaterfallSettings
import com.lorrafen.ads.analytics.abtest.SEND_DISABLED
import com.lorrafen.extensions.prefs
import com.f2prateek.rx.preferences2.RxSharedPreferences

import io.reactivex.Observable

private const val SETTINGS_NAME = "com.lorrafen.ads.ANALYTICS_SETTINGS"
private const val KEY_SESSION_TO_SEND = "KEY_SESSION_TO_SEND"
private const val KEY_CURRENT_GROUP = "KEY_CURRENT_GROUP"
private const val KEY_SPENT_TIME = "spent_time"

internal class AnalyticsSettings(context: Context) : AbTestWaterfallSettings {

    private val prefs = context.prefs(SETTINGS_NAME)
    private val rxPref = RxSharedPreferences.create(prefs)

    var spentTime: Long
        get() = prefs.getLong(KEY_SPENT_TIME, 0L)
        set(value) {
            prefs.edit { putLong(KEY_SPENT_TIME, value) }
        }

    /**
     * Emits the stored value when subscribed, then again each time KEY_SPENT_TIME changes in this
     * preferences file.
     */
    val spentTimeObservable: Observable<Long>
        get() = rxPref.getLong(KEY_SPENT_TIME).asObservable()

    /**
     * Reads as SEND_DISABLED until a value has been stored.
     */
    override var sessionToSend: Int
        get() = prefs.getInt(KEY_SESSION_TO_SEND, SEND_DISABLED)
        set(value) {
            prefs.edit { putInt(KEY_SESSION_TO_SEND, value) }
        }

    override var currentGroup: String
        get() = prefs.getString(KEY_CURRENT_GROUP, "").orEmpty()
        set(value) {
            prefs.edit { putString(KEY_CURRENT_GROUP, value) }
        }
}
