/*
 * Immutable pair of a switch and a campaign list. The providers return no campaign while isEnabled
 * is false, whatever the list holds.
 */
package com.lorrafen.crosspromo.model

/**
 * One placement (main or rewarded) of the cross promo config: its switch and its campaigns, in
 * config order.
 */
data class PlacementConfig(
    val isEnabled: Boolean,
    val campaigns: List<Campaign>
) {
    companion object {
        /**
         * Disabled, with no campaigns.
         */
        fun empty(): PlacementConfig = PlacementConfig(isEnabled = false, campaigns = emptyList())
    }
}
