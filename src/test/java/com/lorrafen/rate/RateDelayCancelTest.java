/*
 * Checks a delayed RateDialogShow with a Cancel tap. The config is saved first and RateInit names
 * the Unity object "Sdk". The delay keeps RateActivity from being asked for until the time has
 * passed. Cancel then closes the dialog and finishes the activity, and it is logged as "later" in
 * analytics and as canceled then closed to Unity.
 */
package com.lorrafen.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.analytics.event.Event;
import com.lorrafen.rate.ui.RateActivity;
import com.lorrafen.rate.unity.RateDialogPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.AppTestBase;

/** RateDialogShow('{"show_delay_ms":n}'): the dialog opens after the delay; Cancel is "later" and closes it. */
@RunWith(RobolectricTestRunner.class)
public class RateDelayCancelTest extends AppTestBase {

    @Test
    public void delayedShowOpensAfterDelayAndCancelClosesWithoutRating() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // start 1 makes the first counted call a show, and the title and button texts come from
        // this block.
        RateScreens.saveConfig("{\"rate\":{\"enabled\":1,\"start\":1,\"interval\":5,\"limit\":3,"
                + "\"title\":\"T\",\"message\":\"M\",\"ok\":\"Yes\",\"cancel\":\"No\"}}");
        RateDialogPlugin.RateInit("{\"unityObject\":\"Sdk\"}");
        // The list is taken before any show, so it also collects the events logged after this
        // point.
        List<Event> events = analyticsEvents();

        // Returns true straight away although the activity has not yet been asked for.
        assertTrue(RateDialogPlugin.RateDialogShow("{\"show_delay_ms\":3000}"));
        settle();
        // After the looper settles there is still no RateActivity, because the delay has not run
        // out.
        assertNull(RateScreens.startRateActivity());
        Thread.sleep(3000); // the delay runs on RxJava's clock, not the looper's
        settle();
        ActivityController<RateActivity> screen = RateScreens.startRateActivity();
        assertNotNull(screen);
        assertTrue(printed().contains("UnitySendMessage Sdk.ERDialogStateChanged {\"state\":\"shown\"}"));
        AlertDialog dialog = RateScreens.dialog();
        // The negative button carries the config's "cancel" text.
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();

        assertFalse(dialog.isShowing());
        // Cancel finishes the host activity as well as closing the dialog.
        assertTrue(screen.get().isFinishing());
        String sent = printed();
        // the rate events (its adapters wait for consent)
        assertEquals(Arrays.asList("rate_popup_shown", "rate_popup_shown_later"), events.stream()
                .map(Event::getName).filter(name -> name.startsWith("rate_")).collect(Collectors.toList()));
        // Unity receives canceled before closed.
        assertTrue(sent.indexOf("ERDialogStateChanged {\"state\":\"canceled\"}")
                < sent.indexOf("ERDialogStateChanged {\"state\":\"closed\"}"));
    }
}
