/*
 * Sends purchase data to the API server as multipart form POSTs and reports the outcome through
 * RequestListener. verifyPurchase packs the purchase and SKU details into a map. doBasePostRequest
 * builds the form on OkHttp's dispatcher executor, adding the action, the old-user flag and the
 * serialized device info, and then enqueues the call. HttpCallback parses a successful body as a
 * JSON object and calls onRequestSuccess. Transport errors, non-2xx statuses and bodies that will
 * not parse all lead to onRequestFailed, and these callbacks arrive on OkHttp's background
 * threads.
 */
package com.lorrafen.ads.purchase;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.web.ConnectionManager;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.DeviceInfoSerializer;
import com.lorrafen.web.utils.HostUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for sending purchase data to the API server
 */
public final class HttpClient {

    /**
     * Called on OkHttp's background threads, with the action the request was sent for.
     */
    public interface RequestListener {
        void onRequestSuccess(HttpAction action, JSONObject response);
        void onRequestFailed(HttpAction action);
    }

    private final DeviceInfoSerializer mDeviceInfoSerializer;
    private final OkHttpClient mHttpClient;
    private final HttpUrl mBaseApiServerUrl;
    /**
     * Read when each request body is built on the executor, so setOldUser affects any request
     * whose form has not been built yet.
     */
    private boolean mIsOldUser;

    public HttpClient(Context context, boolean isOldUser) {
        mBaseApiServerUrl = HttpUrl.parse(HostUtils.getUrlApi(context));
        mIsOldUser = isOldUser;

        // This shared client's dispatcher executor also runs the form building; see
        // executeOnExecutorService.
        mHttpClient = ConnectionManager.getInstance(context).getClient();
        mDeviceInfoSerializer = new DeviceInfoSerializer(new DeviceInfo(context));
    }

    /**
     * Moves form building, including device-info serialization, off the caller's thread and onto
     * OkHttp's own executor.
     */
    private void executeOnExecutorService(final Runnable runnable) {
        mHttpClient.dispatcher().executorService().execute(runnable);
    }

    /**
     * Set is old user status to http client
     * @param isOldUser is old user
     */
    public void setOldUser(boolean isOldUser) {
        mIsOldUser = isOldUser;
    }

    private void doBasePostRequest(final HttpAction action, final Map<String, String> additionalParams,
                                   final RequestListener listener) {
        executeOnExecutorService(() -> {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            builder.addFormDataPart("action", action.getValue());
            // Sent as "1" or "0", using the value at build time rather than the value when
            // verifyPurchase was called.
            builder.addFormDataPart("is_old_user", mIsOldUser ? "1" : "0");

            mDeviceInfoSerializer.serialize(builder);

            // Extra params are added after the fixed fields and the device info; a null map adds
            // nothing.
            if (additionalParams != null) {
                for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            // Every action posts to the same base URL, and the action form field tells the server
            // which one it is.
            Request request = new Request.Builder().url(mBaseApiServerUrl).post(builder.build()).build();
            AdLog.d(LogTag.HTTP, "==> " + action + " request");

            // enqueue runs the call asynchronously, so this runnable returns at once and
            // HttpCallback reports the outcome.
            mHttpClient.newCall(request).enqueue(new HttpCallback(listener, action));
        });
    }

    public void verifyPurchase(String purchase, String skuDetails, final RequestListener listener) {
        Map<String, String> params = new ArrayMap<>();
        params.put("purchase", purchase);
        params.put("sku_details", skuDetails);
        doBasePostRequest(HttpAction.POST_IN_APP, params, listener);
    }

    private static class HttpCallback implements Callback {
        private final RequestListener mListener;
        private final HttpAction mAction;

        private HttpCallback(RequestListener listener, HttpAction action) {
            mListener = listener;
            mAction = action;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            notifyFailed(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // isSuccessful covers 2xx codes, so a 404, for example, reaches notifyFailed with
            // "Wrong HTTP status code: 404" in the log.
            if (response.isSuccessful()) {
                final ResponseBody body = response.body();
                try {
                    // body.string() reads the whole body; a body that is not a JSON object, such
                    // as a JSON array, raises JSONException and is reported as a failure.
                    JSONObject parsedResponse = new JSONObject(body.string());
                    notifySuccess(parsedResponse);
                } catch (JSONException e) {
                    notifyFailed(e);
                } finally {
                    // Closing in finally releases the body after both a successful and a failed
                    // parse.
                    body.close();
                }
            } else {
                notifyFailed(new Exception("Wrong HTTP status code: " + response.code()));
            }
        }

        private void notifySuccess(JSONObject parsedResponse) {
            AdLog.d(LogTag.HTTP, "<== " + mAction + " request ok");
            // A null listener means the outcome is only logged.
            if (mListener != null) {
                mListener.onRequestSuccess(mAction, parsedResponse);
            }
        }

        private void notifyFailed(Exception e) {
            AdLog.e(LogTag.HTTP, "<== " + mAction + " request failed\n", e);
            if (mListener != null) {
                mListener.onRequestFailed(mAction);
            }
        }
    }
}
