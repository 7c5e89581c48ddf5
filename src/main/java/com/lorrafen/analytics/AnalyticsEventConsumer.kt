package com.lorrafen.analytics

import com.lorrafen.analytics.event.Event

/**
 * Analytics event consumer.
 */
interface AnalyticsEventConsumer {

    /**
     * Event consumer name.
     */
    val name: String

    /**
     * New event callback.
     * @param event Event to process.
     */
    fun onEvent(event: Event)

}
