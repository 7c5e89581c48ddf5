/*
 * Holds one session's two sequence numbers and its mutable state. Each assignment to state logs
 * the new value and pushes it into a BehaviorSubject, so asObservable subscribers get the current
 * state at once and then every later change. The constructor logs the starting state without
 * emitting a change.
 */
package com.lorrafen.lifecycle.session

import com.lorrafen.lifecycle.log.LifecycleLog

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.util.logging.Level

/**
 * Session object implementation.
 */
internal class SessionImpl(
    id: Pair<Int, Int>,
    state: Int
) : Session {

    override fun toString(): String {
        return "SessionImpl(id=$id, versionId=$versionId, state=$state, stateSubject=$stateSubject)"
    }

    override val id: Int = id.first

    override val versionId: Int = id.second

    /**
     * The property initializer writes the backing field directly, so the custom setter runs only
     * on later assignments, never during construction.
     */
    override var state: Int = state
        set(newState) {
            field = newState
            printInfo()
            // Logging runs before emitting, so the log line comes before any subscriber reaction.
            stateSubject.onNext(newState)
        }

    override val isActive: Boolean
        get() = (state != SessionState.STOPPED)

    /**
     * Built from the constructor parameter, so a new subscriber first receives the latest state,
     * then each change.
     */
    private val stateSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(state)

    private fun printInfo() {
        // The level is checked first, so the message string is only built when INFO would be
        // printed.
        if (LifecycleLog.isLoggable(Level.INFO)) {
            val action = when (state) {
                SessionState.STARTED -> "Started "
                SessionState.MAY_STOP -> "May_stop"
                SessionState.MERGED -> "Merged  "
                SessionState.STOPPED -> "Stopped "
                else -> "NotImplemented" //it should not happen
            }
            LifecycleLog.i("[Session] $action: id=$id, vid=$versionId")
        }
    }

    init {
        printInfo()
    }

    override fun asObservable(): Observable<Int> {
        return stateSubject
    }
}
