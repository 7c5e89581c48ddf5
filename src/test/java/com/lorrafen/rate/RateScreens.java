/*
 * Helpers shared by the rate tests. saveConfig stores a config and lets its listeners run.
 * startRateActivity turns the RateActivity intent the SDK queued into a running activity, and
 * dialog returns the dialog that activity showed.
 */
package com.lorrafen.rate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.config.Config;
import com.lorrafen.rate.ui.RateActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import host.AppTestBase;

/** Test helpers: a config saved as the server's answer would be, and the rate screen the SDK asked for. */
final class RateScreens {

    private RateScreens() {
    }

    static void saveConfig(String json) throws InterruptedException {
        // Settling after the save lets any work queued by the new config run before the test calls
        // RateDialogShow.
        Config.getInstance().saveConfig(json);
        AppTestBase.settle();
    }

    /** Starts the RateActivity that was asked for, as the system would; null when none was. */
    static ActivityController<RateActivity> startRateActivity() throws InterruptedException {
        Intent intent;
        // Each call pops the intent from the queue, so intents for other activities are dropped
        // and the next call sees only newer ones.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RateActivity.class.getName())) {
                ActivityController<RateActivity> screen = Robolectric.buildActivity(RateActivity.class, intent).setup();
                // The settle lets the activity show its dialog before it is returned.
                AppTestBase.settle();
                return screen;
            }
        }
        // The queue emptied without a RateActivity intent, so no show was asked for.
        return null;
    }

    static AlertDialog dialog() {
        // This is the dialog most recently shown anywhere, so it must be called right after the
        // rate screen opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
