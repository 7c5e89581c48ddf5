/*
 * Turns dialog events into stored state, analytics events and integer states pushed to a subject
 * for subscribers.
 */
package com.lorrafen.rate.ui

import com.lorrafen.rate.RateCallback
import com.lorrafen.rate.analytics.RateEvent
import com.lorrafen.rate.analytics.RateLogger
import com.lorrafen.rate.log.RateLog
import com.lorrafen.rate.settings.RateSettings

import io.reactivex.subjects.PublishSubject

/**
 * A click emits its code (STATE_RATED or STATE_CANCELED), then the dismiss that follows emits
 * STATE_CLOSED.
 */
internal class RateDialogListenerImpl(
    private val settings: RateSettings,
    private val logger: RateLogger,
    private val callbackSubject: PublishSubject<Int>,
    private val version: String
) : RateDialogListener {

    override fun onPositiveClick() {
        // Set before anything else so later needToShowRateDialog calls return false.
        settings.isAppRated = true
        logger.logRateEvent(RateEvent.rate_popup_shown_rate, version)
        // A PublishSubject only reaches current subscribers, so one that subscribes later misses
        // this state.
        callbackSubject.onNext(RateCallback.STATE_RATED)
        RateLog.v("Positive button clicked")
    }

    /**
     * Declining stores nothing, so the dialog stays eligible under the start and interval rules.
     */
    override fun onNegativeClick() {
        logger.logRateEvent(RateEvent.rate_popup_shown_later, version)
        callbackSubject.onNext(RateCallback.STATE_CANCELED)
        RateLog.v("Negative button clicked")
    }

    /**
     * Logs no analytics; each click handler has already recorded the outcome.
     */
    override fun onDismiss() {
        callbackSubject.onNext(RateCallback.STATE_CLOSED)
    }
}
