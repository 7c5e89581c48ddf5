/*
 * Runs two consent server calls. The first probes the consent URL and reads its gdpr-applies
 * header to decide whether GDPR applies. The second uploads the user's stored consent choices. The
 * probe records its outcome in a string preference. The upload waits for identification to
 * complete, fills a ConsentData from the preference holder, posts it through ConsentRequest and
 * retries failures with the listed delays. On success it writes the returned IAB string and
 * revisions back into the holder and marks consent as sent.
 */
package com.lorrafen.consent.web;

import android.content.Context;

import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentData;
import com.lorrafen.consent.preferences.ConsentPreferenceHolder;
import com.lorrafen.consent.state.GDPRState;
import com.lorrafen.consent.utils.ConsentUtils;
import com.lorrafen.rx.RetryWithRule;
import com.lorrafen.web.BaseRequestManager;
import com.lorrafen.web.ConnectionManager;
import com.lorrafen.web.identification.Identification;
import com.lorrafen.web.request.SimpleRequest;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.HostUtils;
import com.f2prateek.rx.preferences2.Preference;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

public class ConsentRequestManager extends BaseRequestManager {
    private static final String HEADER_GDPR_APPLIES = "gdpr-applies";
    /**
     * A missing gdpr-applies header reads as this value, so the server is then treated as applying
     * GDPR.
     */
    private static final String DEFAULT_GDPR_APPLIES = "1";

    /**
     * Three delays passed to RetryWithRule; the retry log reports each one in seconds.
     */
    protected static final int[] RETRY_RULES = new int[] {5, 10, 20};
    private final Preference<Boolean> mConsentSentPref;
    /**
     * sendGDPRApplies writes eu_server, non_eu_server or no_response here.
     */
    private final Preference<String> mGdprDetectionPref;
    private final DeviceInfo mDeviceInfo;

    public ConsentRequestManager(Context context,
                                 ConnectionManager connectionManager,
                                 Preference<Boolean> consentSentPref,
                                 Preference<String> gdprDetectionPref) {
        super(context, connectionManager);
        mConsentSentPref = consentSentPref;
        mGdprDetectionPref = gdprDetectionPref;
        mDeviceInfo = new DeviceInfo(context);
    }

    /**
     * Example: header 0 gives false and stores non_eu_server, while no header gives true and
     * eu_server. A failed request stores no_response and the error still reaches the subscriber.
     */
    public Single<Boolean> sendGDPRApplies() {
        return Single.just(HostUtils.getUrlConsent(context))
                .flatMap(this::execSimpleRequest)
                .subscribeOn(Schedulers.io())
                .map(response -> response.header(HEADER_GDPR_APPLIES, DEFAULT_GDPR_APPLIES))
                .map(applies -> applies.equals(DEFAULT_GDPR_APPLIES))
                .doOnSuccess(applies -> mGdprDetectionPref.set(applies ? "eu_server" : "non_eu_server"))
                .doOnError(it -> mGdprDetectionPref.set("no_response"))
                .doOnError(it -> ConsentLog.e("Error on GDPR Applies request", it));
    }

    public Single<ConsentResponse> sendConsent(ConsentPreferenceHolder consentPrefHolder) {
        // retryWhen resubscribes the whole chain above it, so each retry reruns identification,
        // refills the same ConsentData object and sends a new request.
        return Identification.getInstance().asIdentificationMainCompletable()
                .andThen(prepareConsentData(consentPrefHolder))
                .flatMap(this::execConsentRequest)
                .observeOn(Schedulers.io())
                .doOnSuccess(response -> ConsentLog.v("Terms consent successfully sent to server"))
                .doOnSuccess(response -> mConsentSentPref.set(true))
                .doOnError(it -> ConsentLog.e("Error on sending consent to server", it))
                .retryWhen(new RetryWithRule(RETRY_RULES) {
                    // Called before each scheduled retry with its delay; here it only logs it.
                    @Override
                    public void willScheduleRetry(int delay) {
                        ConsentLog.d("Retry consent send in %d second(s)", delay);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(consentResponse -> {
                    // This runs on the main thread after the retry stage, so only the final
                    // successful response is stored in the holder's preferences.
                    ConsentLog.v("Received IABString %s", consentResponse.getIabString());
                    consentPrefHolder.getIABConsentStringPref().set(consentResponse.getIabString());
                    consentPrefHolder.getLocalPrivacyPolicyRevPref().set(consentResponse.getPrivacyPolicyRev());
                    consentPrefHolder.getLocalTermsRevPref().set(consentResponse.getTermRev());
                    mConsentSentPref.set(true);
                });
    }

    /**
     * A new ConsentRequest is built for each attempt, using the connection manager's current
     * client.
     */
    private Single<ConsentResponse> execConsentRequest(ConsentData consentData) {
        return new ConsentRequest(context, connectionManager.getClient())
                .exec(consentData, mDeviceInfo);
    }

    private Single<Response> execSimpleRequest(String url) {
        return new SimpleRequest(connectionManager.getClient(), url).exec();
    }

    /**
     * The preferences are read when the Single is subscribed, not when this method is called, so
     * each subscription sees their current values.
     */
    private Single<ConsentData> prepareConsentData(final ConsentPreferenceHolder holder) {
        return Single.just(new ConsentData())
                .doOnSuccess(consentData -> {
                    consentData.setAppVersion(mDeviceInfo.getAppVersionName());
                    consentData.setAppCode(mDeviceInfo.getAppVersionCode());

                    consentData.setOsVersion(mDeviceInfo.getOsVersion());
                    consentData.setAdsVersion(mDeviceInfo.getAdsModuleVersion());

                    consentData.addConsentEasyParam("state", ConsentUtils.consentStateToString(holder.getConsentEasyStatePref().get()));

                    // The pattern gives second precision and a numeric zone offset such as +0100;
                    // Locale.US keeps the digits ASCII.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                    // The stored value is taken as epoch milliseconds.
                    consentData.addConsentEasyParam("date", dateFormat.format(new Date(holder.getConsentEasyDatePref().get())));

                    consentData.addConsentEasyParam("pp_rev", holder.getLocalPrivacyPolicyRevPref().get());
                    consentData.addConsentEasyParam("t_rev", holder.getLocalTermsRevPref().get());

                    consentData.addConsentAdsParam("state", ConsentUtils.consentStateToString(holder.getConsentAdsStatePref().get()));
                    // A stored ads date of 0 means there is none and is sent as an empty string.
                    consentData.addConsentAdsParam("date", holder.getConsentAdsDatePref().get() == 0 ? "" : dateFormat.format(new Date(holder.getConsentAdsDatePref().get())));
                    // Flags are sent as the strings 1 or 0; any GDPR state other than APPLIES,
                    // unknown included, gives 0.
                    consentData.addConsentAdsParam("applies", String.valueOf(holder.getGdprStateFixedPref().get() == GDPRState.APPLIES ? 1 : 0));
                    consentData.addConsentAdsParam("limit_ad_tracking", String.valueOf(holder.getLimitAdTrackingFixedPref().get() ? 1 : 0));
                });
    }
}
