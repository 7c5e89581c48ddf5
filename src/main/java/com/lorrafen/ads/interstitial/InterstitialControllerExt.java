/*
 * Extends the public interstitial controller with app-side hooks: one for config updates and two
 * for recording when an interstitial or a rewarded ad was last shown.
 */
package com.lorrafen.ads.interstitial;

import androidx.annotation.NonNull;

import com.lorrafen.ads.AdController;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;

public interface InterstitialControllerExt extends InterstitialController, AdController {

    /**
     * Called on config update
     *
     * @param config new config
     */
    void setConfig(@NonNull InterstitialConfig config, boolean isOldUser);

    void setRewardedShown(long timestamp);

    void setShown(long timestamp);

}
