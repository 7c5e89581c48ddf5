/*
 * Mutable rewarded config filled in place by its nested Builder; the deserializer sets fields
 * through the builder, and readers see them through the RewardedConfig getters.
 */
package com.lorrafen.ads.rewarded.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class RewardedConfigImpl implements RewardedConfig {

    private boolean enabled;
    private String firstAdUnit;
    private String secondAdUnit;
    private Set<String> placements;

    //Retry settings
    private long retryTimeout;
    private boolean retryBackoff;

    /**
     * Defaults that hold whenever a key is absent: enabled, empty placement set, retry timeout
     * 15000, backoff off; both ad unit strings start null.
     */
    private RewardedConfigImpl() {
        this.enabled = true;
        this.placements = new HashSet<>();
        this.retryTimeout = 15000L;
        this.retryBackoff = false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getFirstAdUnit() {
        return firstAdUnit;
    }

    @Override
    public String getSecondAdUnit() {
        return secondAdUnit;
    }

    @Override
    public Set<String> getPlacements() {
        return placements;
    }

    @Override
    public boolean hasPlacement(String placement) {
        // Exact string match against the set; an empty set answers false for every placement.
        return placements.contains(placement);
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
    public String toString() {
        return "RewardedConfigImpl{" +
                "enabled=" + enabled +
                ", firstAdUnit='" + firstAdUnit + '\'' +
                ", secondAdUnit='" + secondAdUnit + '\'' +
                ", placements=" + placements +
                ", retryTimeout=" + retryTimeout +
                ", retryBackoff=" + retryBackoff +
                '}';
    }

    /**
     * Wraps a single config object from construction on; each setter writes straight into it.
     */
    static class Builder {

        private RewardedConfigImpl config;

        Builder() {
            config = new RewardedConfigImpl();
        }

        Builder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        Builder setFirstAdUnit(String firstAdUnit) {
            config.firstAdUnit = firstAdUnit;
            return this;
        }

        Builder setSecondAdUnit(String secondAdUnit) {
            config.secondAdUnit = secondAdUnit;
            return this;
        }

        /**
         * Adds to the current set rather than replacing it, so repeated calls accumulate and
         * duplicate names collapse to one entry.
         */
        Builder setPlacement(Collection<? extends String> placements) {
            config.placements.addAll(placements);
            return this;
        }

        @SuppressWarnings("SameParameterValue")
        Builder setRetryBackoff(boolean retryBackoff) {
            this.config.retryBackoff = retryBackoff;
            return this;
        }

        /**
         * Returns the same instance the setters wrote to, not a copy, so setter calls made after
         * build still change it.
         */
        public RewardedConfigImpl build() {
            return config;
        }
    }
}
