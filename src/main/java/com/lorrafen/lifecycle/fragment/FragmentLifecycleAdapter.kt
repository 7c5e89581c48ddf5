/*
 * Forwards FragmentManager lifecycle callbacks for one activity as (FragmentState, Fragment) pairs
 * on a PublishSubject. Each callback override maps to one FragmentState constant and calls
 * registerEvent, which optionally logs and then emits. register must run first to attach the
 * callbacks; unregister detaches them and completes the stream. Subscribers see only events raised
 * after they subscribe.
 */
package com.lorrafen.lifecycle.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.lorrafen.extensions.isActivityDead
import com.lorrafen.lifecycle.log.LifecycleLog
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.logging.Level

/**
 * Tracks current fragment states and notify subscribers.
 */
internal class FragmentLifecycleAdapter : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * The state constant is the first element of each pair and the fragment the second; the
     * subject keeps no history for late subscribers.
     */
    private val fragmentStateSubject: PublishSubject<Pair<Int, Fragment>> =
        PublishSubject.create()

    override fun onFragmentAttached(fm: FragmentManager, fragment: Fragment, context: Context) {
        registerEvent(fragment, FragmentState.ATTACHED)
    }

    override fun onFragmentCreated(
        fm: FragmentManager,
        fragment: Fragment,
        savedInstanceState: Bundle?
    ) {
        registerEvent(fragment, FragmentState.CREATED)
    }

    override fun onFragmentViewCreated(
        fm: FragmentManager,
        fragment: Fragment,
        v: View,
        savedInstanceState: Bundle?
    ) {
        registerEvent(fragment, FragmentState.VIEW_CREATED)
    }

    override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) {
        registerEvent(fragment, FragmentState.STARTED)
    }

    override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
        registerEvent(fragment, FragmentState.RESUMED)
    }

    override fun onFragmentPaused(fm: FragmentManager, fragment: Fragment) {
        registerEvent(fragment, FragmentState.PAUSED)
    }

    override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) {
        registerEvent(fragment, FragmentState.STOPPED)
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, fragment: Fragment) {
        registerEvent(fragment, FragmentState.VIEW_DESTROYED)
    }

    override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
        registerEvent(fragment, FragmentState.DESTROYED)
    }

    override fun onFragmentDetached(fm: FragmentManager, fragment: Fragment) {
        registerEvent(fragment, FragmentState.DETACHED)
    }

    private fun registerEvent(fragment: Fragment, @FragmentState fragmentState: Int) {
        if (LifecycleLog.isLoggable(Level.INFO)) {
            // Values outside the known set only change the log text to NotImplemented; the event
            // is still emitted below.
            val status = when (fragmentState) {
                FragmentState.ATTACHED -> "Attached"
                FragmentState.CREATED -> "Created"
                FragmentState.VIEW_CREATED -> "ViewCreated"
                FragmentState.STARTED -> "Started"
                FragmentState.RESUMED -> "Resumed"
                FragmentState.PAUSED -> "Paused"
                FragmentState.STOPPED -> "Stopped"
                FragmentState.VIEW_DESTROYED -> "ViewDestroyed"
                FragmentState.DESTROYED -> "Destroyed"
                FragmentState.DETACHED -> "Detached"
                else -> "NotImplemented"
            }
            // Only the simple class name is logged, so two instances of the same fragment class
            // produce identical lines.
            LifecycleLog.i("[Fragment] $status : ${fragment.javaClass.simpleName}")
        }

        fragmentStateSubject.onNext(Pair(fragmentState, fragment))
    }

    fun register(activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        // For an activity already dead or a destroyed fragment manager, no callbacks are
        // registered and the stream completes at once, so subscribers get onComplete with no
        // items.
        if (activity.isActivityDead() || fm.isDestroyed) {
            fragmentStateSubject.onComplete()
        } else {
            // Passing true registers recursively, so fragments in child fragment managers are
            // reported too.
            fm.registerFragmentLifecycleCallbacks(this, true)
        }
    }

    fun unregister(activity: FragmentActivity) {
        // Makes unregister a no-op once the stream has completed, including when register
        // completed it without ever registering callbacks.
        if (fragmentStateSubject.hasComplete()) {
            return
        }
        activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(this)
        // Completing the subject ends every subscriber's stream and makes hasComplete true for any
        // later unregister call.
        fragmentStateSubject.onComplete()
    }

    fun asObservable(): Observable<Pair<Int, Fragment>> {
        return fragmentStateSubject
    }
}
