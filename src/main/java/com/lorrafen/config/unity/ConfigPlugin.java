package com.lorrafen.config.unity;

import com.lorrafen.config.Config;
import com.lorrafen.config.log.ConfigLog;
import com.lorrafen.unity.UnityLog;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityParams;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Native Android config plugin methods definition
 */
public final class ConfigPlugin {

    /**
     * Receives messages sent to Unity. ConfigInit may replace it, so updates before ConfigInit go
     * to this default name.
     */
    private static String UNITY_OBJECT = "UnityConfigPlugin";

    private ConfigPlugin() {
    }

    /**
     * Config plugin initialization. See {@link Constants} for details.
     *
     * @param paramsStr JSON object with input params
     */
    public static void ConfigInit(final String paramsStr) {
        final UnityParams params = UnityParams.parse(paramsStr, "couldn't parse init params");

        // The object name is set before the config subscription below, so update messages go to
        // the new target.
        if (params.has(Constants.UNITY_OBJECT)) {
            UNITY_OBJECT = params.getString(Constants.UNITY_OBJECT);
        }

        if (params.has(Constants.LOGS)) {
            final Level logLevel = params.getBoolean(Constants.LOGS)
                    ? Level.ALL
                    : Level.OFF;
            UnityLog.setLogLevel(logLevel);
            ConfigLog.INSTANCE.setLogLevel(logLevel);
        }

        //noinspection CheckResult
        Config.getInstance()
                .asConfigObservable(ExternalConfig.class, new ExternalConfigDeserializerV1(""))
                .doOnNext(config -> onConfigUpdated())
                .doOnError(throwable -> ConfigLog.INSTANCE.e("Error on config update", throwable))
                .subscribe();
    }

    /**
     * Synchronous config param getter
     *
     * @param paramsStr JSON object with params
     * @return param value
     */
    public static String ConfigGetParam(final String paramsStr) {
        final UnityParams params = UnityParams.parse(paramsStr, "couldn't parse init params");
        // A missing param key gives an empty name. The deserializer then returns "" unless
        // extended_params holds that key.
        final String param = params.has(Constants.PARAM)
                ? params.getString(Constants.PARAM)
                : "";
        // Blocks the caller for up to one second waiting for the first value. A timeout or error
        // yields "" instead of throwing.
        return Config.getInstance()
                .asConfigObservable(ExternalConfig.class, new ExternalConfigDeserializerV1(param))
                .timeout(1, TimeUnit.SECONDS)
                .doOnError(throwable -> ConfigLog.INSTANCE.e("Error on config update", throwable))
                .onErrorReturnItem("")
                .blockingFirst();
    }

    /**
     * Called on every config emission, including repeated ones.
     */
    private static void onConfigUpdated() {
        new UnityMessage(Constants.EConfigUpdated)
                .send(UNITY_OBJECT);
    }

    /**
     * Setup old user info if it is reasonably evaluated by the client.
     *
     * @param paramsStr JSON object with params
     */
    public static void ConfigSetOldUser(final String paramsStr) {
        final UnityParams params = UnityParams.parse(paramsStr, "couldn't parse init params");
        // A missing key counts as false. setOldUser is always called, so passing {} clears an
        // earlier true.
        final boolean isOldUser = params.has(Constants.IS_OLD_USER) && params.getBoolean(Constants.IS_OLD_USER);
        Config.getInstance().setOldUser(isOldUser);
    }
}
