/*
 * Persisted rate state (rated, disabled, counters) and the check whether the dialog may be shown
 * now.
 */
package com.lorrafen.rate.settings

import com.lorrafen.rate.config.RateConfig

internal interface RateSettings {
    var isAppRated: Boolean
    var isRateDisabled: Boolean
    var rateCount: Int
    var rateViewCount: Int

    fun needToShowRateDialog(rateConfig: RateConfig): Boolean
}
