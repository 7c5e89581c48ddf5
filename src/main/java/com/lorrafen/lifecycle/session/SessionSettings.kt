/*
 * Persists two session counters in shared preferences: a total and a per-app-version count. The
 * per-version key is the base key with the version name appended, so each new version counts from
 * zero while the total keeps growing. Missing keys read as 0.
 */
package com.lorrafen.lifecycle.session

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.lorrafen.extensions.versionName
import com.lorrafen.extensions.prefs

internal const val PREF_NAME = "KVJ5VpNVXuKEA2pL"
internal const val PREF_SESSION_COUNT = "wemkePJ82HMtV4dE"

/**
 * Persisted settings for sessions.
 */
internal class SessionSettings(context: Context) {
    private val appVersion: String = context.versionName
    private val prefs: SharedPreferences = context.prefs(PREF_NAME)

    private var totalSessionCount: Int
        get() = prefs.getInt(PREF_SESSION_COUNT, 0)
        set(count) {
            prefs.edit {
                putInt(PREF_SESSION_COUNT, count)
            }
        }

    /**
     * Because the key includes versionName, an upgrade reads a fresh key whose default is 0.
     */
    private var versionSessionCount: Int
        get() = prefs.getInt(PREF_SESSION_COUNT + appVersion, 0)
        set(count) {
            prefs.edit {
                putInt(PREF_SESSION_COUNT + appVersion, count)
            }
        }

    /**
     * Pair{Total session count, Version session count}
     */
    fun getSessionCount(): Pair<Int, Int> {
        return Pair(totalSessionCount, versionSessionCount)
    }

    /**
     * @return Pair{Total session count, Version session count}
     */
    fun incrementSessionCount(): Pair<Int, Int> {
        // Each pre-increment reads, adds one and writes through its setter in a separate edit. For
        // example, stored 4 and 1 return (5, 2), and the first session ever returns (1, 1).
        return Pair(++totalSessionCount, ++versionSessionCount)
    }
}
