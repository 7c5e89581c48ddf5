/*
 * Exposes static entry points that Unity calls to drive the consent SDK, and reports results back
 * to a named Unity object as UnityMessages. ConsentInit should run first: it can rename the target
 * object, switch logging and, when custom UI is requested, install a ConsentUnityUIController as
 * the remote UI controller. Consent results reach Unity through sendConsentUpdate, and page events
 * coming back from Unity are parsed by onConsentPageEvent and pushed into that controller.
 */
package com.lorrafen.consent.unity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorrafen.consent.Consent;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.model.PageActionEvent;
import com.lorrafen.extensions.LifecycleExtKt;
import com.lorrafen.unity.UnityLog;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityParams;
import com.lorrafen.unity.UnityReflection;
import com.lorrafen.web.ui.WebViewDialog;

import java.util.logging.Level;

@SuppressWarnings({"unused"})
public final class ConsentPlugin {

    // Not final because ConsentInit may replace it; any message sent before that goes to this
    // default name.
    private static String UNITY_OBJECT = "UnityConsentPlugin";

    @SuppressWarnings("FieldCanBeLocal")
    private WebViewDialog mWebViewDialog;
    // Set only when ConsentInit enables custom UI, and read by acquireConsent and
    // onConsentPageEvent.
    private static ConsentUnityUIController mUnityUIController;

    private ConsentPlugin() {
    }

    public static void ConsentInit(String paramsJson) {
        UnityParams params = UnityParams.parse(paramsJson, "couldn't parse init params");

        if (params.has(Constants.UNITY_OBJECT)) {
            UNITY_OBJECT = params.getString(Constants.UNITY_OBJECT);
        }

        if (params.has(Constants.LOGS)) {
            // A true flag maps to Level.ALL and false to Level.OFF, and the level is applied to
            // both UnityLog and ConsentLog.
            Level level = params.getBoolean(Constants.LOGS) ? Level.ALL : Level.OFF;
            UnityLog.setLogLevel(level);
            ConsentLog.setLogLevel(level);
        }

        //Custom UI set by Unity developer.
        if (params.has(Constants.CUSTOM) && params.getBoolean(Constants.CUSTOM)) {
            mUnityUIController = new ConsentUnityUIController(UNITY_OBJECT);
            Consent.getInstance().setRemoteUIController(mUnityUIController);
        }
    }

    public static void subscribeOnConsentChanges() {
        // Each value the consent observable emits is forwarded to Unity as an EConsent message.
        Consent.asConsentObservable()
                .doOnNext(ConsentPlugin::sendConsentUpdate)
                .subscribe();
    }

    public static boolean hasConsent() {
        // Blocks the calling thread until the consent observable emits, then returns that first
        // value after also sending it to Unity.
        return Consent.asConsentObservable()
                .doOnNext(ConsentPlugin::sendConsentUpdate)
                .blockingFirst();
    }

    public static void acquireConsent() {
        FragmentActivity activity = (FragmentActivity) UnityReflection.getUnityActivity();
        if (activity == null) {
            return;
        }

        // Passes mUnityUIController as the UI, so it is null here when custom UI was not enabled;
        // each emitted result is reported to Unity.
        Consent.getInstance().acquireConsentAsObservable(activity, mUnityUIController, false)
                .doOnNext(ConsentPlugin::sendConsentUpdate)
                .subscribe();
    }

    public static void showPrivacyPolicy() {
        FragmentActivity activity = (FragmentActivity) UnityReflection.getUnityActivity();
        if (activity == null) {
            return;
        }

        // The callback given here sends EContactSupport to the Unity object.
        Consent.getInstance().showPrivacyPolicy(() -> new UnityMessage(Constants.EContactSupport).send(UNITY_OBJECT));
    }

    public static void showTerms() {
        FragmentActivity activity = (FragmentActivity) UnityReflection.getUnityActivity();
        if (activity == null) {
            return;
        }

        Consent.getInstance().showTerms();
    }

    /**
     * @param paramsJson string with params
     */
    public static void onConsentPageEvent(String paramsJson) {
        UnityParams params = UnityParams.parse(paramsJson, "couldn't parse onConsentPageEvent params");

        // Missing keys fall back to an empty page id and action zero.
        String pageId = "";
        if (params.has(Constants.CONSENT_PAGE_ID)) {
            pageId = params.getString(Constants.CONSENT_PAGE_ID);
        }

        int action = 0;
        if (params.has(Constants.CONSENT_PAGE_ACTION)) {
            action = params.getInt(Constants.CONSENT_PAGE_ACTION);
        }

        Bundle bundle = new Bundle();
        // 300 is the link click action
        if (action == PageActionEvent.LINK_CLICK) {
            // For a link click that carries a URL, the URL is stored in the bundle under link and
            // opened in a WebViewDialog.
            if (params.has(Constants.CONSENT_CLICK_URL)) {
                String clickUrl = params.getString(Constants.CONSENT_CLICK_URL);
                bundle.putString(Constants.LINK, clickUrl);
                openLink(clickUrl);
            }
        }

        if (pageId.equals("CONSENT_PAGE_ADS_PREFERENCES")) {
            if (params.has(Constants.CONSENT_OPT_OUT)) {
                // On the ads preferences page the opt-out boolean is sent as the string 1 or 0, so
                // true becomes 1.
                bundle.putString(Constants.OPT_OUT, String.valueOf(params.getBoolean(Constants.CONSENT_OPT_OUT) ? 1 : 0));
            }
        }

        // Rebuilds a page from the id alone and pushes it, with the action and bundle, into the
        // custom controller's subject.
        ConsentPage page = ConsentPage.create(pageId).build();
        mUnityUIController.sendPageAction(page, action, bundle);
    }

    private static void sendConsentUpdate(boolean consented) {
        UnityMessage message = new UnityMessage(Constants.EConsent);
        message.put(Constants.CONSENT, consented);
        message.send(UNITY_OBJECT);
    }

    private static void openLink(@NonNull String url) {
        FragmentActivity activity = (FragmentActivity) UnityReflection.getUnityActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // The dialog opens only when isAllowedToShowFragment emits true; a false result is
        // filtered out.
        LifecycleExtKt.isAllowedToShowFragment(activity)
                .filter(allowed -> allowed)
                .doOnSuccess(allowed -> WebViewDialog.showUrl(fm, url))
                .subscribe();
    }

    public static void sendEventWithConsentParams(String paramsJson) {
        Consent.getInstance().sendEventWithConsentParams(paramsJson);
    }

}
