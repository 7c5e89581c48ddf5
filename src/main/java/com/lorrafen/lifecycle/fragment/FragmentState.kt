/*
 * Defines the ten int codes used as the first element of fragment event pairs; @IntDef lets lint
 * restrict annotated Ints to them, and SOURCE retention keeps the annotation out of runtime.
 */
package com.lorrafen.lifecycle.fragment

import androidx.annotation.IntDef

/**
 * Indicates android fragment lifecycle state. Based on SDK Fragment state model
 */
@IntDef(
    FragmentState.ATTACHED,
    FragmentState.CREATED,
    FragmentState.VIEW_CREATED,
    FragmentState.STARTED,
    FragmentState.RESUMED,
    FragmentState.PAUSED,
    FragmentState.STOPPED,
    FragmentState.VIEW_DESTROYED,
    FragmentState.DESTROYED,
    FragmentState.DETACHED
)
@Retention(AnnotationRetention.SOURCE)
annotation class FragmentState {
    companion object {
        const val ATTACHED = 101
        const val CREATED = 102
        const val VIEW_CREATED = 103
        const val STARTED = 104
        const val RESUMED = 105
        /**
         * Teardown states start at 201, apart from the 101 to 105 setup states.
         */
        const val PAUSED = 201
        const val STOPPED = 202
        const val VIEW_DESTROYED = 203
        const val DESTROYED = 204
        const val DETACHED = 205
    }
}
