package com.lorrafen.rate

import com.lorrafen.PublicApi

import io.reactivex.Observable

/**
 * Public interface for rate dialog.
 */
@PublicApi
interface RateApi {

    /**
     * Create and show rate dialog immediately if conditions met.
     *
     * @return true if rate dialog will be shown, false otherwise
     */
    fun showDialog(): Boolean

    /**
     * Create and show rate dialog after specified delay if conditions met.
     *
     * @param delay Delay to show the dialog in millis
     *
     * @return true if rate dialog will be shown, false otherwise
     */
    @Deprecated(message = "will be removed in next release")
    fun showDialog(delay: Long): Boolean

    /**
     * Observable will be triggered when rate dialog action is performed.
     * Possible callbacks are [RateCallback.STATE_SHOWN], [RateCallback.STATE_CANCELED],
     * [RateCallback.STATE_RATED].
     */
    fun asObservable(): Observable<Int>
}
