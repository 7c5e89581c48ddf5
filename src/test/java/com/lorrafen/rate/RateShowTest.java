/*
 * Runs the full path from consent to a rated app. The consent screen is accepted so that the
 * config is fetched from the test server with its rate block (start 3). The third RateDialogShow
 * then opens the dialog with the server's texts, and OK opens the store page, sends rated then
 * closed to Unity and finishes the screen. Later counts that would fall on the interval show
 * nothing because the app is rated.
 */
package com.lorrafen.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.consent.ConsentActivity;
import com.lorrafen.consent.ConsentDialog;
import com.lorrafen.consent.unity.ConsentPlugin;
import com.lorrafen.rate.ui.RateActivity;
import com.lorrafen.rate.unity.RateDialogPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/**
 * RateInit and RateDialogShow() with the server's rate block (start 3): the dialog over the game with the config's
 * texts; OK rates, opens the store page and closes; a rated app sees no more dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class RateShowTest extends AppTestBase {

    @Test
    public void serverConfigShowsDialogOnStartCountAndOkRatesTheApp() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // A resolvable store activity is registered for the market URI so that the intent OK
        // starts has somewhere to go.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)), store);
        // The test server answers this address with country US, which decides the config it
        // returns.
        server.setCountry("127.0.0.1", "US");
        advance(10000); // past the config's 10 s request throttle, counted from boot
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The config (and its rate block) is asked for once consent is granted, as in the app.
        ConsentPlugin.acquireConsent();
        settle();
        // Consent asked the game activity to start ConsentActivity, and that intent is used to
        // build the screen.
        Intent consent = shadowOf(game.get()).getNextStartedActivity();
        ActivityController<ConsentActivity> consentScreen = Robolectric.buildActivity(ConsentActivity.class, consent).setup();
        settle();
        ((ConsentDialog) consentScreen.get().getSupportFragmentManager().findFragmentByTag("ConsentDialog"))
                .requireView().findViewById(com.lorrafen.consent.R.id.btnPositive).performClick();
        // One second lets the consent result and the config request that follows it finish.
        advance(1000);
        consentScreen.pause().stop().destroy();
        settle();
        // The config request reached the server.
        assertTrue(printed().contains("server: POST /api.php\n"));

        // logs true makes the plugin print its analytics events, and the checks below read them.
        RateDialogPlugin.RateInit("{\"unityObject\":\"Sdk\",\"logs\":true}");
        // With start 3, counts 1 and 2 return false and log no rate_popup_shown event.
        assertFalse(RateDialogPlugin.RateDialogShow());
        assertFalse(RateDialogPlugin.RateDialogShow());
        assertFalse(printed().contains("rate_popup_shown"));
        // Count 3 equals start, so the dialog is requested.
        assertTrue(RateDialogPlugin.RateDialogShow());
        settle();
        assertTrue(printed().contains("UnitySendMessage Sdk.ERDialogStateChanged {\"state\":\"shown\"}"));
        assertTrue(printed().contains("FirebaseAnalytics logEvent rate_popup_shown "));

        ActivityController<RateActivity> screen = RateScreens.startRateActivity();
        assertNotNull(screen);
        AlertDialog dialog = RateScreens.dialog();
        assertTrue(dialog.isShowing());
        // The title, message and button texts come from the server's rate block.
        assertEquals("Enjoying the game?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Please rate us in the store.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(dialog.isShowing());
        assertTrue(screen.get().isFinishing());
        // OK started the store page from the rate activity with the market URI of this package.
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + pkg), opened.getData());
        String sent = printed();
        assertTrue(sent.contains("FirebaseAnalytics logEvent rate_popup_shown_rate "));
        // Unity receives rated before closed.
        assertTrue(sent.indexOf("ERDialogStateChanged {\"state\":\"rated\"}")
                < sent.indexOf("ERDialogStateChanged {\"state\":\"closed\"}"));
        // Rated: the next counts on the interval (8) show nothing.
        for (int i = 4; i <= 8; i++) {
            // Each of counts 4 to 8 returns false because the app is rated, including count 6,
            // which start 3 plus interval 3 would otherwise have shown.
            assertFalse(RateDialogPlugin.RateDialogShow());
        }
    }
}
