/*
 * Drives the consent dialog flow. startFlow picks the first page from stored preference values,
 * then reacts to page actions streamed from the UI controller. It moves between five prebuilt
 * pages, writes consent results through Consent, and logs each step through ConsentLogger. Pages
 * are told apart by the string id given to ConsentPage.create, so the ids in the constructor, the
 * dispatch switch and ConsentLogger.logLinkClick must match. startFlow must run before any action
 * or reset, since it sets the UI controller they use; reset ends the flow by clearing the
 * subscription and closing the UI.
 */
package com.lorrafen.consent;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorrafen.consent.analytics.ConsentLogger;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.model.PageAction;
import com.lorrafen.consent.model.PageActionEvent;
import com.lorrafen.consent.state.ConsentState;
import com.lorrafen.consent.state.GDPRState;
import com.lorrafen.consent.ui.UIControllerContract;
import com.lorrafen.extensions.LifecycleExtKt;
import com.lorrafen.extensions.TextExtKt;
import com.lorrafen.web.ui.WebViewDialog;
import com.f2prateek.rx.preferences2.Preference;

import io.reactivex.disposables.CompositeDisposable;

class ConsentFlowManager {

    /**
     * Last web dialog opened by openLink, kept so the next link can dismiss it before showing a
     * new one.
     */
    private WebViewDialog mWebViewDialog;

    /**
     * Holds the page-action subscription made in startFlow; reset uses clear rather than dispose,
     * so the same composite accepts a new subscription when startFlow runs again.
     */
    private CompositeDisposable mFlowDisposable;

    private final Preference<Integer> mGDPRStatePref;
    private final Preference<Boolean> mLimitAdTrackingPref;
    private final Preference<Integer> mConsentEasyStatePref;
    private final Preference<Integer> mConsentAdsStatePref;
    private final Preference<Boolean> mGDPRPassedPref;
    private final Preference<Boolean> mConsentAdsVisiblePref;

    private final ConsentPage mConsentEasyPage;
    private final ConsentPage mConsentEasyMorePage;
    private final ConsentPage mConsentAdsPage;
    private final ConsentPage mConsentAdsMorePage;
    private final ConsentPage mConsentAdsPreferencesPage;

    private final ConsentLogger mLogger;

    private FragmentActivity mActivity;

    /**
     * In-memory flag set when the ads page opens and cleared when ads consent is accepted or
     * saved. Unlike mConsentAdsVisiblePref it is not persisted; startFlow uses it to show the ads
     * page again within the same process.
     */
    private boolean mConsentAdsVisibleNow;

    private UIControllerContract mUIController;

    /**
     * Builds the five pages once, and every show call reuses these instances. The string ids set
     * here are the keys matched in onPageActionPerformed.
     */
    ConsentFlowManager(
            Context app,
            Preference<Integer> gdprStateRx,
            Preference<Boolean> limitAdTrackingRx,
            Preference<Integer> consentEasyRx,
            Preference<Integer> consentAdsRx,
            Preference<Boolean> isGdprPassedRx,
            Preference<Boolean> isConsentAdsVisibleRx,
            ConsentLogger logger) {
        mGDPRStatePref = gdprStateRx;
        mLimitAdTrackingPref = limitAdTrackingRx;
        mConsentEasyStatePref = consentEasyRx;
        mConsentAdsStatePref = consentAdsRx;
        mGDPRPassedPref = isGdprPassedRx;
        mConsentAdsVisiblePref = isConsentAdsVisibleRx;
        mLogger = logger;
        mFlowDisposable = new CompositeDisposable();

        mConsentEasyPage = ConsentPage.create("CONSENT_PAGE_EASY")
                .setTitle(R.string.eb_consent_easy_title)
                .appendMessage(R.string.eb_consent_easy_page_1)
                .setBtnPositive(R.string.eb_consent_accept)
                .build();

        mConsentEasyMorePage = ConsentPage.create("CONSENT_PAGE_EASY_OPTIONS")
                .appendMessage(R.string.eb_consent_easy_page_2)
                .setBtnPositive(R.string.eb_consent_close)
                .build();

        mConsentAdsPage = ConsentPage.create("CONSENT_PAGE_ADS")
                .setTitle(R.string.eb_consent_ads_title)
                .appendMessage(R.string.eb_consent_ads_page_1)
                .setBtnPositive(R.string.eb_consent_accept)
                .build();

        // Three buttons: positive opens preferences, options opens the privacy link, and negative
        // returns to the first ads page.
        mConsentAdsMorePage = ConsentPage.create("CONSENT_PAGE_ADS_OPTIONS")
                .setTitle(R.string.eb_consent_ads_title)
                .appendMessage(R.string.eb_consent_ads_options_page)
                .setBtnPositive(R.string.eb_consent_ads_preferences_title)
                .setBtnOptions(R.string.eb_consent_learn_more)
                .setBtnNegative(R.string.eb_consent_back)
                .build();

        // Carries the opt-out switch; its negative button is the save-and-exit action that stores
        // the ads consent result.
        mConsentAdsPreferencesPage = ConsentPage.create("CONSENT_PAGE_ADS_PREFERENCES")
                .setTitle(R.string.eb_consent_ads_preferences_title)
                .appendMessage(R.string.eb_consent_ads_preferences_page_1)
                .setNotes(R.string.eb_consent_ads_preferences_page_2)
                .setSwitch(R.string.eb_consent_ads_preferences_switch)
                .setBtnPositive(R.string.eb_consent_back)
                .setBtnNegative(R.string.eb_consent_save_exit)
                .setSwitchChecked(false)
                .build();
    }

