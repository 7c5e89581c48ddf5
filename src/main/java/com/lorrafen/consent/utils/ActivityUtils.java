/*
 * Gives a Single that emits the currently resumed activity: at once from the tracker if one is
 * resumed, or else from the first RESUMED event on the lifecycle observable.
 */
package com.lorrafen.consent.utils;

import android.app.Activity;

import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.activity.ActivityState;

import io.reactivex.Single;

import kotlin.Pair;

public class ActivityUtils {

    public static Single<Activity> asActivityResumedSingle() {
        final Activity resumedActivity = Lifecycle.asActivityTracker().getResumedActivity();

        // With no resumed activity, the Single waits for the next RESUMED event; if the stream
        // completes first, singleOrError ends it with an error.
        if (resumedActivity != null) {
            return Single.just(resumedActivity);
        }

        // 102 is the lifecycle event code for "activity resumed"
        return Lifecycle.asActivityObservable()
                .filter(it -> it.getFirst() == ActivityState.RESUMED)
                .take(1)
                .singleOrError()
                .map(Pair::getSecond);
    }
}
