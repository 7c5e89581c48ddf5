/*
 * Pairs an activity with a state code from ActivityState, starting at CREATED. The weak reference
 * keeps this holder from keeping the activity alive.
 */
package com.lorrafen.lifecycle.activity

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Activity with its last state code; the activity is held weakly, so [context] is null once it
 * has been collected.
 */
class StatefulActivity(activity: Activity) {

    private val activityRef = WeakReference(activity)

    val context: Activity?
        get() = activityRef.get()

    @ActivityState
    var state: Int = ActivityState.CREATED
}
