/*
 * Checks two Zendesk bridges. The first opens the request list and the help center from the game
 * and reads the custom fields each screen prints. The second checks that the ticket callback sent
 * from Unity is relayed back through UnitySendMessage.
 */
package com.lorrafen.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class ZendeskHelperTest extends AppTestBase {

    /** Starts the screen the game activity was asked to start, as the system would. */
    private static void startNext(Activity game) throws Exception {
        // Takes the next intent the game activity queued and builds an activity of the class it
        // names, so that the screen runs its creation and prints its config.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
    }

    @Test
    public void requestListAndHelpCenterShowTheCustomFields() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // UnityPlayerActivity sets UnityPlayer.currentActivity, and the helpers are handed that
        // activity.
        FragmentActivity game = (FragmentActivity) UnityPlayer.currentActivity;
        String userId = FirebaseInstanceId.getInstance().getId();
        // The second argument shows up as the value of the last custom field.
        LorrafenZendeskHelper.showRequestListActivity(game, "nbo_list");
        settle();
        startNext(game);
        LorrafenZendeskHelper.showHelpCenterActivity(game, "nbo_help");
        settle();
        startNext(game);
        // The first custom field carries the Firebase instance id. The value of the second is not
        // checked, so the test matches only up to its key.
        assertTrue(printed(), printed().contains("Zendesk request-list [RequestUiConfig customFields [360000890111="
                + userId + ", 360000836112="));
        assertTrue(printed().contains(", 360021242292=nbo_list]]"));
        assertTrue(printed().contains("Zendesk help-center [RequestUiConfig customFields [360000890111=" + userId));
        assertTrue(printed().contains(", 360021242292=nbo_help]]"));
    }

    @Test
    public void ticketsUpdateRelaysSuccessAndErrorToUnity() {
        ZendeskTicketsUpdateFromUnity fromUnity = new ZendeskTicketsUpdateFromUnity();
        fromUnity.listenerName = "Support";
        fromUnity.callbackName = "OnTickets";
        ZendeskTicketsUpdateCallback callback = fromUnity;
        // OnSuccess relays the count as the message argument.
        callback.OnSuccess(3);
        // OnError sends -1 whatever message it gets.
        callback.OnError("offline");
        assertTrue(printed().contains("UnitySendMessage Support.OnTickets 3\nUnitySendMessage Support.OnTickets -1\n"));
    }
}
