/*
 * Static helpers shared by the consent tests. They find a screen's ConsentDialog fragment by its
 * tag and read or click on it, start the activity another one asked for, and poll with
 * AppTestBase.settle until a condition holds. Every action settles afterwards, so callers see its
 * result.
 */
package com.lorrafen.consent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.web.ui.WebViewDialog;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import host.AppTestBase;

/** Test helpers: the consent dialog of a screen, its page, its buttons and links. */
final class ConsentScreens {

    private ConsentScreens() {
    }

    /** Lets the app run until the condition holds (at most 10 s: the region check and uploads are real requests). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Returns either way after 10 s, so a condition that is still false shows up as the next
        // assertion failing, not here.
        while (!condition.getAsBoolean() && System.currentTimeMillis() - start < 10000) {
            AppTestBase.settle();
        }
    }

    /** Starts the screen that activity asked for, as the system would. */
    static <T extends Activity> T startNext(Activity activity, Class<T> type) throws InterruptedException {
        // Takes the recorded start intent only once one is queued, and throws if it is missing or
        // names another class.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        // Built with that intent, so the screen gets whatever extras the caller put in it.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        AppTestBase.settle();
        return screen;
    }

    static ConsentDialog dialog(FragmentActivity activity) {
        return (ConsentDialog) activity.getSupportFragmentManager().findFragmentByTag("ConsentDialog");
    }

    /** The id of the page the dialog shows, or null when no dialog is shown. */
    static String page(FragmentActivity activity) {
        ConsentDialog dialog = dialog(activity);
        // A dialog that is not added counts as no page, whether it was dismissed or not yet
        // attached.
        if (dialog == null || !dialog.isAdded()) {
            return null;
        }
        // The page id comes from the dialog's "CONSENT_PAGE" argument, not from its views.
        return dialog.getArguments().<ConsentPage>getParcelable("CONSENT_PAGE").getId();
    }

    static void click(FragmentActivity activity, int id) throws InterruptedException {
        dialog(activity).requireView().findViewById(id).performClick();
        AppTestBase.settle();
    }

    /** Clicks the message's link with that href ("" is the link to the page's options). */
    static void clickLink(FragmentActivity activity, String href) throws InterruptedException {
        TextView message = dialog(activity).requireView().findViewById(R.id.tvMessage);
        // Looks through the message's URLSpans for an exact href match and clicks the first one
        // found, as a tap would.
        for (URLSpan span : ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)) {
            if (span.getURL().equals(href)) {
                span.onClick(message);
                AppTestBase.settle();
                return;
            }
        }
        throw new AssertionError("no link " + href + " in " + message.getText());
    }

    static String webDialogUrl(FragmentActivity activity) {
        WebViewDialog web = (WebViewDialog) activity.getSupportFragmentManager().findFragmentByTag("WebViewDialog");
        // Null when no web dialog is attached.
        return web != null && web.isAdded() ? web.getUrl() : null;
    }
}
