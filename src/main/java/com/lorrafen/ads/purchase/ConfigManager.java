/*
 * Process-wide entry point for verifying purchases with the server. init builds a single shared
 * instance that wraps one HttpClient, and every method forwards purchase data to that client.
 * verifyPurchase turns the client's JSON reply into a PurchaseState for the caller's listener.
 * sentPurchase sends the same data without waiting for a result. instance() returns null until
 * init has run, so init must be called first.
 */
package com.lorrafen.ads.purchase;

import android.content.Context;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager {

    /**
     * volatile, so the double-checked locking in init hands the fully built instance to other
     * threads.
     */
    private static volatile ConfigManager sInstance;

    /**
     * @return ConfigManager instance if it was initialized or null otherwise
     */
    public static ConfigManager instance() {
        return sInstance;
    }

    public static void init(final Context context) {
        if (sInstance == null) {
            synchronized (ConfigManager.class) {
                if (sInstance == null) {
                    sInstance = new ConfigManager(context);
                }
            }
        }
    }

    private HttpClient mHttpClient;

    private ConfigManager(Context context) {
        mHttpClient = new HttpClient(context, false);
    }

    public void setPartnerData(String source, boolean isOldUser) {
        mHttpClient.setOldUser(isOldUser);
    }

    public void sentPurchase(String purchase, String skuDetails) {
        // The listener is null, and HttpClient's callback checks for null, so the reply is only
        // logged.
        mHttpClient.verifyPurchase(purchase, skuDetails, null);
    }

    public void verifyPurchase(String purchase, String skuDetails, PurchaseListener listener) {
        mHttpClient.verifyPurchase(purchase, skuDetails, new HttpClient.RequestListener() {
            @Override
            public void onRequestSuccess(HttpAction action, JSONObject response) {
                try {
                    // A reply with no 'valid' field, or one that cannot be read as a boolean,
                    // throws JSONException and is reported as FAILED rather than INVALID.
                    boolean valid = response.getBoolean("valid");
                    listener.onPurchaseVerified(valid ? PurchaseState.VALID : PurchaseState.INVALID);
                } catch (JSONException e) {
                    AdLog.e(LogTag.HTTP, "Unable to get 'valid' boolean field", e);
                    listener.onPurchaseVerified(PurchaseState.FAILED);
                }
            }

            @Override
            public void onRequestFailed(HttpAction action) {
                listener.onPurchaseVerified(PurchaseState.FAILED);
            }
        });
    }
}
