/*
 * Ties delivery of rewarded-ad results to the time an activity is visible. Lifecycle events are
 * filtered to one activity instance. On each start it subscribes to the tracker's stream for the
 * given id and forwards every result to the Callback. On stop it drops that subscription, and it
 * stops observing the lifecycle after destroy.
 */
package com.lorrafen.ads.rewarded.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.lorrafen.PublicApi;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.activity.ActivityState;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

@PublicApi
public final class RewardedActionExecutor {

    public interface Callback {
        /**
         * The finished flag is true when the ad reported completion before it closed, and extra is
         * the bundle that was passed to showRewarded for this id.
         */
        void onAction(boolean finished, Bundle extra);
    }

    @PublicApi
    public static void observe(final Activity activity, final RewardedActionTracker tracker,
                               final String id, final Callback callback) {
        final CompositeDisposable disposable = new CompositeDisposable();
        // The activity is matched by reference, so events for any other instance of the same
        // activity class are ignored.
        Lifecycle.asActivityObservable()
                .filter(pair -> pair.getSecond() == activity)
                .map(pair -> pair.getFirst())
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull final Integer stage) {
                        // stage codes emitted by Lifecycle
                        if (stage == ActivityState.STARTED) {
                            // The tracker backs each id with a single-subscriber subject, so this
                            // subscription relies on STOPPED clearing the previous one before the
                            // next STARTED arrives.
                            disposable.add(tracker.asObservable(id)
                                    .doOnNext(new Consumer<Pair<Boolean, Bundle>>() {
                                        @Override
                                        public void accept(@NonNull final Pair<Boolean, Bundle> pair) {
                                            callback.onAction(pair.first, pair.second);
                                        }
                                    })
                                    .subscribe());
                        } else if (stage == ActivityState.STOPPED) {
                            // Clearing disposes the tracker subscription, which removes the id's
                            // subject. A result produced while the activity is stopped goes into a
                            // fresh subject, which holds it until the next STARTED subscribes.
                            disposable.clear();
                        }
                    }
                })
                .takeUntil(new Predicate<Integer>() {
                    @Override
                    public boolean test(@NonNull final Integer stage) throws Exception {
                        // takeUntil lets DESTROYED through and then completes, which ends this
                        // lifecycle subscription for the activity.
                        return stage == ActivityState.DESTROYED;
                    }
                })
                .subscribe();
    }
}
