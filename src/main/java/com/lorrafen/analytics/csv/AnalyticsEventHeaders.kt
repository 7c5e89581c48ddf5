/*
 * Column order of the events CSV; each constant names one column by position.
 */
package com.lorrafen.analytics.csv

enum class AnalyticsEventHeaders {
    EVENT_NAME,
    GDPR,
    ADJUST_TOKEN,
    ADJUST,
    FACEBOOK,
    FIREBASE,
    AGGREGATE
}
