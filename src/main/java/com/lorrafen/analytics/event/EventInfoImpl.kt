/*
 * Holds EventInfo values; every field except services has a default.
 */
package com.lorrafen.analytics.event

data class EventInfoImpl(
    override val services: Set<String>,
    override val adjustToken: String? = null,
    override val gdprEvent: Boolean = false,
    override val aggregate: Boolean = false
) : EventInfo
