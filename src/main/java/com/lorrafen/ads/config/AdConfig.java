package com.lorrafen.ads.config;

/**
 * Describes ad unit config
 */
public interface AdConfig {

    /**
     * Whether this ad unit is turned on.
     */
    boolean isEnabled();

    /**
     * Retry delay, with backoff controlled separately.
     */
    long getRetryTimeout();

    boolean isRetryBackoffEnabled();
}
