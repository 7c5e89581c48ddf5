package com.lorrafen.lifecycle.app

import androidx.annotation.IntDef

/**
 * Represents application state based on activities state passed through onStart/onStop
 */
@IntDef(
    ApplicationState.BACKGROUND,
    ApplicationState.FOREGROUND
)
/**
 * Source retention means the values reach runtime as plain Ints, so only lint checks them against
 * this set.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ApplicationState {
    companion object {
        /**
         * Application is in foreground
         * It is the emitted state on app launch
         */
        const val FOREGROUND = 101

        /**
         * Application is in background
         */
        const val BACKGROUND = 100
    }
}
