/*
 * Enumerates analytics event names; ad_count's name() is exactly "ad_count".
 */
package com.lorrafen.analytics

/**
 * Аналитические события.
 */
internal enum class AnalyticsEvent {
    ad_count
}
