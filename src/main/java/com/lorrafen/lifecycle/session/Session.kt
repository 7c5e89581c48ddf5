package com.lorrafen.lifecycle.session

import com.lorrafen.PublicApi

import io.reactivex.Observable

/**
 * Represents an application session object.
 */
@PublicApi
interface Session {
    /**
     * Sequential number of the session across all app versions.
     */
    val id: Int

    /**
     * Sequential number of the session within the current app version.
     */
    val versionId: Int

    /**
     * Current session state. See [SessionState].
     */
    val state: Int

    /**
     * Is current session active (not stopped) or not.
     */
    val isActive: Boolean

    /**
     * Session state changes observable.
     * Emits state every time is change.
     */
    fun asObservable(): Observable<Int>
}
