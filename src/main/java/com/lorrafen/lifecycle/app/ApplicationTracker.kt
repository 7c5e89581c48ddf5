package com.lorrafen.lifecycle.app

import android.app.Application
import com.lorrafen.PublicApi
import io.reactivex.Observable

/**
 * Exposes the app-wide state derived from activity start and stop events, as ApplicationState
 * constants in plain Ints.
 */
@PublicApi
interface ApplicationTracker {

    /**
     * Current state of the application.
     */
    @ApplicationState
    val applicationState: Int

    /**
     * Current running application.
     */
    val application: Application

    /**
     * ApplicationState will be emitted on ApplicationState changes.
     *
     * @param [respectToForegroundStatus] if **true** will emit current foreground state to
     * subscriber, otherwise only ApplicationState changes. Useful for adjusting already start state
     */
    fun asObservable(respectToForegroundStatus: Boolean = false): Observable<Int>

    /**
     * Checks is application in foreground.
     */
    fun isInForeground(): Boolean
}
