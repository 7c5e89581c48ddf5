package com.lorrafen.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public final class UnityReflection {

    /**
     * Send message to unity object
     *
     * @param unityObject the name of game object from Unity scene
     * @param methodName  the name of method that have to be executed on game object
     * @param value       the value that will be passed to method on game object
     * @throws ClassNotFoundException if Unity classes can't be loaded
     * @throws NoClassDefFoundError   if Unity component wasn't added to project
     */
    static void sendMessage(String unityObject, String methodName, String value)
            throws ClassNotFoundException, NoClassDefFoundError {

        // Throws NoClassDefFoundError when the Unity player is absent; UnityMessage.send catches
        // it.
        UnityPlayer.UnitySendMessage(unityObject, methodName, value);
    }

    public static Activity getUnityActivity() {
        try {
            // Error is caught too, so a missing Unity player class yields null rather than a
            // crash.
            return UnityPlayer.currentActivity;

        } catch (Error | Exception e) {
            return null;
        }
    }
}
