/*
 * Six Int states that @ActivityState restricts tracker parameters to at lint time; SOURCE
 * retention keeps the annotation out of compiled code.
 */
package com.lorrafen.lifecycle.activity

import androidx.annotation.IntDef

/**
 * Activity states annotation.
 *
 * @see ActivityTracker
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(ActivityState.CREATED, ActivityState.STARTED, ActivityState.RESUMED, ActivityState.PAUSED, ActivityState.STOPPED, ActivityState.DESTROYED)
annotation class ActivityState {
    companion object {
        const val CREATED = 100
        const val STARTED = 101
        const val RESUMED = 102
        const val PAUSED = 200
        const val STOPPED = 201
        const val DESTROYED = 202
    }
}
