/*
 * Subclasses implement detect() and onErrorValue(). The state they share is two rx preferences:
 * one receives the detected value, and the other decides which timeout applies.
 */
package com.lorrafen.consent.detector;

import androidx.annotation.NonNull;

import com.f2prateek.rx.preferences2.Preference;

import io.reactivex.Single;

/**
 * Base of the consent detectors: detect() produces a value, onSuccess stores it into the target
 * preference, and onErrorValue() is the fallback when detection fails or times out.
 */
public abstract class Detector<T> {

    /**
     * Seconds to wait before GDPR has been passed, while the consent screens wait for the result.
     */
    private static final long TIMEOUT_FIRST = 5;
    /**
     * Seconds to wait once GDPR has been passed, when detection runs in the background.
     */
    private static final long TIMEOUT_PASSED = 30;

    @NonNull
    protected final Preference<T> mTargetPref;
    @NonNull
    private final Preference<Boolean> mTimeoutPref;

    protected Detector(@NonNull Preference<T> targetPref, @NonNull Preference<Boolean> timeoutPref) {
        mTargetPref = targetPref;
        mTimeoutPref = timeoutPref;
    }

    /**
     * Timeout in seconds, chosen by the timeout preference (GDPR passed).
     */
    protected long getTimeout() {
        // The preference is read on every call, so a change applies to the next detection.
        // Example: true gives 30 seconds, false gives 5.
        return mTimeoutPref.get() ? TIMEOUT_PASSED : TIMEOUT_FIRST;
    }

    protected void onSuccess(@NonNull T value) {
        // Persisting the value in the target preference is the only way this class keeps a result.
        mTargetPref.set(value);
    }

    public abstract Single<T> detect();

    protected abstract T onErrorValue();
}