    /**
     * Returns without subscribing if the activity is already dead. Otherwise it subscribes to page
     * actions before showing a page, so that actions from the shown page are handled.
     */
    void startFlow(FragmentActivity activity, UIControllerContract uiController) {
        if (LifecycleExtKt.isActivityDead(activity)) {
            ConsentLog.v("isActivityDead");
            return;
        }

        mActivity = activity;
        mUIController = uiController;

        mFlowDisposable.add(mUIController.asPageActionsObservable()
                .doOnNext(this::onPageActionPerformed)
                .doOnError(throwable -> ConsentLog.e("Error on page actions observable", throwable))
                .subscribe());

        // Terms come first: while the easy state is UNKNOWN only the terms page is shown, and the
        // ads page follows once terms are accepted. Otherwise the ads page is shown if consent is
        // needed, the persisted flag is set, or it was open earlier in this process. If none of
        // these holds, no page is shown and the subscription stays until reset.
        if (isConsentEasyNecessary()) {
            //Show Terms to new users
            mUIController.showConsentEasyPage(mConsentEasyPage);
        } else if (isConsentAdsNecessary() || mConsentAdsVisiblePref.get() || mConsentAdsVisibleNow) {
            mUIController.showConsentAdsPage(mConsentAdsPage);
        }
    }

