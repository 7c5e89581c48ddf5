/*
 * Runs a Runnable that re-posts itself on a main-thread Handler. Each tick bumps both counters and
 * asks step, then posts again after timeout unless step returned true. start() clears pending
 * posts and resets only the per-series counter.
 */
package com.lorrafen.ads.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls step on the main thread every timeout ms, the first time one timeout after start(), until
 * stop() or until step returns true. stop() keeps the timer, so start() begins a new series.
 */
public abstract class Timer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mTimeout;
    // Ticks since the last start(), and since the timer was made.
    private int mTickNumber;
    /**
     * Never reset, so it keeps counting across stop() and start().
     */
    private long mTickCount;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTickNumber++;
            mTickCount++;
            if (!step(mTickNumber, mTickCount)) {
                mHandler.postDelayed(this, mTimeout);
            }
        }
    };

    public Timer(long timeout) {
        mTimeout = timeout;
    }

    /**
     * Starts or restarts the series; a running series is replaced, not doubled.
     */
    public void start() {
        // Removing first means a running series never has two posts queued, which would make it
        // tick twice per period.
        mHandler.removeCallbacks(mTick);
        // Example: after three ticks, stop() and then start() give the next step call tickNumber 1
        // and tickCount 4.
        mTickNumber = 0;
        mHandler.postDelayed(mTick, mTimeout);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }

    /**
     * @param tickNumber ticks since the last start(), from 1
     * @param tickCount  ticks since the timer was made, from 1
     * @return true to stop the timer
     */
    public abstract boolean step(int tickNumber, long tickCount);
}
