/*
 * Reports how long each kind of config load took, as an analytics event. Each send method reads
 * the elapsed-realtime clock when it is called and turns the difference from startLoadTime into a
 * TimeStep.STEP_05S value under the time_05s parameter. It then sends the event to the injected
 * consumer, under the name of its enum constant. Callers must take startLoadTime from
 * SystemClock.elapsedRealtime(), because both ends of the delta must come from the same clock.
 */
package com.lorrafen.config.analytics

import android.os.SystemClock
import com.lorrafen.analytics.Analytics
import com.lorrafen.analytics.AnalyticsEventConsumer
import com.lorrafen.analytics.event.Event
import com.lorrafen.analytics.param.TimeStep
import com.lorrafen.analytics.param.getTimeDelta
import com.lorrafen.config.analytics.ConfigEvent.ad_config_loaded
import com.lorrafen.config.analytics.ConfigEvent.ad_crosspromo_config_loaded
import com.lorrafen.config.analytics.ConfigEvent.ad_firebase_config_loaded
import com.lorrafen.config.analytics.ConfigEventParam.time_05s

/**
 * This defaults to the shared Analytics instance; a different consumer can be passed through the
 * constructor.
 */
internal class ConfigLogger(
    private val analytics: AnalyticsEventConsumer = Analytics.getInstance()
) {

    /**
     * Send when [ad_config_loaded] is successfully received.
     */
    fun sendConfigLoaded(startLoadTime: Long) {
        val now = SystemClock.elapsedRealtime()
        // The event name is the enum constant's own name, from the enum's default toString.
        ad_config_loaded
            .let { Event.Builder(it.toString()) }
            .apply { set(time_05s, getTimeDelta(startLoadTime, now, TimeStep.STEP_05S)) }
            .build()
            .send(analytics)
    }

    /**
     * Send when [ad_crosspromo_config_loaded] is successfully received.
     */
    fun sendCrossPromoConfigLoaded(startLoadTime: Long) {
        val now = SystemClock.elapsedRealtime()
        ad_crosspromo_config_loaded
            .let { Event.Builder(it.toString()) }
            .apply { set(time_05s, getTimeDelta(startLoadTime, now, TimeStep.STEP_05S)) }
            .build()
            .send(analytics)
    }

    /**
     * Send when [ad_firebase_config_loaded] is successfully received.
     */
    fun sendFirebaseConfigLoaded(startLoadTime: Long) {
        val now = SystemClock.elapsedRealtime()
        ad_firebase_config_loaded
            .let { Event.Builder(it.toString()) }
            .apply { set(time_05s, getTimeDelta(startLoadTime, now, TimeStep.STEP_05S)) }
            .build()
            .send(analytics)
    }
}
