package com.lorrafen.config.analytics

/**
 * Time to load config.
 */
internal enum class ConfigEventParam {
    /**
     * Time to load config.
     */
    time_05s
}
