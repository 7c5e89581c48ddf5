/*
 * Sets up the Adjust SDK from a token in the app's manifest meta-data and forwards custom events
 * to it. The constructor runs setup at once. A missing token fails initCompletable. Otherwise the
 * SDK is created in sandbox or production mode according to the debug flag, activity resume and
 * pause are relayed to it, and initCompletable completes. sendEvent picks a token for each event,
 * drops tokens listed in the current config, and sends the event data as callback parameters.
 */
package com.lorrafen.analytics.adjust

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.lorrafen.analytics.AnalyticsAdapter
import com.lorrafen.analytics.AnalyticsAdapterConfig
import com.lorrafen.analytics.adjust.config.AdjustConfig
import com.lorrafen.analytics.event.CustomEvent
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.extensions.debug
import com.lorrafen.extensions.getMetaData
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.lifecycle.activity.ActivityState

internal const val META_KEY_ADJUST_APP_TOKEN = "com.lorrafen.AdjustAppToken"

internal const val TAG = "[Adjust]"

internal class AdjustAdapter(context: Context) : AnalyticsAdapter("adjust"), AnalyticsAdapterConfig<AdjustConfig> {

    /**
     * Starts as an empty set of exceptions, so no event is skipped until a config is assigned; a
     * null config is also treated as empty when sending.
     */
    override var config: AdjustConfig? = AdjustConfig.empty()

    init {
        initAdjust(context)
    }

    private fun initAdjust(context: Context) {
        val token = context.getMetaData(META_KEY_ADJUST_APP_TOKEN)
        // Returning here means the SDK is never created and no lifecycle subscription is made, so
        // only the error reaches initCompletable.
        if (token.isNullOrEmpty()) {
            initCompletable.onError(AdjustInitializationException())
            return
        }

        val appConfig = com.adjust.sdk.AdjustConfig(
            context,
            token,
            if (context.debug) {
                com.adjust.sdk.AdjustConfig.ENVIRONMENT_SANDBOX
            } else {
                com.adjust.sdk.AdjustConfig.ENVIRONMENT_PRODUCTION
            }
        )
        // Lets the Adjust SDK keep sending tracked data while the app is in the background.
        appConfig.setSendInBackground(true)
        Adjust.onCreate(appConfig)

        // 102: activity resumed, 200: activity paused
        Lifecycle.asActivityObservable()
            .doOnNext { (activityMessage, _) ->
                when (activityMessage) {
                    ActivityState.RESUMED -> {
                        Adjust.onResume()
                    }
                    ActivityState.PAUSED -> {
                        Adjust.onPause()
                    }
                }
            }
            .subscribe()

        // Completes only after the SDK is created and lifecycle relaying is in place.
        initCompletable.onComplete()
    }

    override fun sendEvent(event: CustomEvent) {
        val eventToken: String
        if (event.hasAdjustToken) {
            // The non-null assertion throws if hasAdjustToken is true while adjustToken is null.
            eventToken = event.adjustToken!!
        } else {
            AnalyticsLog.w("$TAG Event ${event.name} has no adjust token, trying to send with event name: $event")
            // Falls back to the event name as the token, so a name that is not a real Adjust token
            // is still sent.
            eventToken = event.name
        }

        // The check uses the chosen token, so an event with no token named "level_up" is skipped
        // when "level_up" is in the exception set.
        if (eventToken in config?.adjustExceptions.orEmpty()) {
            AnalyticsLog.i("$TAG Event ${event.name} is in exception list $eventToken")
            return
        }

        val adjustEvent = AdjustEvent(eventToken)
        if (event.hasData) {
            // Each data key becomes a callback parameter holding its value's toString(), or null
            // when the value is missing.
            event.data.keySet().forEach { key ->
                adjustEvent.addCallbackParameter(key, event.data[key]?.toString())
            }
        }
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * An event is valid if it carries its own token, or if its name passes the SDK's own token
     * check; anything else is logged as an error.
     */
    override fun isEventValid(event: CustomEvent): Boolean =
        if (event.hasAdjustToken || AdjustEvent(event.name).isValid) {
            true
        } else {
            AnalyticsLog.e("$TAG Invalid event has no info: $event")
            false
        }

    /**
     * The error handed to initCompletable names the exact meta-data key to add.
     */
    private class AdjustInitializationException : Throwable(message =
    "Adjust App token not found. " +
            "Please add this line to AndroidManifest: " +
            "<meta-data android:name=\"$META_KEY_ADJUST_APP_TOKEN\" android:value=\"adjust_token_here\" />")
}
