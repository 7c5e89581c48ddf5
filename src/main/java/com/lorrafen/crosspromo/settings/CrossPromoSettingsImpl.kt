/*
 * Stores the counters of CrossPromoSettings in one preferences file, each under a key made of a
 * fixed prefix followed by the campaign id. Every increment reads the current value and writes it
 * back plus one. Edits go through the androidx edit block, which applies them, so a read right
 * after an edit already sees the new value.
 */
package com.lorrafen.crosspromo.settings

import android.content.Context

import androidx.core.content.edit

import com.lorrafen.extensions.prefs

private const val SETTINGS_NAME = "com.lorrafen.crosspromo.SETTINGS"

/**
 * For campaign "abc" the impressions key is "impressions_abc"; a key that was never written reads
 * as 0.
 */
private const val KEY_IMPRESSIONS = "impressions_"
private const val KEY_SHOW_SESSION = "show_session_"
private const val KEY_ERROR_COUNT = "cache_error_count_"

internal class CrossPromoSettingsImpl(context: Context) : CrossPromoSettings {

    /**
     * Each counter key is its prefix followed by the campaign id.
     */
    private val prefs = context.prefs(SETTINGS_NAME)

    override fun getImpressions(id: String): Int {
        return prefs.getInt(KEY_IMPRESSIONS + id, 0)
    }

    override fun incrementImpressions(id: String) {
        prefs.edit {
            putInt(KEY_IMPRESSIONS + id, getImpressions(id) + 1)
        }
    }

    override fun getShowSession(id: String): Int {
        return prefs.getInt(KEY_SHOW_SESSION + id, -1)
    }

    override fun setShowSession(id: String, sessionId: Int) {
        prefs.edit {
            putInt(KEY_SHOW_SESSION + id, sessionId)
        }
    }

    override fun getErrorCount(id: String): Int {
        return prefs.getInt(KEY_ERROR_COUNT + id, 0)
    }

    /**
     * Synchronized, as cache errors arrive on background threads.
     */
    @Synchronized
    override fun incrementErrorCount(id: String): Int {
        // Reading and writing inside one lock keeps two threads from both reading 2 and both
        // writing 3.
        val count = getErrorCount(id) + 1
        prefs.edit {
            putInt(KEY_ERROR_COUNT + id, count)
        }
        return count
    }

    override fun clearErrorCount(id: String) {
        prefs.edit {
            remove(KEY_ERROR_COUNT + id)
        }
    }
}
