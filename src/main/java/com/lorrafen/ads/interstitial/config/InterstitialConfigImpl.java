/*
 * Mutable config holder filled through its nested Builder. The defaults are enabled, no ad unit,
 * no placements, zero delays, backoff off and a 15000 ms retry timeout. The constructor is
 * private, so instances come only from the Builder, whose build returns the object it has been
 * editing.
 */
package com.lorrafen.ads.interstitial.config;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class InterstitialConfigImpl implements InterstitialConfig {

    private boolean enabled = true;
    private String adUnit;
    private Set<String> placements = new HashSet<>();
    /**
     * No builder setter touches this field, so every instance reports 15000.
     */
    private long retryTimeout = 15000L;
    private boolean retryBackoff = false;
    private long delay;
    private long rewardedDelay = 0;

    private InterstitialConfigImpl() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getAdUnit() {
        return adUnit;
    }

    @Override
    public Set<String> getPlacements() {
        // Returns the live set, so changes made by a caller reach this config.
        return placements;
    }

    @Override
    public long getRetryTimeout() {
        return retryTimeout;
    }

    @Override
    public boolean isRetryBackoffEnabled() {
        return retryBackoff;
    }

    @Override
    public boolean hasPlacement(@NonNull String placement) {
        // Matches names exactly and case-sensitively against the stored set.
        return placements.contains(placement);
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public long getRewardedDelay() {
        return rewardedDelay;
    }

    @Override
    public String toString() {
        return "InterstitialConfigImpl{" +
                "enabled=" + enabled +
                ", adUnit='" + adUnit + '\'' +
                ", placements=" + placements +
                ", delay=" + delay +
                ", rewardedDelay=" + rewardedDelay +
                ", retryTimeout=" + retryTimeout +
                ", retryBackoff=" + retryBackoff +
                '}';
    }

    /**
     * Edits one instance in place. build hands out that same instance, so setter calls made after
     * build still change it, and every build call returns the same object.
     */
    static class Builder {
        private InterstitialConfigImpl config;

        Builder() {
            config = new InterstitialConfigImpl();
        }

        Builder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        Builder setAdUnit(String adUnit) {
            config.adUnit = adUnit;
            return this;
        }

        Builder setPlacement(@NonNull Collection<? extends String> placements) {
            // Adds to the existing set instead of replacing it, so repeated calls merge and
            // duplicate names collapse to one.
            config.placements.addAll(placements);
            return this;
        }

        @NonNull
        Builder setDelay(@IntRange(from = 0L) long delay) {
            config.delay = delay;
            return this;
        }

        @NonNull
        Builder setRewardedDelay(@IntRange(from = 0L) long delay) {
            config.rewardedDelay = delay;
            return this;
        }

        @NonNull
        Builder setRetryBackoff(boolean isEnabled) {
            config.retryBackoff = isEnabled;
            return this;
        }

        public InterstitialConfigImpl build() {
            return config;
        }
    }
}
