package com.lorrafen.ads.rewarded.config;

import com.lorrafen.ads.config.AdConfig;

import java.util.Set;

public interface RewardedConfig extends AdConfig {

    /**
     * A disabled config with no placements and both ad units null.
     */
    static RewardedConfig empty() {
        return new RewardedConfigImpl.Builder()
                .setEnabled(false)
                .build();
    }

    /**
     * List of active ad placements.
     *
     * @return List of placements
     *
     */
    Set<String> getPlacements();

    /**
     * Checks whether specified placement should be requested to show
     * @param placement Rewarded video placement
     * @return true if specified placement activated, false otherwise
     */
    boolean hasPlacement(String placement);

    /**
     * Null when the config did not set it. The second ad unit behaves the same.
     */
    String getFirstAdUnit();

    String getSecondAdUnit();
}
