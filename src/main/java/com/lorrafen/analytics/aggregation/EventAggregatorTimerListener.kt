/*
 * Callback the aggregation timer calls on every tick to flush counts.
 */
package com.lorrafen.analytics.aggregation

interface EventAggregatorTimerListener {
    fun flushEvents()
}
