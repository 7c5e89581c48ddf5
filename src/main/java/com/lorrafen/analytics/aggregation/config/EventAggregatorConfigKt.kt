@file:JvmName("EventAggregatorConfigKt")

package com.lorrafen.analytics.aggregation.config

const val DEFAULT_FLUSH_INTERVAL_SECONDS = 3 * 60

/**
 * Lower bound for the configured interval; smaller values are raised to it.
 */
const val FLUSH_INTERVAL_MIN_SECONDS = 10
