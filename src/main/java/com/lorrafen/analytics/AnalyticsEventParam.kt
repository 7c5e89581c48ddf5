/*
 * Enumerates analytics parameter names; connection's name() is exactly "connection".
 */
package com.lorrafen.analytics

/**
 * Аналитические параметры.
 */
internal enum class AnalyticsEventParam {
    connection
}
