/*
 * Gives campaign providers a shared context and settings, and stores the latest placement config
 * for them.
 */
package com.lorrafen.crosspromo.provider

import android.content.Context

import com.lorrafen.crosspromo.model.PlacementConfig
import com.lorrafen.crosspromo.settings.CrossPromoSettings

internal abstract class BaseCampaignProvider(
        protected val context: Context,
        protected val settings: CrossPromoSettings
) : CampaignProvider {

    /**
     * Starts as PlacementConfig.empty(), so subclasses have a config before updateConfig runs.
     * Each call then replaces it whole.
     */
    protected var config: PlacementConfig = PlacementConfig.empty()

    override fun updateConfig(config: PlacementConfig) {
        this.config = config
    }
}
