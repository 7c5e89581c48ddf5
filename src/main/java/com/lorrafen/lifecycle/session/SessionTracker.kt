package com.lorrafen.lifecycle.session

import com.lorrafen.PublicApi

import io.reactivex.Observable

/**
 * API for [Session].
 */
@PublicApi
interface SessionTracker {

    /**
     * Current session.
     */
    val session: Session

    /**
     * Tells if current session is active or not.
     */
    val isSessionActive: Boolean

    /**
     * A duration between an activity's stop and session's stop.
     * E.g. if sessionTimeout is 10 sec and an activity stops, session will be stopped after 10 sec.
     * If activity starts again in 5 sec, session will not be stopped.
     * Default is 10 seconds.
     */
    var sessionTimeout: Long

    /**
     * Keyguard methods are used to check current screen state (locked or unlocked).
     * Set to true to ignore locked state.
     * Default is false.
     */
    var ignoreKeyguard: Boolean

    /**
     * Session state observable.
     * Emits [Session] object every time when a session is started.
     */
    fun asObservable(): Observable<Session>

    /**
     * Session state is active observable.
     * Emits a boolean that tells if current session is active (not stopped) or not.
     */
    fun asSimpleObservable(): Observable<Boolean>
}
