package com.lorrafen.config.analytics

/**
 * Constant names become event names verbatim through toString(), so renaming one changes the
 * reported event.
 */
internal enum class ConfigEvent {
    /**
     * Config was successfully loaded
     */
    ad_config_loaded,

    /**
     * CrossPromo config was successfully loaded
     */
    ad_crosspromo_config_loaded,

    /**
     * Firebase config was successfully loaded
     */
    ad_firebase_config_loaded
}
