/*
 * Pairs a value with the elapsed-realtime moment it was wrapped, so callers can measure how old it
 * is.
 */
package com.lorrafen.ads;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class TimestampWrapper<T> {

    @NonNull
    private final T mInstance;
    private long mCreatedTimestamp;

    public TimestampWrapper(@NonNull T instance) {
        mInstance = instance;
        // elapsedRealtime keeps counting during deep sleep, so ages include time the device slept.
        mCreatedTimestamp = SystemClock.elapsedRealtime();
    }

    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    @NonNull
    public T get() {
        return mInstance;
    }

    @NonNull
    @Override
    public String toString() {
        // Age is shown in whole minutes, truncated: 119999 ms prints as 1m.
        return "TimestampWrapper{" + "mInstance=" + mInstance +
                " created=" + TimeUnit.MILLISECONDS.toMinutes(SystemClock.elapsedRealtime() - mCreatedTimestamp) + "m. ago}";
    }
}
