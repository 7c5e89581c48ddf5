/*
 * Delivers a tracker action's extras to a callback only while a given activity is visible. The
 * activity lifecycle stream is filtered to that activity. Each STARTED subscribes the callback to
 * the tracker's stream for the action, and each STOPPED disposes that subscription. The lifecycle
 * subscription ends once DESTROYED passes through.
 */
package com.lorrafen.ads.interstitial.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.PublicApi;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.activity.ActivityState;

import io.reactivex.disposables.CompositeDisposable;

import kotlin.Pair;

@PublicApi
public final class InterstitialActionExecutor {

    public interface Callback {

        void onAction(@Nullable Bundle args);

    }

    @PublicApi
    public static void observe(@NonNull Activity activity, @NonNull InterstitialActionTracker tracker,
            @NonNull String action, @NonNull Callback callback) {
        final CompositeDisposable disposable = new CompositeDisposable();

        // lifecycleState codes come from Lifecycle's activity observable
        Lifecycle.asActivityObservable()
                .filter(pair -> pair.getSecond() == activity)
                .map(Pair::getFirst)
                .doOnNext(lifecycleState -> {
                    if (lifecycleState == ActivityState.STARTED) {
                        disposable.add(
                                tracker.asObservable(action)
                                        .doOnNext(callback::onAction)
                                        .subscribe()
                        );
                    } else if (lifecycleState == ActivityState.STOPPED) {
                        // Disposing also removes the action's subject from the tracker, so extras
                        // published while stopped go to a fresh subject, which holds them until
                        // the next STARTED subscribes.
                        disposable.clear();
                    }
                })
                .takeUntil(lifecycleState -> lifecycleState == ActivityState.DESTROYED)
                .subscribe();
    }

}
