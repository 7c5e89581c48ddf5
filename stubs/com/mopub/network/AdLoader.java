// Stand-in for the MoPub SDK's AdLoader (not served): answers each ad request asynchronously on the
// main looper, failing while the device has no connection, and reports every answer to the proxy
// listener too.
package com.mopub.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mopub.volley.VolleyError;

public class AdLoader {

    public interface Listener {
        void onErrorResponse(VolleyError volleyError);

        void onSuccess(AdResponse adResponse);
    }

    private static volatile Listener sProxyListener;

    public static void setProxyListener(Listener listener) {
        System.out.println("MoPub: AdLoader.setProxyListener " + listener);
        sProxyListener = listener;
    }

    /**
     * @param adFormat "banner", "interstitial" or "rewarded"
     */
    public static void load(Context context, String adUnitId, String adFormat, String keywords, Listener listener) {
        System.out.println("MoPub: ad request adUnitId=" + adUnitId + " format=" + adFormat + " keywords=" + keywords);
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        new Handler(Looper.getMainLooper()).post(() -> {
            final Listener proxy = sProxyListener;
            final NetworkInfo network = connectivity.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                final VolleyError error = new VolleyError("no connection, ad request for " + adUnitId + " failed");
                System.out.println("MoPub: ad response error: " + error.getMessage());
                if (proxy != null) {
                    proxy.onErrorResponse(error);
                }
                listener.onErrorResponse(error);
                return;
            }
            // The response is built locally from the request, while MoPub's AdLoader fetches it
            // from the ad server over HTTP.
            final AdResponse response = new AdResponse(adUnitId, adFormat, keywords);
            System.out.println("MoPub: ad response for " + adUnitId + ": " + response);
            if (proxy != null) {
                proxy.onSuccess(response);
            }
            listener.onSuccess(response);
        });
    }
}
