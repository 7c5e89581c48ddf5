/*
 * Sends custom events to Firebase Analytics and caps each event at 25 parameters. The adapter
 * reports itself initialized as soon as it is constructed, because the FirebaseAnalytics instance
 * is obtained synchronously.
 */
package com.lorrafen.analytics.firebase

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.lorrafen.analytics.AnalyticsAdapter
import com.lorrafen.analytics.event.CustomEvent
import com.lorrafen.analytics.log.AnalyticsLog
import com.google.firebase.analytics.FirebaseAnalytics

private const val TAG = "[Firebase]"
private const val PARAMS_LIMIT = 25

internal class FirebaseAdapter(context: Context) : AnalyticsAdapter("firebase") {

    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    init {
        initCompletable.onComplete()
    }

    override fun sendEvent(event: CustomEvent) {
        // Over 25 params, keeps the first 25 keys in keySet order and copies each value with its
        // type. Otherwise the original bundle is sent unchanged.
        val bundle = if (event.data.size() > PARAMS_LIMIT) {
            Bundle().apply {
                event.data.keySet().forEachIndexed { index, key ->
                    if (index < PARAMS_LIMIT) {
                        putAll(bundleOf(key to event.data[key]))
                    }
                }

                // Logged once, after copying: an event with 30 params reports 30 and prints the
                // 25-entry trimmed bundle.
                AnalyticsLog.i("$TAG Event ${event.name} contains ${event.data.size()} params, trimming to $PARAMS_LIMIT: $this")
            }
        } else {
            event.data
        }
        // The event name is passed through unchanged; only the params bundle may be replaced.
        firebaseAnalytics.logEvent(event.name, bundle)
    }
}
