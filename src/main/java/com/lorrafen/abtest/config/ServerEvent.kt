/*
 * Carries an event definition read from config and turns it into an analytics Event through
 * CustomEvent.Builder, copying name, service and params.
 */
package com.lorrafen.abtest.config

import com.lorrafen.analytics.event.CustomEvent
import com.lorrafen.analytics.event.Event

/**
 * Event sent from server.
 */
data class ServerEvent(
    var name: String = "",
    var service: String = "",
    var params: Map<String, String> = emptyMap()
) {

    fun toAnalyticsEvent(): Event {
        return CustomEvent.Builder(name)
            .setService(service)
            .set(params)
            .apply {
                // For the "adjust" service the event name also serves as the adjust token.
                if ("adjust" == service) setAdjustToken(name)
            }
            .build()
    }

    override fun toString(): String = "ServerEvent(name='$name', service='$service', params=$params)"
}
