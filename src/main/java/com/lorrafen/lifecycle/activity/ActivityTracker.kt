package com.lorrafen.lifecycle.activity

import android.app.Activity

import com.lorrafen.PublicApi

import io.reactivex.Observable

/**
 * Tracker which allows to listen to all activities in app and receive activity state changes.
 */
@PublicApi
interface ActivityTracker {

    /**
     * @return The first of currently resumed activities or the first activity that has not been stopped yet.
     */
    val foregroundActivity: Activity?
    /**
     * @return Current active, but not necessarily visible, [Activity] instance or null.
     */
    val resumedActivity: Activity?
    /**
     * @return Observable which emits resumed activities.
     */
    fun asResumedActivityObservable(): Observable<Activity>
    /**
     * @return Observable which emits activity state changes
     */
    fun asObservable(): Observable<Pair<Int, Activity>>

    /**
     * @return true if some activity is currently on screen and visible
     */
    val isActivityOnScreen: Boolean
    /**
     * @return number of activities related to the application
     */
    val activityCount: Int
    /**
     * @return number of activities which are started at current moment
     */
    val startedActivityCount: Int
    /**
     * @return number of resumed activities
     */
    val resumedActivityCount: Int
    /**
     * Gets activity in a given state
     */
    fun getActivityInState(@ActivityState vararg state: Int): Activity?
    /**
     * Gets observable which emits activities in the given states.
     * [@see ActivityState]
     */
    fun asActivityInStateObservable(@ActivityState vararg state: Int): Observable<Activity>
    /**
     * @return if there is a configuration change at the moment due to an activity configuration change.
     */
    val isChangingConfiguration: Boolean

}
