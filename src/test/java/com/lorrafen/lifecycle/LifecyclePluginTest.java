/*
 * Drives a Unity game activity through two trips to the background, one shorter and one longer
 * than the session timeout, and checks the state messages the lifecycle plugin sends to the Unity
 * object named in its init JSON. The messages are read back from the printed log and cut down to
 * "Application x" or "Session x" pairs, so a single list comparison checks their order.
 */
package com.lorrafen.lifecycle;

import static org.junit.Assert.assertEquals;

import com.lorrafen.lifecycle.unity.LifecyclePlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class LifecyclePluginTest extends AppTestBase {

    @Test
    public void unityGetsAppAndSessionStatesAcrossMergeAndTimeout() throws Exception {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        settle();
        // The plugin is initialised after the game is already resumed, yet the expected list opens
        // with "Session started", so init reports the session's current state.
        LifecyclePlugin.LifecycleInit("{\"unityObject\":\"Life\",\"logs\":true}");
        game.pause().stop();
        // Three seconds is shorter than the timeout, so coming back merges the session instead of
        // stopping it.
        advance(3000);
        game.restart().resume();
        settle();
        game.pause().stop();
        // Eleven seconds passes the timeout, so the session stops and the next foreground starts a
        // new one.
        advance(11000);
        game.restart().resume();
        settle();
        List<String> sent = new ArrayList<>();
        for (String line : printed().split("\n")) {
            if (line.startsWith("UnitySendMessage Life.")) {
                // Strips the prefix and collapses the JSON, so for example "UnitySendMessage
                // Life.ELSessionStateChanged {"state":"merged"}" becomes "Session merged".
                sent.add(line.substring("UnitySendMessage Life.EL".length()).replaceAll("StateChanged \\{\"state\":\"(\\w+)\"}", " $1"));
            }
        }
        assertEquals(List.of("Session started",
                "Application background", "Session may_stop", "Application foreground", "Session merged",
                "Application background", "Session may_stop", "Session stopped",
                "Application foreground", "Session started"), sent);
    }
}
