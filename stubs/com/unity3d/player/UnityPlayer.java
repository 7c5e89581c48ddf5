// Stand-in for Unity's UnityPlayer (the Unity host, not served): keeps the current activity and
// prints every message sent to the game, as Unity would receive it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        // Nothing reaches the game in this stub, whereas in Unity the message is passed to the
        // named method of the named GameObject.
        System.out.println("UnitySendMessage " + object + "." + method + " " + message);
    }
}