    /**
     * Handles one action from the UI controller. Link clicks with data are handled the same way
     * for every page and end processing. Other actions are dispatched by page id and then by
     * event; any pair without a case is ignored.
     */
    private void onPageActionPerformed(PageAction pageAction) {
        ConsentPage consentPage = pageAction.getPage();
        int consentAction = pageAction.getActionEvent();
        // Link clicked inside a page
        if (consentAction == PageActionEvent.LINK_CLICK && pageAction.hasData()) {
            String link = pageAction.getData("link");
            // Only non-empty links are logged, but the action returns either way.
            if (TextExtKt.nonEmpty(link)) {
                mLogger.logLinkClick(link, consentPage.getId());
            }
            return;
        }

        switch (consentPage.getId()) {
            case "CONSENT_PAGE_EASY":
                // first Terms screen
                switch (consentAction) {
                    case PageActionEvent.OPEN:
                        mLogger.logTermsImpression();
                        break;

                    case PageActionEvent.OPTIONS:
                        //Show additional info about Terms
                        mUIController.showConsentEasyOptionsPage(mConsentEasyMorePage);
                        break;

                    case PageActionEvent.POSITIVE:
                        Consent.getInstance().setConsentState("consent_easy", ConsentState.ACCEPTED);
                        mLogger.logTermsAccepted();

                        //Show AdsConsent for EEA users
                        if (isConsentAdsNecessary() || mConsentAdsVisiblePref.get()) {
                            mUIController.showConsentAdsPage(mConsentAdsPage);
                        } else {
                            reset();
                        }
                        break;
                }
                break;

            case "CONSENT_PAGE_EASY_OPTIONS":
                //Additional info about Terms
                switch (consentAction) {
                    case PageActionEvent.OPEN:
                        mLogger.logTermsOptionsImpression();
                        break;

                    case PageActionEvent.POSITIVE:
                        //Return to the Terms screen
                        mUIController.showConsentEasyPage(mConsentEasyPage);
                        break;
                }
                break;

            case "CONSENT_PAGE_ADS":
                //Initial AdsConsent page
                switch (consentAction) {
                    case PageActionEvent.OPEN:
                        // The persisted flag is raised only while GDPR is not yet passed, so a
                        // later startFlow, even in a new process, shows the ads page again.
                        if (!mGDPRPassedPref.get()) {
                            mConsentAdsVisiblePref.set(true);
                        }
                        mConsentAdsVisibleNow = true;
                        mLogger.logAds1Impression();
                        break;

                    case PageActionEvent.OPTIONS:
                        //Show additional info about AdsConsent
                        mUIController.showConsentAdsOptionsPage(mConsentAdsMorePage);
                        break;

                    case PageActionEvent.POSITIVE:
                        Consent.getInstance().setConsentState("consent_ads", ConsentState.ACCEPTED);
                        mLogger.logAdsAccepted();

                        // Clearing the in-memory flag means a later startFlow in this process
                        // reopens the ads page only if the stored state or persisted flag still
                        // calls for it.
                        mConsentAdsVisibleNow = false;
                        reset();
                        break;
                }
                break;

            case "CONSENT_PAGE_ADS_OPTIONS":
                //More AdsConsent's options
                switch (consentAction) {
                    case PageActionEvent.OPEN:
                        mLogger.logAds2Impression();
                        break;

                    case PageActionEvent.POSITIVE:
                        //Open AdsConsent preferences
                        mUIController.showConsentAdsPreferencesPage(mConsentAdsPreferencesPage);
                        break;

                    case PageActionEvent.NEGATIVE:
                        //Return to the initial AdsConsent page
                        mUIController.showConsentAdsPage(mConsentAdsPage);
                        break;

                    // Opens the targeted-ads privacy page in a web dialog and logs it as a link
                    // click for this page, which logLinkClick reports as screen ads_2.
                    case PageActionEvent.OPTIONS:
                        //Show user privacy
                        mLogger.logLinkClick("https://vendor.example/privacy#targeted_ad", mConsentAdsMorePage.getId());
                        openLink("https://vendor.example/privacy#targeted_ad");
                        break;
                }
                break;

            case "CONSENT_PAGE_ADS_PREFERENCES":
                //AdsConsentPreferences screen
                switch (consentAction) {
                    case PageActionEvent.OPEN:
                        mLogger.logAds3Impression();
                        break;

                    case PageActionEvent.POSITIVE:
                        //Return to the ads options page
                        mUIController.showConsentAdsOptionsPage(mConsentAdsMorePage);
                        break;

                    // Save and exit reads the switch result from the opt_out data. isOptOut
                    // defaults to true, so missing data or a missing key stores REJECTED. When the
                    // key is present, only the string 1 counts as opt-out; for example, opt_out 0
                    // stores ACCEPTED and logs option_state 0.
                    case PageActionEvent.NEGATIVE:
                        //Save AdsConsent state in storage
                        boolean isOptOut = true;

                        if (pageAction.hasData() && pageAction.getData("opt_out") != null) {
                            isOptOut = "1".equals(pageAction.getData("opt_out"));
                        }
                        Consent.getInstance().setConsentState("consent_ads", isOptOut ? ConsentState.REJECTED : ConsentState.ACCEPTED);

                        mConsentAdsVisibleNow = false;
                        mLogger.logSave(isOptOut);
                        reset();
                        break;
                }
                break;

            // An id not built in the constructor only logs an error, and the action is ignored.
            default:
                ConsentLog.e("Unknown Consent Page ", consentPage.getId());
                break;
        }
    }

    /**
     * Clears the subscription first so that no further page actions are handled, then closes the
     * UI. mUIController must already have been set by startFlow.
     */
    void reset() {
        ConsentLog.v("Reset consent UI acquire");

        mFlowDisposable.clear();
        mUIController.close();
    }

    public boolean isConsentAdsVisibleNow() {
        return mConsentAdsVisibleNow;
    }

    private boolean isConsentEasyNecessary() {
        return mConsentEasyStatePref.get() == ConsentState.UNKNOWN;
    }

    /**
     * Needed only when GDPR applies, ad tracking is not limited, and the stored ads state is still
     * UNKNOWN. For example, APPLIES with limit ad tracking on gives false.
     */
    private boolean isConsentAdsNecessary() {
        return mGDPRStatePref.get() == GDPRState.APPLIES
                && !mLimitAdTrackingPref.get()
                && mConsentAdsStatePref.get() == ConsentState.UNKNOWN;
    }

    /**
     * Shows nothing if no activity was set or it is dead. A previous dialog that is still added is
     * dismissed first, allowing state loss, so the new dialog replaces it.
     */
    private void openLink(String url) {
        if (mActivity == null) {
            return;
        }
        if (LifecycleExtKt.isActivityDead(mActivity)) {
            return;
        }
        if (mWebViewDialog != null
                && mWebViewDialog.isAdded()) {
            mWebViewDialog.dismissAllowingStateLoss();
        }

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        mWebViewDialog = WebViewDialog.showUrl(fragmentManager, url);
    }
}
