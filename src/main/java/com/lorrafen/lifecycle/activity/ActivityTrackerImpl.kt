/*
 * Tracks activity lifecycle callbacks to keep started and resumed counts, an on-screen flag and a
 * map of live activities with their last state. Each callback first updates its counters or the
 * map, then calls registerEvent, which logs, stores the state and emits a (state, activity) pair.
 * Lookups scan the map from its highest index down, and the observable helpers merge live events
 * with whatever matches at subscription.
 */
package com.lorrafen.lifecycle.activity

import android.app.Activity
import android.os.Bundle
import com.lorrafen.lifecycle.log.LifecycleLog
import com.lorrafen.lifecycle.utils.LinkedMap
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.logging.Level
import kotlin.Pair

/**
 * [ActivityTracker] implementation
 *
 * State codes: 100 created, 101 started, 102 resumed, 200 paused, 201 stopped, 202 destroyed.
 */
class ActivityTrackerImpl : ActivityLifecycleAdapter(), ActivityTracker {

    /**
     * Never goes below 0, because onActivityStopped clamps it, so an unmatched stop cannot drive
     * it negative.
     */
    override var startedActivityCount = 0
        private set

    override var resumedActivityCount = 0
        private set

    /**
     * Goes true when the started count reaches 1 and false when it drops to 0, but only when no
     * configuration change is pending, so a rotation leaves it unchanged.
     */
    override var isActivityOnScreen: Boolean = false
        private set

    /**
     * Taken from the stopping activity and cleared at the end of the next start. On rotation, the
     * stop sets it true with the count at 0, so the new instance's start skips the flag update and
     * then clears it.
     */
    override var isChangingConfiguration: Boolean = false
        private set

    /**
     * A PublishSubject replays nothing, so subscribers only see events emitted after they
     * subscribe.
     */
    private val activityStateSubject: PublishSubject<Pair<Int, Activity>> = PublishSubject.create()

    /**
     * Keyed by activity.hashCode(), so putting an equal key replaces the earlier entry.
     */
    private val activityRef = LinkedMap<Int, StatefulActivity>()

    override val activityCount: Int get() = activityRef.size

    override val foregroundActivity: Activity? get() = findActivity(activityRef)

    override val resumedActivity: Activity? get() = findActivity(activityRef, ActivityState.RESUMED)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityRef.put(
            activity.hashCode(),
            StatefulActivity(activity)
        )

        registerEvent(activity, ActivityState.CREATED)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivityCount++

        if (startedActivityCount == 1 && !isChangingConfiguration) {
            // From background or just after create
            isActivityOnScreen = true
        }

        registerEvent(activity, ActivityState.STARTED)
        isChangingConfiguration = false
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivityCount++
        registerEvent(activity, ActivityState.RESUMED)
    }

    override fun onActivityPaused(activity: Activity) {
        resumedActivityCount--
        if (resumedActivityCount < 0) {
            resumedActivityCount = 0
        }

        registerEvent(activity, ActivityState.PAUSED)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivityCount--
        if (startedActivityCount < 0) {
            startedActivityCount = 0
        }

        isChangingConfiguration = activity.isChangingConfigurations
        if (startedActivityCount == 0 && !isChangingConfiguration) {
            // Stop entire application
            isActivityOnScreen = false
        }

        registerEvent(activity, ActivityState.STOPPED)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The entry is removed before registerEvent, so DESTROYED is never stored and lookups stop
        // returning this activity. The event is still emitted.
        activityRef.remove(activity.hashCode())

        registerEvent(activity, ActivityState.DESTROYED)
    }

    private fun registerEvent(activity: Activity, state: Int) {
        if (LifecycleLog.isLoggable(Level.INFO)) {
            val stateName = when (state) {
                ActivityState.CREATED -> "Created"
                ActivityState.STARTED -> "Started"
                ActivityState.RESUMED -> "Resumed"
                ActivityState.PAUSED -> "Paused"
                ActivityState.STOPPED -> "Stopped"
                ActivityState.DESTROYED -> "Destroyed"
                else -> throw RuntimeException("NotImplemented")
            }

            LifecycleLog.i("[Activity] $stateName : ${activity::class.java.simpleName}")
        }

        // Activities whose creation was not seen have no entry, so for them only the event is
        // emitted.
        activityRef[activity.hashCode()]?.let {
            it.state = state
        }
        // The state is stored before emitting, so a subscriber that queries the tracker inside
        // onNext already sees the new state.
        activityStateSubject.onNext(state to activity)
    }

    private fun findActivity(
        activities: LinkedMap<Int, StatefulActivity>,
        vararg states: Int
    ): Activity? {
        // Returns the first match from the highest index down. With no states given, any entry
        // with a non-null context matches.
        for (i in activities.size - 1 downTo 0) {
            val value = activities.valueAt(i)

            val clientActivity = value.context
            if (clientActivity != null) {
                //if activity found and allowed states list empty or contains current activity state then return activity
                if (states.isEmpty() || value.state in states) {
                    return clientActivity
                }
            }
        }

        // Not found
        return null
    }

    override fun asObservable(): Observable<Pair<Int, Activity>> = activityStateSubject

    override fun asResumedActivityObservable(): Observable<Activity> {
        // Merges live RESUMED events with the activity resumed at subscription. The last filter
        // drops any activity that resumedActivity does not return at that moment, so if two
        // entries are resumed, only the higher-indexed one passes.
        return asObservable().filter { it.first == ActivityState.RESUMED }
            .map { it.second }
            .mergeWith(
                Maybe.create<Activity> { emitter ->
                    resumedActivity?.let { emitter.onSuccess(it) }
                    // Ends the Maybe when nothing matched. After onSuccess, this call has no
                    // effect.
                    emitter.onComplete()
                }
            )
            .filter { clientActivity -> resumedActivity == clientActivity }
    }

    override fun asActivityInStateObservable(vararg states: Int): Observable<Activity> {
        // Uses the same merge as above, but without the final filter, so every matching event
        // passes.
        return asObservable().filter { event -> event.first in states }
            .map { it.second }
            .mergeWith(
                Maybe.create<Activity> { emitter ->
                    getActivityInState(*states)?.let { emitter.onSuccess(it) }
                    emitter.onComplete()
                }
            )
    }

    override fun getActivityInState(vararg state: Int): Activity? = findActivity(activityRef, *state)

}
