/*
 * Supplies the wait before the next ad retry, starting from the configured timeout in
 * milliseconds. When backoff is enabled, the wait grows by half after the first three retries, up
 * to one minute, and reset() returns it to the configured value.
 */
package com.lorrafen.ads;

import com.lorrafen.ads.config.AdConfig;

public class AdRetryTimeout {

    private static final float MULTIPLIER = 1.5f;
    private static final int MAX_TIMEOUT = 60;

    private boolean mEnabled;
    private int mRetryCount;
    private long mDefaultTimeout;
    private long mCurrentTimeout;

    public AdRetryTimeout(AdConfig config) {
        mEnabled = config.isRetryBackoffEnabled();
        mDefaultTimeout = config.getRetryTimeout();
        mCurrentTimeout = mDefaultTimeout;
        mRetryCount = 0;
    }

    /**
     * Turning backoff off resets to the new default at once. While backoff stays on, the count and
     * grown timeout are kept, and the new default applies only after reset().
     */
    public void setConfig(AdConfig config) {
        mEnabled = config.isRetryBackoffEnabled();
        mDefaultTimeout = config.getRetryTimeout();
        if (!mEnabled) {
            reset();
        }
    }

    /**
     * With a 10000 ms default, calls 1–3 return 10000, then 15000, 22000 (22.5 s truncated),
     * 33000, 49000, and 60000 from then on. With backoff off, the count is not advanced and the
     * current value is returned.
     */
    public long getNextTimeout() {
        if (mEnabled) {
            mRetryCount++;
            // first 3 are default, then apply backoff
            if (mRetryCount > 3) {
                long timeout = mCurrentTimeout;
                int nextTime = (int) (timeout * MULTIPLIER / 1000.0f);

                mCurrentTimeout = Math.min(nextTime, MAX_TIMEOUT) * 1000;
            }
        }
        return mCurrentTimeout;
    }

    public void reset() {
        mRetryCount = 0;
        mCurrentTimeout = mDefaultTimeout;
    }
}
