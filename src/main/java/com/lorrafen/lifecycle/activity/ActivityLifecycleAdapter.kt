/*
 * Implements every Application.ActivityLifecycleCallbacks method by forwarding the activity to
 * onAnyEvent, so subclasses override only the callbacks they need.
 */
package com.lorrafen.lifecycle.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Wrapper for Application.ActivityLifecycleCallbacks.
 * Allows to override only required methods.
 */
open class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {
    /**
     * The saved-state Bundle is not forwarded; onAnyEvent receives only the activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        onAnyEvent(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        onAnyEvent(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        onAnyEvent(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        onAnyEvent(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        onAnyEvent(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        onAnyEvent(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        onAnyEvent(activity)
    }

    /**
     * Casts applicationContext to Application, so a context whose application context is not an
     * Application throws ClassCastException.
     */
    fun register(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    /**
     * Removes only this same instance that register added.
     */
    fun unregister(context: Context) {
        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
    }

    fun onAnyEvent(activity: Activity) {}
}
