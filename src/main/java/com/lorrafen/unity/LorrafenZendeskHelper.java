/*
 * Opens Zendesk support screens with a ticket configuration pre-filled from the device. Each show
 * method puts the nboStatus custom field into a list and passes it to getUiConfig. getUiConfig
 * fetches the Firebase instance id, builds the standard custom fields (user id, device model, app
 * version, locale, connection type), appends the extra ones and wraps them in a RequestUiConfig.
 * The screen opens when that Single succeeds.
 */
package com.lorrafen.unity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.web.identification.Identification;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestUiConfig;
import zendesk.support.requestlist.RequestListActivity;

public class LorrafenZendeskHelper {

    /**
     * Numeric ids of the ticket custom fields that each value is filed under.
     */
    private static final long CUSTOM_FIELD_USER_ID = 360000890111L;
    private static final long CUSTOM_FIELD_DEVICE_MODEL = 360000836112L;
    private static final long CUSTOM_FIELD_APP_VERSION = 360000890271L;
    private static final long CUSTOM_FIELD_APP_LANGUAGE = 360000836132L;
    private static final long CUSTOM_FIELD_CONNECTION_TYPE = 360000890431L;
    private static final long CUSTOM_FIELD_NBO_STATUS = 360021242292L;

    private static Single<UiConfig> getUiConfig(Context context) {
        return getUiConfig(context, null);
    }

    private static Single<UiConfig> getUiConfig(Context context, List<CustomField> additionalFields) {
        // Waits at most 200 ms for the instance id; a timeout or any error yields an empty user
        // id, so the config is still built and the screen still opens.
        return Identification.getInstance()
                .getFirebaseInstanceId()
                .timeout(200, TimeUnit.MILLISECONDS)
                .onErrorReturnItem("")
                .map(userId -> {
                    List<CustomField> customFields = new ArrayList<>();

                    customFields.add(new CustomField(CUSTOM_FIELD_USER_ID, userId));
                    customFields.add(new CustomField(CUSTOM_FIELD_DEVICE_MODEL, Build.MODEL));
                    customFields.add(new CustomField(CUSTOM_FIELD_APP_VERSION, "1.1.0"));
                    customFields.add(new CustomField(CUSTOM_FIELD_APP_LANGUAGE, Locale.getDefault().toString()));
                    customFields.add(new CustomField(CUSTOM_FIELD_CONNECTION_TYPE, getTypeConnection(context)));

                    // Extra fields go after the five standard ones; null means none, as in the
                    // one-argument overload.
                    if (additionalFields != null) {
                        customFields.addAll(additionalFields);
                    }

                    return new RequestUiConfig.Builder()
                            .withCustomFields(customFields)
                            .config();
                });
    }

    /**
     * Returns one of three strings. Wifi is checked first, so a device with both wifi and mobile
     * connected reports wifi, and a network still connecting counts as connected. With no manager,
     * or with neither network connected, the result is none.
     */
    private static String getTypeConnection(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo infoWifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (infoWifi != null && infoWifi.isConnectedOrConnecting()) {
                return "wifi";
            }

            NetworkInfo infoMobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (infoMobile != null && infoMobile.isConnectedOrConnecting()) {
                return "3g";
            }

            return "none";
        } else {
            return "none";
        }
    }

    public static void showRequestListActivity(FragmentActivity activity, String nboStatus) {
        List<CustomField> customFields = new ArrayList<>();
        customFields.add(new CustomField(CUSTOM_FIELD_NBO_STATUS, nboStatus));

        // The Single is built and subscribed here; the activity opens from doOnSuccess once the
        // config is ready.
        getUiConfig(activity, customFields)
                .doOnSuccess(uiConfig -> RequestListActivity.builder().show(activity, uiConfig))
                .subscribe();
    }

    public static void showHelpCenterActivity(FragmentActivity activity, String nboStatus) {
        List<CustomField> customFields = new ArrayList<>();
        customFields.add(new CustomField(CUSTOM_FIELD_NBO_STATUS, nboStatus));

        getUiConfig(activity, customFields)
                .doOnSuccess(uiConfig -> HelpCenterActivity.builder().show(activity, uiConfig))
                .subscribe();
    }
}
