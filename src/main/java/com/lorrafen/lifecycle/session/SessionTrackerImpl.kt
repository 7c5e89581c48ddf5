/*
 * Drives the app session state machine from activity lifecycle events and screen-off /
 * user-present broadcasts, with setState as the only place where transitions happen. A delayed
 * Handler message ends a session after sessionTimeout in MAY_STOP. A second message drops the
 * screen broadcast subscription some time after the last activity is destroyed. When a stopped
 * session is started again, a new SessionImpl with incremented counters replaces the old one and
 * is emitted on sessionSubject. asSimpleObservable flattens these sessions into an active/inactive
 * flag.
 */
package com.lorrafen.lifecycle.session

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.PowerManager

import com.lorrafen.extensions.keyguardManager
import com.lorrafen.extensions.powerManager
import com.lorrafen.lifecycle.activity.ActivityState
import com.lorrafen.lifecycle.activity.ActivityTracker
import com.lorrafen.lifecycle.log.LifecycleLog
import com.lorrafen.lifecycle.utils.RxBroadcastReceiver

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * The two message codes are the what values that handleMessage switches on.
 */
internal const val MSG_FINISH_SESSION: Int = 100500

internal const val MSG_DISPOSE_SCREEN_OBSERVABLE: Int = 100501

internal const val FINISH_SESSION_TIMEOUT: Long = 10_000L

/**
 * This is added on top of sessionTimeout. With the defaults, the screen subscription is dropped
 * 13_000 ms after the last activity is destroyed, after any pending finish message would already
 * have fired.
 */
internal const val DISPOSE_SCREEN_OBSERVABLE_TIMEOUT: Long = 3_000L

/**
 * Handles and controls app session, provides observables to handle session states.
 */
