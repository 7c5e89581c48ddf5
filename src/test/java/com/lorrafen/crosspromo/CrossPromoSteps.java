/*
 * Helpers shared by the app-level cross-promo tests, which call them in a fixed order:
 * startWithConsent first, then newSession for each further session. waitFor and the config and
 * collector helpers poll for background work to finish. Several helpers read private fields by
 * reflection along a chain of field names starting at the CrossPromo singleton, so renaming any
 * field in those chains breaks them. installApp and installStore add entries to Robolectric's
 * package manager so app and link checks find them.
 */
package com.lorrafen.crosspromo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrafen.consent.Consent;
import com.lorrafen.crosspromo.config.CrossPromoConfigManager;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.model.PlacementConfig;
import com.lorrafen.crosspromo.unity.CrossPromoPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import host.AppTestBase;

/** Steps the cross-promo tests share. */
final class CrossPromoSteps {

    private CrossPromoSteps() {
    }

    /** The game screen (session 1) with CrossPromoInit made and consent given, so the config refresh runs. */
    static ActivityController<UnityPlayerActivity> startWithConsent() throws Exception {
        // setup() takes the activity through create, start and resume, which is session 1.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The unityObject value "Sdk" is the prefix the tests later find on printed callbacks, as
        // in Sdk.ECrossPromoCallbackChanged.
        CrossPromoPlugin.CrossPromoInit("{\"unityObject\":\"Sdk\",\"logs\":true}");
        // The refresh throttle counts 10 s from the clock's start, which is Robolectric's boot.
        AppTestBase.advance(10000);
        Consent.getInstance().setConsentState("consent_easy", 1);
        Consent.getInstance().setConsentState("consent_ads", 1);
        // Settling lets the refresh triggered by consent and its requests run before returning.
        AppTestBase.settle();
        return game;
    }

    static void newSession(ActivityController<UnityPlayerActivity> game) throws Exception {
        // The activity is stopped before the clock moves, so coming back counts as a new session.
        game.pause().stop();
        // 11 s is more than the 10 s throttle that startWithConsent waits out.
        AppTestBase.advance(11000);
        // restart() starts the activity itself.
        game.restart().resume();
        AppTestBase.settle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 100 settle rounds and returns quietly if the condition never holds, so
        // callers must assert afterwards.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            AppTestBase.settle();
        }
    }

    /** The config CrossPromo's campaign choice reads. */
    static CrossPromoConfig promoConfig() throws Exception {
        // Walks from CrossPromo to crossPromoManager, then its campaignProviderManager, then its
        // configManager.
        return ((CrossPromoConfigManager) field(CrossPromo.getInstance(), "crossPromoManager",
                "campaignProviderManager", "configManager")).getConfig();
    }

    /** Waits until the promo config is fetched and mapped. */
    static void waitForPromoConfig() throws Exception {
        waitFor(() -> promoConfig().getMainConfig().isEnabled());
    }

    /** The WebView the cache collector has loading a campaign page (Robolectric's WebView loads nothing). */
    static WebView collectorPage() throws Exception {
        Callable<WebView> page = () -> (WebView) field(CrossPromo.getInstance(), "crossPromoManager", "cacheManager",
                "cacheAddProcessor", "campaignCacheUrlsCollector", "webView");
        // Both the field and its loaded URL are checked, since the WebView can exist before it has
        // loaded anything.
        waitFor(() -> page.call() != null && shadowOf(page.call()).getLastLoadedUrl() != null);
        return page.call();
    }

    /** Plays the collector's page load as a campaign page asking for its stylesheet would; returns the page URL. */
    static String playCachePage() throws Exception {
        WebView page = collectorPage();
        WebViewClient client = shadowOf(page).getWebViewClient();
        String url = shadowOf(page).getLastLoadedUrl();
        // The page and then its stylesheet are requested through the client before onPageFinished,
        // which yields the two URLs the cache maps.
        client.shouldInterceptRequest(page, url);
        client.shouldInterceptRequest(page, url.replace("index.html", "style.css"));
        client.onPageFinished(page, url);
        return url;
    }

    static List<String> ids(PlacementConfig placement) {
        List<String> ids = new ArrayList<>();
        for (Campaign campaign : placement.getCampaigns()) {
            ids.add(campaign.getId());
        }
        return ids;
    }

    /**
     * Only the package name is set, which is enough for the package manager to list it as
     * installed.
     */
    static void installApp(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** A store app that opens the given link. */
    static void installStore(String link) {
        // Registers a Play Store activity for ACTION_VIEW on exactly this link; the app's own
        // ApplicationInfo fills the required field.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), store);
    }

    /**
     * Follows the names left to right, reading each from the object the previous one returned. For
     * each name it searches the runtime class and then its superclasses for a declared field. If
     * none declares it, getDeclaredField on Object throws NoSuchFieldException, and a null value
     * mid-chain makes the next getClass throw.
     */
    static Object field(Object object, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = object.getClass();
            // The loop also stops at Object, whose superclass is null.
            while (type.getSuperclass() != null && !hasField(type, name)) {
                type = type.getSuperclass();
            }
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            object = field.get(object);
        }
        return object;
    }

    /**
     * Checks only fields this exact class declares, not inherited ones.
     */
    private static boolean hasField(Class<?> type, String name) {
        try {
            type.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
