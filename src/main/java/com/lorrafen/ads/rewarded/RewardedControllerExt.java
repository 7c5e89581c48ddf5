package com.lorrafen.ads.rewarded;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.lorrafen.ads.AdController;
import com.lorrafen.ads.rewarded.config.RewardedConfig;

/**
 * Extended interface used to provide additional methods to manage rewarded controller.
 *
 * @see RewardedController
 */
public
interface RewardedControllerExt extends RewardedController, AdController {

    /**
     * @param config        current config
     * @param isOldUser     old-user flag passed on to the controller
     */
    void setConfig(@NonNull RewardedConfig config, boolean isOldUser);

    /**
     * @param activity current activity
     */
    void onCreate(Activity activity);

    /**
     * @param activity current activity
     */
    void onDestroy(Activity activity);

    /**
     * @param activity current activity
     */
    void onStart(Activity activity);

    /**
     * @param activity current activity
     */
    void onStop(Activity activity);

    /**
     * @param activity current activity
     */
    void onResume(Activity activity);

    /**
     * @param activity current activity
     */
    void onPause(Activity activity);
}
