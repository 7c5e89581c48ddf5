package com.lorrafen.rate.settings

import android.content.Context

import androidx.core.content.edit

import com.lorrafen.extensions.prefs
import com.lorrafen.rate.config.RateConfig
import com.lorrafen.rate.log.RateLog

private const val SETTINGS_NAME = "com.lorrafen.ads.SETTINGS"

private const val KEY_IS_RATED = "is_rated"
private const val KEY_IS_DISABLED = "rate_is_disabled"
private const val KEY_RATE_COUNT = "rate_count"
private const val KEY_RATE_VIEW_COUNT = "rate_view_count"
private const val KEY_LAST_DIALOG_IMPRESSION = "last_dialog_impression"

internal class RateSettingsImpl(context: Context) : RateSettings {

    /**
     * All counters and flags share this one preferences file.
     */
    private val prefs = context.prefs(SETTINGS_NAME)

    override var isAppRated: Boolean
        get() {
            return prefs.getBoolean(KEY_IS_RATED, false)
        }
        set(value) {
            prefs.edit {
                putBoolean(KEY_IS_RATED, value)
            }
        }

    override var isRateDisabled: Boolean
        get() {
            return prefs.getBoolean(KEY_IS_DISABLED, false)
        }
        set(value) {
            prefs.edit {
                putBoolean(KEY_IS_DISABLED, value)
            }
        }

    override var rateCount: Int
        get() {
            return prefs.getInt(KEY_RATE_COUNT, 0)
        }
        set(value) {
            prefs.edit {
                putInt(KEY_RATE_COUNT, value)
            }
        }

    /**
     * Setting the view count also stores the current rateCount as the last impression, in the same
     * edit. Callers that change rateCount must do it before this setter to record the right value.
     */
    override var rateViewCount: Int
        get() {
            return prefs.getInt(KEY_RATE_VIEW_COUNT, 0)
        }
        set(value) {
            prefs.edit {
                putInt(KEY_RATE_VIEW_COUNT, value)
                putInt(KEY_LAST_DIALOG_IMPRESSION, rateCount)
            }
        }

    /**
     * -1 means no dialog has been recorded yet.
     */
    private val lastDialogImpression: Int
        get() = prefs.getInt(KEY_LAST_DIALOG_IMPRESSION, -1)

    /**
     * Example with start=1 and interval=10 and no impression yet: counts 1, 11 and 21 pass, and 5
     * fails. After an impression at 11, count 15 fails and 21 passes.
     */
    override fun needToShowRateDialog(rateConfig: RateConfig): Boolean {
        val start = rateConfig.start
        val interval = rateConfig.interval

        // Parameter "start" and "interval" must be more than zero
        if (interval <= 0 || start <= 0) {
            RateLog.v("Rate dialog cannot be shown: invalid config: $rateConfig")
            return false
        }

        // Check if user already rated app
        if (isAppRated) {
            RateLog.v("Rate dialog cannot be shown: already rated")
            return false
        }

        // Check if user exceeded limit of dialog views
        if (rateViewCount >= rateConfig.limit) {
            RateLog.v("Rate dialog cannot be shown: limit reached")
            isRateDisabled = true
            return false
        }

        val currentRateCount = rateCount
        // With no impression recorded, start is the base, so the first show happens when the count
        // equals start.
        val lastDialogImpressionId =
            lastDialogImpression.takeUnless { it == -1 } ?: start

        // For fewer than "interval" counts since the last impression (or start)
        if (currentRateCount.minus(lastDialogImpressionId) < interval) {
            // then modulo function must reach equality
            if (currentRateCount.rem(interval) == lastDialogImpressionId.rem(interval)) {
                // and current rate count must be more or equals than the last impression (or start)
                return currentRateCount >= lastDialogImpressionId
            }
            // it’s false if modulo not equals
            return false
        }

        // At least "interval" counts have passed since the last impression (or start)
        return true
    }
}
