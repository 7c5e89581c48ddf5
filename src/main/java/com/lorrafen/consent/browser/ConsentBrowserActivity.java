/*
 * Shows a consent settings web page in a WebView and loads it only after gathering identification
 * and consent values to send as request headers. onCreate reads the URL extra and sets up the
 * WebView client. makeRequest then zips four asynchronous sources into a header map, loads the
 * page and arms a timeout that onPageFinished cancels. Each navigation passes through
 * shouldOverrideUrlLoading, which records viewed documents and handles "action" URLs that change
 * ad consent, erase data, open another same-origin page, run the support callback or log events.
 * Load failures and timeouts show a non-cancelable dialog whose OK finishes the screen.
 */
package com.lorrafen.consent.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.Consent;
import com.lorrafen.consent.R;
import com.lorrafen.consent.analytics.AdEvent;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.state.ConsentState;
import com.lorrafen.consent.state.GDPRState;
import com.lorrafen.consent.utils.AppUtils;
import com.lorrafen.extensions.AppExtKt;
import com.lorrafen.extensions.ViewExtKt;
import com.lorrafen.web.identification.Identification;
import com.lorrafen.web.utils.HostUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app privacy settings panel.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ConsentBrowserActivity extends AppCompatActivity {

    /**
     * Milliseconds given to postDelayed: if 10 seconds pass without onPageFinished, the page is
     * hidden and the error dialog appears.
     */
    private static final int WEBVIEW_TIMEOUT = 10000;
    /**
     * Static, so every instance shares it; the two-argument open reuses whatever value is stored,
     * and the support action runs it once and then clears it.
     */
    @Nullable
    private static Runnable sOpenSupportAction;

    protected Consent mConsent;
    protected Disposable mRequestDisposable;

    protected WebView mWebView;
    protected ProgressBar mProgressBar;

    /**
     * Bound to the main looper so the timeout runs on the UI thread, where the WebView and dialogs
     * are touched.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only if neither onPageFinished nor onDestroy has removed it first.
     */
    private final Runnable mTimeoutRunnable = () -> {
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
        showErrorDialog();
    };
    /**
     * Set while the data-deletion flow is on its second screen so that back presses are ignored;
     * changeBackButtonStateIfNeeded sets and clears it.
     */
    private boolean mIsBackButtonBlocked;
    /**
     * Base for isSameOrigin; it stays null when onCreate rejects an empty URL.
     */
    @Nullable
    private String mUrl;

    /**
     * Overwrites the shared callback before starting, so passing null clears any earlier one.
     */
    public static void open(@NonNull final Activity activity, @Nullable final Runnable onSuccess, @NonNull final String url) {
        final Bundle bundle = new Bundle();
        sOpenSupportAction = onSuccess;
        bundle.putString(ConsentRepositories.URL, url);
        final Intent intent = new Intent(activity, ConsentBrowserActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Carries over the stored support callback to the new screen, as a goto link does.
     */
    public static void open(@NonNull final Activity activity, @NonNull final String url) {
        open(activity, sOpenSupportAction, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eb_consent_settings);
        // Phones are locked to portrait, while tablets keep any orientation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mWebView = findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);
        mConsent = Consent.getInstance();

        final Bundle bundle = getIntent().getExtras();
        final String url = bundle != null ? bundle.getString(ConsentRepositories.URL) : null;
        // A missing or empty URL finishes at once, leaving mUrl null and the WebView unconfigured.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        mUrl = url;

        setupWebView(mWebView);
        makeRequest(mWebView, url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a header request still in flight so it can't load into a destroyed WebView.
        if (mRequestDisposable != null) {
            mRequestDisposable.dispose();
            mRequestDisposable = null;
        }
        // A pending timeout would otherwise show a dialog after destruction.
        mUiHandler.removeCallbacks(mTimeoutRunnable);
        ViewExtKt.removeFromParent(mWebView, true);
        mWebView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (mIsBackButtonBlocked) {
            return;
        }
        super.onBackPressed();
    }

    private void setupWebView(@NonNull final WebView webView) {
        // No cache, so each opening fetches the current settings from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ConsentBrowserClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mUiHandler.removeCallbacks(mTimeoutRunnable);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            protected boolean shouldOverrideUrlLoading(String url) {
                // Anything thrown while handling the URL, Error included, is logged, and the URL
                // is left to the WebView to load.
                try {
                    return ConsentBrowserActivity.this.shouldOverrideUrlLoading(url);
                } catch (Error | Exception e) {
                    ConsentLog.e(e.getMessage(), e);
                    return false;
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only the page itself failing ends the screen, not one of its resources.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                    ConsentBrowserActivity.this.showErrorDialog();
                }
            }

            @Override
            protected void onReceivedError(int errorCode) {
                // Unlike the HTTP error path, this hides the page and shows the dialog without
                // checking which frame failed.
                ConsentLog.w("onReceivedError: %d", errorCode);
                webView.setVisibility(View.GONE);
                ConsentBrowserActivity.this.showErrorDialog();
            }
        });
    }

    /**
     * Works asynchronously and keeps the subscription in mRequestDisposable so onDestroy can
     * cancel it.
     */
    private void makeRequest(@NonNull final WebView webView, @NonNull final String url) {
        final Identification identification = Identification.getInstance();

        // Waits for the first value of all four sources. The load and the timeout start only after
        // every header value is known; when one can't be had, the error dialog closes the screen.
        mRequestDisposable = Single.zip(
                identification.getFirebaseInstanceId(),
                identification.getAdInfoActual(),
                mConsent.getConsentAdsObservable().map(v -> v == ConsentState.ACCEPTED).firstOrError(),
                mConsent.getGDPRAppliesObservable().firstOrError(),
                (instanceId, adInfo, personalizeAd, gdprApplies) -> {
                    // For example, with ad consent ACCEPTED, limit-ad-tracking off and GDPR
                    // applying, the map holds LAT "0", Personalize-Ad "1" and Gdpr-Applies "1";
                    // any GDPR state other than APPLIES gives "0".
                    final Map<String, String> headers = new HashMap<>();
                    headers.put(ConsentRepositories.INSTALLATION_ID, instanceId);
                    headers.put(ConsentRepositories.ADVERTISING_ID, adInfo.getId());
                    headers.put(ConsentRepositories.PLATFORM, "android");
                    headers.put(ConsentRepositories.LIMIT_AD_TRACKING, adInfo.isLimitAdTrackingEnabled() ? "1" : "0");
                    headers.put(ConsentRepositories.PERSONALIZE_AD, personalizeAd ? "1" : "0");
                    headers.put(ConsentRepositories.DOMAIN, HostUtils.getDomainName(webView.getContext()));
                    headers.put(ConsentRepositories.GDPR_APPLIES, gdprApplies == GDPRState.APPLIES ? "1" : "0");
                    return headers;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(headers -> ConsentLog.i("Loading url: %s [%s]", url, headers))
                .doOnSuccess(headers -> {
                    // Runs on the main thread because of observeOn, and the timeout is armed only
                    // once the load has started.
                    webView.loadUrl(url, headers);
                    mUiHandler.postDelayed(mTimeoutRunnable, WEBVIEW_TIMEOUT);
                })
                .doOnError(e -> ConsentLog.e("Error on loading url headers", e))
                .subscribe(headers -> { }, e -> showErrorDialog());
    }

    /**
     * Returns true for every action-scheme URL with a host, including unknown hosts, which are
     * then silently consumed; any other URL returns false and loads normally.
     */
    protected boolean shouldOverrideUrlLoading(final String url) {
        // Matches exact strings, so URL_PRIVACY_TARGETED_AD with its fragment records nothing. A
        // null url makes the switch throw, and the wrapper then returns false.
        switch (url) {
            case ConsentRepositories.URL_PRIVACY_SETTINGS_PROD:
            case ConsentRepositories.URL_PRIVACY_SETTINGS_TEST:
                mConsent.setPrivacyPolicyViewed();
                break;
            case ConsentRepositories.URL_TERMS:
                mConsent.setTermsViewed();
                break;
            case ConsentRepositories.URL_PRIVACY:
                mConsent.setPrivacyPolicyViewed();
                break;
        }

        final Uri uri = Uri.parse(url);
        if (ConsentRepositories.SCHEME_ACTION.equals(uri.getScheme()) &&
                !TextUtils.isEmpty(uri.getHost())) {
            ConsentLog.i("Override url: %s", url);
            switch (uri.getHost()) {
                case ConsentRepositories.ACTION_GOTO:
                    final String targetUrl = uri.getQueryParameter(ConsentRepositories.URL);
                    // Opens a new screen on top only for a target on the same scheme and host as
                    // this screen's page; other targets are logged and empty ones are ignored.
                    if (!TextUtils.isEmpty(targetUrl) && isSameOrigin(targetUrl)) {
                        open(ConsentBrowserActivity.this, targetUrl);
                    } else if (!TextUtils.isEmpty(targetUrl)) {
                        ConsentLog.w("Ignored goto url: %s", targetUrl);
                    }
                    break;
                case ConsentRepositories.ACTION_ADS_SETTINGS:
                    final String status = uri.getQueryParameter(ConsentRepositories.STATUS);
                    // Any other status value, or none at all, leaves ad consent unchanged.
                    if (ConsentRepositories.STATUS_OFF.equals(status)) {
                        mConsent.setConsentState("consent_ads", ConsentState.REJECTED);
                    } else if (ConsentRepositories.STATUS_ON.equals(status)) {
                        mConsent.setConsentState("consent_ads", ConsentState.ACCEPTED);
                    }
                    break;
                case ConsentRepositories.ACTION_ERASE_DATA:
                    // Data is erased first; the dialog's OK then clears application data and
                    // restarts the app.
                    mConsent.eraseData();
                    showDeleteDataDialog();
                    break;
                case ConsentRepositories.ACTION_SUPPORT:
                    // The screen finishes before the callback runs, and the callback is cleared so
                    // a later support action on any instance does nothing.
                    finish();
                    if (sOpenSupportAction != null) {
                        sOpenSupportAction.run();
                        sOpenSupportAction = null;
                    }
                    break;
                case ConsentRepositories.ACTION_EVENT:
                    processActionEvent(uri);
                    break;
            }
            return true;
        }
        return false;
    }

    private boolean isSameOrigin(@NonNull String targetUrl) {
        if (mUrl == null) {
            return false;
        }
        final Uri base = Uri.parse(mUrl);
        final Uri target = Uri.parse(targetUrl);
        return base.getHost() != null
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost());
    }

    /**
     * Requires a name parameter; every other parameter is copied into the event using its first
     * value.
     */
    private void processActionEvent(@NonNull Uri uri) {
        final String name = uri.getQueryParameter(ConsentRepositories.NAME);
        if (name == null) {
            return;
        }

        changeBackButtonStateIfNeeded(name, uri);

        final Event.Builder eventBuilder = new Event.Builder(name);
        for (String param : uri.getQueryParameterNames()) {
            if (!ConsentRepositories.NAME.equals(param)) {
                eventBuilder.set(param, uri.getQueryParameter(param));
            }
        }
        Consent.getInstance().getLogger().logSettingsEvent(eventBuilder);
    }

    /**
     * A missing or non-numeric screen parses as 0, so only delete_yes with screen=2 blocks back;
     * oops unblocks it, and other events leave it unchanged.
     */
    private void changeBackButtonStateIfNeeded(String name, Uri uri) {
        final String screen = uri.getQueryParameter(ConsentRepositories.SCREEN);
        if (AdEvent.gdpr_settings_delete_yes.name().equals(name) &&
                tryParseInt(screen, 0) == 2) {
            mIsBackButtonBlocked = true;
        } else if (AdEvent.gdpr_settings_oops.name().equals(name)) {
            mIsBackButtonBlocked = false;
        }
    }

    private int tryParseInt(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    private void showErrorDialog() {
        // Skipped once finishing, for example when an error arrives after a dialog's OK has
        // already called finish.
        if (isFinishing()) {
            return;
        }
        showBlockingDialog(
                R.string.eb_consent_error_title,
                R.string.eb_consent_error_no_connection,
                (dialog, which) -> finish());
    }

    private void showDeleteDataDialog() {
        showBlockingDialog(
                0,
                R.string.eb_consent_delete_data_title,
                (dialog, which) -> {
                    AppUtils.clearApplicationData(ConsentBrowserActivity.this);
                    AppExtKt.restartApplication(ConsentBrowserActivity.this);
                });
    }

    /**
     * Zero ids are skipped; because the dialog can't be cancelled, only OK dismisses it and runs
     * onClick.
     */
    private void showBlockingDialog(@StringRes int title, @StringRes int message, @NonNull DialogInterface.OnClickListener onClick) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(android.R.string.ok, onClick)
                .setCancelable(false)
                .create()
                .show();
    }
}
