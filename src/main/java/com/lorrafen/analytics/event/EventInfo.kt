package com.lorrafen.analytics.event

import com.lorrafen.extensions.isNotNullOrEmpty

/**
 * Extra info about [Event].
 */
interface EventInfo {

    /**
     * Adjust token. Can be null.
     */
    val adjustToken: String?

    /**
     * Is GDPR event.
     */
    val gdprEvent: Boolean

    /**
     * Set of service name where event should be directed.
     */
    val services: Set<String>

    /**
     * Should this event be aggregated.
     */
    val aggregate: Boolean

    /**
     * Derived from adjustToken on every read, so implementations don't store it.
     */
    val hasAdjustToken: Boolean
        get() = adjustToken.isNotNullOrEmpty()
}
