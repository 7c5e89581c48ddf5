package com.lorrafen.lifecycle.session

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Defines all possible states for [Session].
 * @see Session.state
 */
@Retention(AnnotationRetention.SOURCE)
internal annotation class SessionState {
    /**
     * These are plain Int constants checked only at source level. SessionImpl.printInfo and
     * SessionTrackerImpl.setState both branch on them, so a new state needs handling in both.
     */
    companion object {
        /** [Session] is in active state */
        const val STARTED: Int = 101

        /**
         * [Session] is preparing to be finished.
         * Internal state.
         */
        const val MAY_STOP: Int = 102

        /**
         * Previous session was finished too soon and was merged with current.
         * Internal state.
         */
        const val MERGED: Int = 103

        /** [Session] is finished */
        const val STOPPED: Int = 104
    }
}
