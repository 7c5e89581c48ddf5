package com.lorrafen.analytics.aggregation

/**
 * Prefix for aggregator and timer log lines.
 */
const val TAG = "[Aggregator]"
