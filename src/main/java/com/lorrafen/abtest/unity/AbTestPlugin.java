/*
 * Static entry points for the host side: AbTestInit must run first to read the receiver name and
 * logging switch from the init parameters, then subscribe so that every map of test keys to groups
 * emitted by the shared AbTestManager is forwarded as one message. The other two methods read or
 * apply a single test's group through the same manager.
 */
package com.lorrafen.abtest.unity;

import com.lorrafen.abtest.AbTestManager;
import com.lorrafen.abtest.log.AbTestLog;
import com.lorrafen.unity.UnityLog;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityParams;

import java.util.Map;
import java.util.logging.Level;

public final class AbTestPlugin {

    /**
     * The receiver name for outgoing messages. It is replaced from the init parameters and read
     * again at every send, so a later change also redirects updates.
     */
    private static String UNITY_OBJECT = "UnityAbTestPlugin";

    private AbTestPlugin() {
    }

    public static void AbTestInit(String initParams) {
        final UnityParams params = UnityParams.parse(initParams, "couldn't parse init params");

        if (params.has(Constants.UNITY_OBJECT)) {
            UNITY_OBJECT = params.getString(Constants.UNITY_OBJECT);
        }

        if (params.has(Constants.LOGS)) {
            // A true value turns both loggers fully on (Level.ALL), and false turns them off.
            final Level logLevel = params.getBoolean(Constants.LOGS)
                    ? Level.ALL
                    : Level.OFF;

            UnityLog.setLogLevel(logLevel);
            AbTestLog.INSTANCE.setLogLevel(logLevel);
        }

        // Each call adds another subscription, and each emitted map becomes one message that
        // carries all of its entries.
        AbTestManager.getInstance()
                .getAllAbTests()
                .doOnNext(keyValues -> {
                    final UnityMessage unityMessage = new UnityMessage(Constants.EABTestUpdated);
                    for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                        unityMessage.put(entry.getKey(), entry.getValue());
                    }
                    unityMessage.send(UNITY_OBJECT);
                })
                .subscribe();
    }

    public static String GetAbTestGroup(String key) {
        // This blocks the calling thread until the manager emits the first group for the key, and
        // returns an empty string if that stream completes without a value.
        return AbTestManager.getInstance()
                .getAbTestGroup(key)
                .blockingFirst("");
    }

    public static void ApplyAbGroup(String key, String group) {
        AbTestManager.getInstance().applyAbGroup(key, group);
    }

}
