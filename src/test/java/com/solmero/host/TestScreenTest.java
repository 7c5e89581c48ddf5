/*
 * Starts the manifest's launcher activity and checks its grid size, its version text and one
 * button of each kind. Consent is granted through the consent screen so that ads start with the
 * config's ads1. The interstitial and rewarded buttons each open a MoPub screen that the test
 * closes, and each must then emit SHOWN. The banner button adds a BannerSwitcher, the link button
 * sends a VIEW intent, and the splash button starts the game and finishes the launcher screen.
 */
package com.solmero.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.banner.BannerSwitcher;
import com.lorrafen.consent.ConsentActivity;
import com.lorrafen.consent.ConsentDialog;
import com.lorrafen.web.utils.DeviceInfo;
import com.mopub.mobileads.MoPubActivity;
import com.smaato.soma.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppTestBase;

/**
 * The launcher screen: its grid of placement buttons and the version text; a tap of each kind shows its ad; the link
 * button opens its address and the Splash button starts the game and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TestScreenTest extends AppTestBase {

    /**
     * The value the interstitial and rewarded observables are expected to emit once an ad has been
     * shown and closed.
     */
    private static final int SHOWN = 5;

    @Test
    public void launcherScreenFillsGridShowsVersionAndEachKindOfButtonShowsItsAd() throws Exception {
        server.setCountry("127.0.0.1", "US");
        advance(10000); // past the config's 10 s request throttle, counted from boot
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is found through the package manager, so the test follows whatever
        // the manifest declares.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
        Activity screen = controller.get();
        settle();

        GridView grid = screen.findViewById(R.id.base_list_gridview);
        // The grid holds 21 placement buttons.
        assertEquals(21, grid.getAdapter().getCount());
        assertEquals(new DeviceInfo(screen).getAdsModuleVersion(),
                ((TextView) screen.findViewById(R.id.textView)).getText().toString());
        // Opening the launcher already asks for a banner, as the printed log shows.
        assertTrue(printed().contains("SDKAssist showBanner"));

        // Ads start after the first granted consent (here through the consent screen) and take the config's ads1.
        controller.pause();
        // The launcher is paused first, then the consent screen is built over it, in the order the
        // system would follow.
        ActivityController<ConsentActivity> consent = Robolectric.buildActivity(ConsentActivity.class).setup();
        settle();
        ((ConsentDialog) consent.get().getSupportFragmentManager().findFragmentByTag("ConsentDialog"))
                .requireView().findViewById(com.lorrafen.consent.R.id.btnPositive).performClick();
        advance(1000);
        // The consent screen pauses, the launcher resumes and only then is the consent screen
        // stopped and destroyed, the same order as a real return.
        consent.pause();
        controller.resume();
        consent.stop().destroy();
        // Blocks until the ad SDK has finished initialising, since the enable calls below need it.
        EBAds.getInitCompletable().blockingAwait();
        EBAds.enableInterstitial();
        EBAds.enableRewardedVideo();
        EBAds.enableBanner();
        advance(21000); // interstitial_delay 30 counts from boot
        // Copy-on-write lists, because the observables may emit on another thread while the test
        // reads.
        List<Integer> interstitial = new CopyOnWriteArrayList<>();
        List<Integer> rewarded = new CopyOnWriteArrayList<>();
        // Both subscriptions are made before any tap, so the SHOWN emissions are caught.
        EBAds.asInterstitialObservable().subscribe(interstitial::add);
        EBAds.asRewardedObservable().subscribe(rewarded::add);

        // The button whose tap opens the interstitial, as the check below confirms.
        tap(grid, "Home插屏");
        closeAd(openAd(controller), controller);
        assertTrue(interstitial.contains(SHOWN));
        tap(grid, "普通激励视频");
        closeAd(openAd(controller), controller);
        assertTrue(rewarded.contains(SHOWN));
        tap(grid, "定時橫幅");
        FrameLayout content = screen.findViewById(android.R.id.content);
        // The banner is added as the last child of the launcher's content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof BannerSwitcher);

        tap(grid, "外链黑");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link button starts a VIEW intent for its address.
        assertEquals("https://www.google.com", link.getDataString());
        tap(grid, "开屏");
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The splash intent resolves to an entry whose target activity is UnityPlayerActivity.
        assertEquals(UnityPlayerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(splash, 0).activityInfo.targetActivity);
        // Starting the game also finishes the launcher screen.
        assertTrue(screen.isFinishing());
    }

    /**
     * Clicks the first laid-out grid button whose text matches the label and lets the looper
     * settle. It fails the test if no such button exists.
     */
    private static void tap(GridView grid, String label) throws InterruptedException {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = (Button) grid.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                settle();
                return;
            }
        }
        // Fails the test when no button shows this label.
        throw new AssertionError("no button " + label);
    }

    /** Opens the ad screen EBAds asked for over the launcher screen, as the system would. */
    private static ActivityController<MoPubActivity> openAd(ActivityController<? extends Activity> screen)
            throws InterruptedException {
        Intent intent;
        // Skips queued intents for other activities until the MoPub one turns up.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(MoPubActivity.class.getName()));
        // Pauses the launcher, sets up the ad and then stops the launcher, as the system orders
        // activity switches.
        screen.pause();
        ActivityController<MoPubActivity> ad = Robolectric.buildActivity(MoPubActivity.class, intent).setup();
        screen.stop();
        settle();
        return ad;
    }

    private static void closeAd(ActivityController<MoPubActivity> ad, ActivityController<? extends Activity> screen)
            throws InterruptedException {
        // The ad finishes first, then the launcher comes back to the front before the ad is
        // stopped and destroyed, as a real close would run.
        ad.get().finish();
        ad.pause();
        screen.restart().start().resume();
        ad.stop().destroy();
        settle();
    }
}
