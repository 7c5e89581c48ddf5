/*
 * Keeps one shared Lifecycle built from a Context and exposes four trackers over it. The Context
 * first goes into the activity tracker, which registers itself at construction. The fragment,
 * application and session trackers each receive that same activity tracker instead of listening on
 * their own. The static companion accessors reach every tracker through getInstance(), so Java and
 * Kotlin callers share that one instance.
 */
package com.lorrafen.lifecycle

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.lorrafen.PublicApi
import com.lorrafen.lifecycle.activity.ActivityTracker
import com.lorrafen.lifecycle.activity.ActivityTrackerImpl
import com.lorrafen.lifecycle.app.ApplicationTracker
import com.lorrafen.lifecycle.app.ApplicationTrackerImpl
import com.lorrafen.lifecycle.fragment.FragmentTracker
import com.lorrafen.lifecycle.fragment.FragmentTrackerImpl
import com.lorrafen.lifecycle.session.Session
import com.lorrafen.lifecycle.session.SessionTracker
import com.lorrafen.lifecycle.session.SessionTrackerImpl
import com.lorrafen.utils.ModuleHolder

import io.reactivex.Observable

/**
 * Class that allows to listen to application lifecycle events.
 *
 * Use [activityTracker] to listen Activity States (created/started/paused/etc.).
 * Use [fragmentTracker] to listen Fragment States (created/started/paused/etc.).
 * Use [applicationTracker] to listen when app transits to foreground / background.
 * Use [sessionTracker] to listen when user starts / ends application session.
 *
 * @see ApplicationTracker
 * @see ActivityTracker
 * @see SessionTracker
 */
@PublicApi
class Lifecycle private constructor(context: Context) {

    /**
     * The companion is the holder; it is handed the private constructor as the factory that turns
     * the init argument into a Lifecycle.
     */
    companion object : ModuleHolder<Lifecycle, Context>(::Lifecycle) {

        @JvmStatic
        override fun getInstance(): Lifecycle = super.getInstance()

        @JvmStatic
        override fun init(arg: Context): Lifecycle = super.init(arg)

        /**
         * Each accessor below fetches the shared instance on every call rather than caching a
         * tracker.
         */
        @JvmStatic
        fun asSessionTracker(): SessionTracker = getInstance().sessionTracker

        @JvmStatic
        fun asSessionObservable(): Observable<Session> = getInstance().sessionTracker.asObservable()

        @JvmStatic
        fun asApplicationTracker(): ApplicationTracker = getInstance().applicationTracker

        @JvmStatic
        fun asApplicationObservable(): Observable<Int> = getInstance().applicationTracker.asObservable()

        @JvmStatic
        fun asActivityTracker(): ActivityTracker = getInstance().activityTracker

        @JvmStatic
        fun asActivityObservable(): Observable<Pair<Int, Activity>> = getInstance().activityTracker.asObservable()

        @JvmStatic
        fun asFragmentTracker(): FragmentTracker = getInstance().fragmentTracker

        @JvmStatic
        fun asFragmentObservable(activity: FragmentActivity): Observable<Pair<Int, Fragment>> = getInstance().fragmentTracker.asObservable(activity)
    }

    /**
     * Property initializers run in declaration order, so this tracker exists and is registered
     * before the three lines below pass it on; moving it lower would hand them null.
     */
    val activityTracker: ActivityTracker = ActivityTrackerImpl().apply { register(context) }
    val fragmentTracker: FragmentTracker = FragmentTrackerImpl(activityTracker)
    val applicationTracker: ApplicationTracker = ApplicationTrackerImpl(context, activityTracker)
    val sessionTracker: SessionTracker = SessionTrackerImpl(context, activityTracker)

}
