/*
 * Gives each call a fresh FragmentLifecycleAdapter registered on the given activity and returns
 * its stream; a side subscription on ActivityTracker unregisters that adapter on the activity's
 * DESTROYED event, which completes the returned stream.
 */
package com.lorrafen.lifecycle.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lorrafen.lifecycle.activity.ActivityState
import com.lorrafen.lifecycle.activity.ActivityTracker
import io.reactivex.Observable

internal class FragmentTrackerImpl(private val activityTracker: ActivityTracker) : FragmentTracker {

    override fun asObservable(activity: FragmentActivity): Observable<Pair<Int, Fragment>> {
        val fragmentLifecycleAdapter = FragmentLifecycleAdapter().apply {
            register(activity)
        }

        activityTracker.asObservable()
            .filter { (state) -> state == ActivityState.DESTROYED }
            .filter { pair -> pair.second === activity }
            .take(1)
            .doOnComplete {
                // stop tracking as fragment container going to die
                fragmentLifecycleAdapter.unregister(activity)
            }
            .subscribe()

        return fragmentLifecycleAdapter.asObservable()
    }
}
