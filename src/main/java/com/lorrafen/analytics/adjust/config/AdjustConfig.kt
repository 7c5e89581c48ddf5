/*
 * Holds the set of event tokens the Adjust adapter skips.
 */
package com.lorrafen.analytics.adjust.config

data class AdjustConfig(
    val adjustExceptions: Set<String>
) {

    companion object {
        fun empty(): AdjustConfig =
            AdjustConfig(emptySet())
    }
}
