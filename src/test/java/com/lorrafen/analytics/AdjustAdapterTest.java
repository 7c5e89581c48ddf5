/*
 * Checks that Adjust is created once with an appToken before any activity exists, and then follows
 * the game activity's lifecycle by reading the lines printed for each call.
 */
package com.lorrafen.analytics;

import static com.lorrafen.analytics.Prints.lines;
import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class AdjustAdapterTest extends AppTestBase {

    @Test
    public void adjustStartsWithTheManifestTokenAndFollowsResumeAndPause() throws Exception {
        assertEquals(1, lines("Adjust onCreate {appToken=brgm2adjst1k,").size());
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Lets the work queued by setup() run, so the onResume line is printed before it is
        // counted.
        settle();
        assertEquals(1, lines("Adjust onResume").size());
        // No onPause line before the pause, so the single one counted later can only come from
        // game.pause().
        assertEquals(0, lines("Adjust onPause").size());
        game.pause();
        settle();
        assertEquals(1, lines("Adjust onPause").size());
    }
}
