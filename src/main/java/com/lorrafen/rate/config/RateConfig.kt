/*
 * Scheduling and on/off values for the rate dialog, on top of its texts.
 */
package com.lorrafen.rate.config

internal interface RateConfig : RateDataConfig {
    val interval: Int
    val limit: Int
    val start: Int
    val version: Int
    val isEnabled: Boolean
}
