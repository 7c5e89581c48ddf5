/*
 * Holds whether server events are on; empty() gives a disabled config.
 */
package com.lorrafen.analytics.serverevents.config

data class ServerEventsConfig(
    val isEnabled: Boolean
) {
    companion object {
        fun empty(): ServerEventsConfig = ServerEventsConfig(isEnabled = false)
    }
}
