/*
 * Static entry points called from Unity that configure, show and report cross-promo.
 * CrossPromoInit reads optional JSON settings, sets the Unity target object name and log levels,
 * then subscribes to the regular and rewarded state streams. Every state from either stream is
 * turned into a lowercase string and sent as an ECrossPromoCallbackChanged message to the object
 * named in UNITY_OBJECT. The two show methods fetch the current Unity activity and return false
 * when there is none.
 */
package com.lorrafen.crosspromo.unity;

import android.app.Activity;

import com.lorrafen.crosspromo.CrossPromo;
import com.lorrafen.crosspromo.CrossPromoCallback;
import com.lorrafen.crosspromo.log.CrossPromoLog;
import com.lorrafen.unity.UnityLog;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityParams;
import com.lorrafen.unity.UnityReflection;

import java.util.logging.Level;

public final class CrossPromoPlugin {

    /**
     * Target object name for outgoing messages; it is read on each send, so a later CrossPromoInit
     * with unityObject redirects messages from subscriptions that already exist.
     */
    private static String UNITY_OBJECT = "UnityCrossPromoPlugin";

    private CrossPromoPlugin() {

    }

    /**
     * @param params json string with initial parameters
     */
    public static void CrossPromoInit(String params) {
        UnityParams p = UnityParams.parse(params, "couldn't parse init params");
        if (p.has(Constants.UNITY_OBJECT)) {
            UNITY_OBJECT = p.getString(Constants.UNITY_OBJECT);
        }

        if (p.has(Constants.LOGS)) {
            boolean logs = p.getBoolean(Constants.LOGS);
            // logs true enables every level, and false silences both the Unity bridge log and the
            // cross-promo log.
            Level level = logs ? Level.ALL : Level.OFF;

            UnityLog.setLogLevel(level);
            CrossPromoLog.INSTANCE.setLogLevel(level);
        }

        subscribeOnCrossPromoCallbacks();
    }

    /**
     * @return true if cross promo was shown, otherwise false
     */
    public static boolean CrossPromoShow() {
        Activity activity = UnityReflection.getUnityActivity();
        // getUnityActivity returns null when Unity is absent or fails, so show is not attempted.
        if (activity == null) {
            return false;
        }

        return CrossPromo.getInstance().show(activity);
    }

    /**
     * @return true if rewarded cross promo was shown, otherwise false
     */
    public static boolean CrossPromoShowRewarded() {
        Activity activity = UnityReflection.getUnityActivity();
        if (activity == null) {
            return false;
        }

        return CrossPromo.getInstance().showRewarded(activity);
    }

    /**
     * Get status changes of cross promo and report them to unity
     */
    private static void subscribeOnCrossPromoCallbacks() {
        CrossPromo.getInstance()
                .asCrossPromoObservable()
                .mergeWith(CrossPromo.getInstance().asCrossPromoRewardedObservable())
                .map(state -> {
                    switch (state) {
                        case CrossPromoCallback.SHOWN:
                            return Constants.SHOWN;
                        case CrossPromoCallback.CLOSED:
                            return Constants.CLOSED;
                        case CrossPromoCallback.REWARD:
                            return Constants.REWARD;
                    }
                    // States not matched above are still sent, with the value UNKNOWN.
                    return "UNKNOWN";
                })
                .doOnNext(state -> new UnityMessage(Constants.ECrossPromoCallbackChanged)
                        .put(Constants.STATE, state)
                        .send(UNITY_OBJECT))
                .subscribe();
    }
}