internal class SessionTrackerImpl(
    context: Context,
    activityTracker: ActivityTracker
) : Handler.Callback,
    SessionTracker {

    private val appContext: Application = context.applicationContext as Application
    /**
     * Handler(Callback) binds to the constructing thread's Looper, so this object must be created
     * on a thread that has one. Its messages arrive in handleMessage.
     */
    private val handler: Handler = Handler(this)
    private val settings: SessionSettings = SessionSettings(context)
    private val keyguardManager: KeyguardManager? = context.keyguardManager
    private val powerManager: PowerManager? = context.powerManager

    override var sessionTimeout: Long = FINISH_SESSION_TIMEOUT
    override var ignoreKeyguard: Boolean = false
    /**
     * Built in STOPPED from the stored counts, so no number is used until the first start. For
     * example, stored (5, 2) gives a stopped session with id 5, and the first start creates (6,
     * 3).
     */
    override var session: SessionImpl = SessionImpl(settings.getSessionCount(), SessionState.STOPPED)
    override val isSessionActive: Boolean
        get() = session.isActive
    /**
     * This must be declared after session, because its default value reads that property.
     */
    private val sessionSubject = BehaviorSubject.createDefault<Session>(session)
    private val screenStateObservable: Observable<Intent>
    private var screenStateDisposable: Disposable? = null

    init {
        val appFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }

        // Broadcasts are ignored while no activity is started.
        screenStateObservable =
            RxBroadcastReceiver.create(context, appFilter)
                .filter { activityTracker.startedActivityCount > 0 }
                .doOnNext {
                    when (it.action) {
                        Intent.ACTION_SCREEN_OFF -> {
                            // A screen-off only moves toward stopping when the screen is really
                            // non-interactive or locked.
                            if (!isScreenInteractive()) {
                                LifecycleLog.v("[Screen] received ACTION_SCREEN_OFF")
                                setState(SessionState.MAY_STOP)
                            }
                        }
                        Intent.ACTION_USER_PRESENT -> {
                            // Unlocking only restarts the session when an activity is resumed.
                            if (activityTracker.resumedActivityCount > 0) {
                                LifecycleLog.v("[Screen] received ACTION_USER_PRESENT")
                                setState(SessionState.STARTED)
                            }
                        }
                    }
                }
        // The disposable is kept so the DESTROYED branch can drop this subscription and the
        // CREATED branch can resubscribe.
        screenStateDisposable = screenStateObservable.subscribe()

        activityTracker.asObservable()
            .doOnNext {
                when (it.first) {
                //An activity start starts the session
                    ActivityState.STARTED -> setState(SessionState.STARTED)
                //First activity present: keep listening to screen state
                    ActivityState.CREATED -> {
                        // The first activity created cancels a pending disposal and resubscribes
                        // if the subscription was already disposed.
                        if (activityTracker.activityCount == 1) {
                            cancelAction(MSG_DISPOSE_SCREEN_OBSERVABLE)
                            if (screenStateDisposable == null) {
                                screenStateDisposable = screenStateObservable.subscribe()
                            }
                        }
                    }
                //No started activities left
                    ActivityState.STOPPED -> {
                        // Configuration-change stops, such as rotation, do not start the finish
                        // timeout.
                        if (activityTracker.startedActivityCount == 0 &&
                            !activityTracker.isChangingConfiguration
                        ) {
                            setState(SessionState.MAY_STOP)
                        }
                    }
                //No activities left: stop listening to screen state later
                    ActivityState.DESTROYED -> {
                        if (activityTracker.activityCount == 0) {
                            scheduleAction(
                                MSG_DISPOSE_SCREEN_OBSERVABLE,
                                sessionTimeout + DISPOSE_SCREEN_OBSERVABLE_TIMEOUT
                            )
                        }
                    }
                }
            }
            .subscribe()
    }

    /**
     * checks: interactive, locked, interactive && !locked
     */
    private fun isScreenInteractive(): Boolean {
        // The local copy allows a smart cast of the nullable property inside when.
        val powerManager = powerManager
        // A missing PowerManager counts as interactive. API 20 and above use isInteractive, older
        // versions use isScreenOn.
        val interactive = when {
            powerManager == null -> {
                true
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH -> {
                powerManager.isInteractive
            }
            else -> {
                powerManager.isScreenOn
            }
        }
        LifecycleLog.v("[Screen] interactive: $interactive")

        // A locked keyguard makes the screen count as non-interactive unless ignoreKeyguard is
        // set.
        var isLocked = false
        keyguardManager?.let {
            if (!ignoreKeyguard) {
                isLocked = it.inKeyguardRestrictedInputMode()
                LifecycleLog.v("[Screen] locked: $isLocked")
            }
        }

        return interactive && !isLocked
    }

    /**
     * Synchronized on this instance. The recursive calls below re-enter the same lock.
     */
    @Synchronized
    private fun setState(@SessionState state: Int) {
        if (state == session.state) {
            //Same state, skip
            return
        }
        // For example, an activity starting behind the lock screen neither starts a new session
        // nor merges the current one.
        if (state == SessionState.STARTED && !isScreenInteractive()) {
            //Prevent state from changing in case of screen is off or keyguard is active
            return
        }

        when (session.state) {
            SessionState.STARTED -> {
                when (state) {
                    SessionState.MAY_STOP -> {
                        session.state = SessionState.MAY_STOP
                    }
                    SessionState.STOPPED -> {
                        // Stopping from STARTED goes through MAY_STOP first, so observers see both
                        // states. The recursion schedules MSG_FINISH_SESSION, which the STOPPED
                        // handling below cancels again.
                        setState(SessionState.MAY_STOP)
                        session.state = SessionState.STOPPED
                    }
                }
            }
            SessionState.MAY_STOP -> {
                when (state) {
                    SessionState.STARTED -> {
                        // A restart within the timeout keeps the same session, marking it MERGED
                        // instead of creating a new one.
                        session.state = SessionState.MERGED
                    }
                    SessionState.STOPPED -> {
                        session.state = SessionState.STOPPED
                    }
                }
            }
            SessionState.MERGED -> {
                when (state) {
                    // This returns before the handling block, so nothing is scheduled or
                    // cancelled.
                    SessionState.STARTED -> {
                        //Do not change state
                        return
                    }
                    SessionState.MAY_STOP -> {
                        session.state = SessionState.MAY_STOP
                    }
                    SessionState.STOPPED -> {
                        setState(SessionState.MAY_STOP)
                        session.state = SessionState.STOPPED
                    }
                }
            }
            // Only STARTED creates a new session, in STARTED, and increments both counters; a
            // MAY_STOP request leaves the stopped session as it is.
            SessionState.STOPPED -> {
                if (state != SessionState.STARTED) {
                    return
                }
                session = SessionImpl(settings.incrementSessionCount(), SessionState.STARTED)
                // asObservable subscribers receive the new session object here.
                sessionSubject.onNext(session) //Stopped -> Started
            }
        }

        //Handle new state
        when (session.state) {
            // STARTED is only reached from STOPPED, so the service starts once per new session.
            SessionState.STARTED -> {
                SessionService.startService(appContext)
            }
            SessionState.MERGED -> {
                cancelAction(MSG_FINISH_SESSION)
            }
            SessionState.MAY_STOP -> {
                // Any earlier pending finish is replaced, so the timeout counts from the latest
                // MAY_STOP.
                scheduleAction(MSG_FINISH_SESSION, sessionTimeout)
            }
            SessionState.STOPPED -> {
                cancelAction(MSG_FINISH_SESSION)
                SessionService.stopService(appContext)
            }
        }
    }

    /**
     * Removing first keeps at most one pending message per code, and rescheduling restarts the
     * delay.
     */
    private fun scheduleAction(msg: Int, delay: Long) {
        handler.removeMessages(msg)
        handler.sendEmptyMessageDelayed(msg, delay)
    }

    private fun cancelAction(msg: Int) {
        handler.removeMessages(msg)
    }

    internal fun forceStopSession() {
        LifecycleLog.i("[Session] Force stop")
        // setState cancels this too on the way to STOPPED. If the session is already stopped,
        // setState returns at once and only this cancel takes effect.
        cancelAction(MSG_FINISH_SESSION)
        setState(SessionState.STOPPED)
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // The timeout has passed without a restart, so the session ends.
            MSG_FINISH_SESSION -> setState(SessionState.STOPPED)
            MSG_DISPOSE_SCREEN_OBSERVABLE -> {
                // Clearing the field lets the next first-activity CREATED resubscribe.
                screenStateDisposable?.dispose()
                screenStateDisposable = null
            }
        }
        return false
    }

    override fun asObservable(): Observable<Session> {
        return sessionSubject
    }

    /**
     * Each session's state stream is flattened and mapped to "not stopped", and duplicates are
     * dropped. For example, an initial stopped session, then STARTED, MAY_STOP, MERGED, STOPPED,
     * and a new STARTED emits false, true, false, true.
     */
    override fun asSimpleObservable(): Observable<Boolean> {
        return sessionSubject
            .flatMap { it.asObservable() }
            .map { it != SessionState.STOPPED }
            .distinctUntilChanged()
    }
}
