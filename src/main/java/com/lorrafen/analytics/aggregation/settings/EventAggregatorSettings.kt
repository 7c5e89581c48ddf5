/*
 * Declares per-event counters that can be read singly, incremented, or read in bulk for a set of
 * event names.
 */
package com.lorrafen.analytics.aggregation.settings

internal interface EventAggregatorSettings {

    fun extractEventsCount(events: Set<String>): Map<String, Int>

    fun getEventCount(eventName: String): Int

    fun incrementEventCount(eventName: String): Int
}
