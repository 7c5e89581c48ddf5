/*
 * Turns main-thread responsiveness into an Rx stream that emits only hang reports. Each
 * subscription gets its own handler and flags, ticks every five seconds, and checks whether the
 * no-op posted at the last tick has run.
 */
package com.lorrafen.ads.utils;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the main thread for hangs as long as ANR: each tick posts a no-op to the main thread,
 * and a post still not run at the next tick means the main thread did not respond for that long.
 */
public final class AnrDetector {

    // Android reports an ANR after 5 s without an answer to input.
    private static final long TIMEOUT_MS = 5000;

    private AnrDetector() {
    }

    /**
     * Emits true once per hang; the next hang is reported only after the main thread has answered
     * again. Ticks on the computation scheduler.
     */
    public static Observable<Boolean> create() {
        // defer builds fresh flags for each subscriber, so two subscriptions never share hang
        // state.
        return Observable.defer(() -> {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            final AtomicBoolean answered = new AtomicBoolean(true);
            final AtomicBoolean reported = new AtomicBoolean(false);
            return Observable.interval(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .map(tick -> {
                        // Example: tick 1 posts a no-op. If the main thread stays blocked, tick 2
                        // finds answered false and emits true. Tick 3 emits nothing because
                        // reported is set. The first tick after the post has run clears reported
                        // and posts again.
                        if (answered.getAndSet(false)) {
                            reported.set(false);
                            mainHandler.post(() -> answered.set(true));
                            return false;
                        }
                        return !reported.getAndSet(true);
                    })
                    .filter(isNotResponding -> isNotResponding);
        });
    }
}
