/*
 * Unity entry points for the rate dialog. RateInit applies optional target object and logging
 * settings, then subscribes once to the RateManager state stream. Each state becomes an
 * ERDialogStateChanged message that is sent to unityObject. RateDialogShow asks RateManager to
 * show the dialog, either at once or, in the deprecated overload, after a delay taken from JSON
 * parameters; both return RateManager's answer.
 */
package com.lorrafen.rate.unity;

import com.lorrafen.rate.RateCallback;
import com.lorrafen.rate.RateManager;
import com.lorrafen.rate.log.RateLog;
import com.lorrafen.unity.UnityLog;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityParams;

import io.reactivex.disposables.Disposable;

import java.util.logging.Level;

public class RateDialogPlugin {

    private static String unityObject = "UnityRateDialogPlugin";
    /**
     * Holds the single subscription to rate states; non-null means RateInit has already
     * subscribed, and nothing here sets it back to null.
     */
    private static Disposable mRateCallbackDisposable;

    /**
     * @param params json string with initial parameters
     */
    public static void RateInit(String params) {
        UnityParams p = UnityParams.parse(params, "couldn't parse init params");
        if (p.has(Constants.UNITY_OBJECT)) {
            unityObject = p.getString(Constants.UNITY_OBJECT);
        }

        if (p.has(Constants.LOGS)) {
            final boolean isEnabled = p.getBoolean(Constants.LOGS);
            // logs true enables every level for the Unity and rate logs; false disables them.
            final Level level = isEnabled ? Level.ALL : Level.OFF;

            UnityLog.setLogLevel(level);
            RateLog.INSTANCE.setLogLevel(level);
        }

        // Only the first call subscribes, so repeated RateInit calls don't duplicate messages.
        subscribeOnRateCallbacks();
    }

    /**
     * Get status changes of rate dialog and report them to unity
     */
    private static void subscribeOnRateCallbacks() {
        if (mRateCallbackDisposable != null) {
            return;
        }
        mRateCallbackDisposable = RateManager.getInstance()
                .asObservable()
                .map(state -> {
                    UnityMessage message = new UnityMessage(Constants.ERDialogStateChanged);
                    switch (state) {
                        case RateCallback.STATE_SHOWN:
                            message.put(Constants.STATE, Constants.SHOWN);
                            break;
                        case RateCallback.STATE_RATED:
                            message.put(Constants.STATE, Constants.RATED);
                            break;
                        case RateCallback.STATE_CANCELED:
                            message.put(Constants.STATE, Constants.CANCELED);
                            break;
                        case RateCallback.STATE_CLOSED:
                            message.put(Constants.STATE, Constants.CLOSED);
                            break;
                    }
                    return message;
                })
                .doOnNext(m -> m.send(unityObject))
                .subscribe();
    }

    /**
     * @return true if dialog was shown
     */
    public static boolean RateDialogShow() {
        return RateManager.getInstance()
                .showDialog();
    }

    /**
     * @param params json string with params
     * @return true if dialog was shown
     * @deprecated use RateDialogShow without params
     */
    @Deprecated
    public static boolean RateDialogShow(String params) {
        UnityParams p = UnityParams.parse(params, "couldn't parse rate params");
        // Without show_delay_ms the delay stays 0; the value from getInt is widened to long, so
        // 1500 becomes 1500L.
        long delay = 0;
        if (p.has(Constants.PARAM_SHOW_DELAY_MS)) {
            delay = p.getInt(Constants.PARAM_SHOW_DELAY_MS);
        }

        return RateManager.getInstance()
                .showDialog(delay);
    }
}
