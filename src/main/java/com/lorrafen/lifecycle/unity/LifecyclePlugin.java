/*
 * Bridges application and session lifecycle events to Unity. LifecycleInit reads optional JSON
 * settings for the target object name and logging, then subscribes to two streams. Application
 * state changes become ELApplicationStateChanged messages and session state changes become
 * ELSessionStateChanged messages, each carrying one state string. The subscriptions are made
 * inside LifecycleInit, so no messages are sent before it is called.
 */
package com.lorrafen.lifecycle.unity;

import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.app.ApplicationState;
import com.lorrafen.lifecycle.log.LifecycleLog;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.lifecycle.session.SessionState;
import com.lorrafen.unity.UnityLog;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityParams;

import java.util.logging.Level;

public final class LifecyclePlugin {

    /**
     * Default target object; the unityObject init parameter replaces it before the subscriptions
     * start, and it is read at every send.
     */
    private static String UNITY_OBJECT = "UnityLifecyclePlugin";

    private LifecyclePlugin() {

    }

    /**
     * @param params json string with initial parameters
     */
    public static void LifecycleInit(String params) {
        UnityParams p = UnityParams.parse(params, "couldn't parse init params");
        if (p.has(Constants.UNITY_OBJECT)) {
            UNITY_OBJECT = p.getString(Constants.UNITY_OBJECT);
        }

        if (p.has(Constants.LOGS)) {
            boolean logs = p.getBoolean(Constants.LOGS);
            // logs true turns on all levels for the Unity and lifecycle logs; false turns them
            // off.
            Level level = logs ? Level.ALL : Level.OFF;

            UnityLog.setLogLevel(level);
            LifecycleLog.INSTANCE.setLogLevel(level);
        }

        Lifecycle.asApplicationObservable()
                .doOnNext(state -> {
                    // Only BACKGROUND means background; every other value is reported as
                    // foreground.
                    String appState = state.intValue() == ApplicationState.BACKGROUND
                            ? Constants.BACKGROUND : Constants.FOREGROUND;

                    new UnityMessage(Constants.ELApplicationStateChanged)
                            .put(Constants.STATE, appState)
                            .send(UNITY_OBJECT);
                })
                .subscribe();

        // Each Session emitted is flattened into its own state stream, so states from every
        // session reach Unity through this one subscription.
        Lifecycle.asSessionObservable()
                .flatMap(Session::asObservable)
                .doOnNext(state -> {
                    String sessionState;
                    switch (state) {
                        case SessionState.STARTED:
                            sessionState = Constants.STARTED;
                            break;
                        case SessionState.MAY_STOP:
                            sessionState = Constants.MAY_STOP;
                            break;
                        case SessionState.MERGED:
                            sessionState = Constants.MERGED;
                            break;
                        case SessionState.STOPPED:
                            sessionState = Constants.STOPPED;
                            break;
                        // Session states outside these four are dropped and no message is sent.
                        default:
                            return;
                    }
                    new UnityMessage(Constants.ELSessionStateChanged)
                            .put(Constants.STATE, sessionState)
                            .send(UNITY_OBJECT);
                }).subscribe();
    }
}
