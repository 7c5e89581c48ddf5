/*
 * Follows a main-placement dialog campaign from the Unity plugin call to its close. After consent
 * and the promo config, session 1 shows nothing. Two more sessions reach session 3, where
 * dialog_words is due, and CrossPromoShow starts DialogCrossPromoActivity. The test presses the
 * dialog's positive button with a fake store installed, then checks that the store link opened,
 * the screen finished, and the log holds the impression and click hits, the analytics event and
 * the shown then closed callbacks.
 */
package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.crosspromo.ui.DialogCrossPromoActivity;
import com.lorrafen.crosspromo.unity.CrossPromoPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoShowTest extends AppTestBase {

    @Test
    public void dueDialogCampaignOpensTracksImpressionAndClickAndCloses() throws Exception {
        ActivityController<UnityPlayerActivity> game = CrossPromoSteps.startWithConsent();
        CrossPromoSteps.waitForPromoConfig();
        // Session 1: no main campaign starts before session 2.
        assertFalse(CrossPromoPlugin.CrossPromoShow());

        // The dialog campaign starts at session 3.
        CrossPromoSteps.newSession(game);
        // Each newSession adds one session, so two calls move from session 1 to session 3.
        CrossPromoSteps.newSession(game);
        assertTrue(CrossPromoPlugin.CrossPromoShow());
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(DialogCrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the screen is built from the recorded
        // intent.
        DialogCrossPromoActivity screen = Robolectric.buildActivity(DialogCrossPromoActivity.class, intent)
                .setup().get();
        settle();
        // The screen's content is an AlertDialog, taken as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Find hidden words in our new game!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        CrossPromoSteps.installStore("market://details?id=com.lorrafen.word.search");
        // The positive button is the campaign action: it opens the store link, hits the click URL
        // and finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=com.lorrafen.word.search",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
        String printed = printed();
        assertTrue(printed.contains("server: GET /promo/dialog_words/impression"));
        assertTrue(printed.contains("server: GET /promo/dialog_words/click"));
        // rewarded=0 marks the main placement, against rewarded=1 for the rewarded show.
        assertTrue(printed.matches("(?s).*logEvent ad_crosspromo_show Bundle\\[\\{rewarded=0, id=dialog_words.*"));
        assertTrue(printed.matches("(?s).*Sdk.ECrossPromoCallbackChanged \\{\"state\":\"shown\"}"
                + ".*Sdk.ECrossPromoCallbackChanged \\{\"state\":\"closed\"}.*"));
    }
}
