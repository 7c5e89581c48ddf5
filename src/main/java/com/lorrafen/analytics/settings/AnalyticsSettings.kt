/*
 * Keeps a counter for each event name in its own SharedPreferences file, behind the aggregator
 * settings interface. A name with no stored count reads as 0. Increments are written back through
 * an asynchronous apply-style edit. Extraction reads the requested counters and then removes them.
 */
package com.lorrafen.analytics.settings

import android.content.Context
import androidx.core.content.edit
import com.lorrafen.analytics.aggregation.settings.EventAggregatorSettings
import com.lorrafen.extensions.prefs

/**
 * SharedPreferences file of the per-event counts.
 */
private const val SETTINGS_NAME = "com.lorrafen.analytics.SETTINGS"

internal class AnalyticsSettings(context: Context) : EventAggregatorSettings {

    private val prefs = context.prefs(SETTINGS_NAME)

    override fun getEventCount(eventName: String): Int {
        return prefs.getInt(eventName, 0)
    }

    override fun incrementEventCount(eventName: String): Int {
        val value = getEventCount(eventName) + 1
        prefs.edit {
            putInt(eventName, value)
        }
        return value
    }

    override fun extractEventsCount(events: Set<String>): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val editor = prefs.edit()
        for (event in events) {
            // A missing event reports 0, so every requested name appears in the result.
            result[event] = getEventCount(event)
            editor.remove(event)
        }
        // commit() writes synchronously, so the removals are saved before the counts are returned.
        editor.commit()
        return result
    }
}
