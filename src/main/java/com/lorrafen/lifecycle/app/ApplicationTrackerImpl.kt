/*
 * Derives one foreground/background state for the whole application from ActivityTracker's
 * activity events and republishes it. The constructor subscribes once; each qualifying STARTED or
 * STOPPED event goes through registerEvent, which stores the state before notifyObservers logs it
 * and pushes it to the PublishSubject that asObservable returns.
 */
package com.lorrafen.lifecycle.app

import android.app.Application
import android.content.Context
import com.lorrafen.lifecycle.activity.ActivityState
import com.lorrafen.lifecycle.activity.ActivityTracker
import com.lorrafen.lifecycle.log.LifecycleLog
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.logging.Level

/**
 * Implementation of [ApplicationTracker] which depends on [ActivityTracker]
 */
internal class ApplicationTrackerImpl(context: Context, activityTracker: ActivityTracker) :
    ApplicationTracker {

    override val application: Application = context.applicationContext as Application

    /**
     * Starts as BACKGROUND, so isInForeground is false until the first qualifying STARTED event.
     */
    @get:ApplicationState
    override var applicationState: Int = ApplicationState.BACKGROUND
        private set

    private val applicationStateSubject: PublishSubject<Int> = PublishSubject.create()

    init {
        // Events raised while an activity is recreated for a configuration change are dropped, so
        // a rotation's stop/start pair does not emit BACKGROUND then FOREGROUND.
        activityTracker.asObservable()
            .filter { !activityTracker.isChangingConfiguration }
            .doOnNext { (activityState, _) ->
                when (activityState) {
                    // last started activity is gone: app goes to background
                    ActivityState.STOPPED ->
                        if (activityTracker.startedActivityCount == 0) {
                            registerEvent(ApplicationState.BACKGROUND)
                        }
                    // first started activity brings the app to foreground
                    ActivityState.STARTED ->
                        if (activityTracker.startedActivityCount == 1) {
                            // Example: A starts (count 1, FOREGROUND), B starts (2, nothing), A
                            // stops (1, nothing), B stops (0, BACKGROUND).
                            registerEvent(ApplicationState.FOREGROUND)
                        }
                    else -> {
                        // skip other events
                    }
                }
            }.subscribe()
    }

    override fun isInForeground(): Boolean {
        return applicationState == ApplicationState.FOREGROUND
    }

    private fun registerEvent(@ApplicationState applicationState: Int) {
        // Assigned first because notifyObservers reads the field rather than taking a parameter.
        this.applicationState = applicationState
        notifyObservers()
    }

    @Synchronized
    private fun notifyObservers() {
        if (LifecycleLog.isLoggable(Level.INFO)) {
            val status =
                when (applicationState) {
                    ApplicationState.FOREGROUND -> "foreground"
                    ApplicationState.BACKGROUND -> "background"
                    else -> throw RuntimeException("NotImplemented")
                }

            LifecycleLog.i("[Application] $status")
        }
        applicationStateSubject.onNext(applicationState)
    }

    override fun asObservable(respectToForegroundStatus: Boolean): Observable<Int> {
        return if (respectToForegroundStatus)
            // FOREGROUND is prepended and kept only if the app is foreground right now, so that
            // subscriber gets FOREGROUND first; otherwise it sees only later changes. The skip
            // count is fixed when this method runs, not at subscription.
            applicationStateSubject.startWith(ApplicationState.FOREGROUND)
                .skip(if (isInForeground()) 0 else 1)
        else
            applicationStateSubject
    }
}
