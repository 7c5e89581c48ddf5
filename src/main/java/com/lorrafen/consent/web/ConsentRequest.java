/*
 * Posts consent data as JSON to the consent URL resolved from the context, with device identity
 * and language headers, and parses the reply into a ConsentResponse. The blocking call runs inside
 * a Single built for each exec call and subscribed on the io scheduler. Nothing is sent until
 * subscription, and each subscription sends a new request.
 */
package com.lorrafen.consent.web;

import android.content.Context;

import com.lorrafen.consent.model.ConsentData;
import com.lorrafen.web.request.BaseRequest;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.HeaderUtils;
import com.lorrafen.web.utils.HostUtils;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ConsentRequest extends BaseRequest {

    public ConsentRequest(Context context, OkHttpClient okHttpClient) {
        super(okHttpClient, HostUtils.getUrlConsent(context));
    }

    public Single<ConsentResponse> exec(final ConsentData consentData, final DeviceInfo deviceInfo) {
        // Exceptions thrown inside create, such as from execute or body.string(), reach the
        // subscriber as errors through the emitter.
        return Single.<ConsentResponse>create(emitter -> {
            // FORCE_NETWORK bypasses OkHttp's cache, so every send reaches the server.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(getUrl())
                    .addHeader("X-Easy-Auth-Installation-Id", deviceInfo.getInstanceId())
                    .addHeader("X-Easy-Auth-Advertising-Id", deviceInfo.getAdvertisingId())
                    .addHeader("X-Easy-Bundle", deviceInfo.getBundleId())
                    .addHeader("X-Easy-Platform", deviceInfo.getPlatform())
                    .addHeader("Accept-Language", HeaderUtils.INSTANCE.getLanguageHeader())
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .post(prepareRequestBody(consentData));

            Request request = requestBuilder.build();
            Response response = getClient().newCall(request).execute();

            if (response.isSuccessful()) {
                final ResponseBody body = response.body();
                if (body != null) {
                    emitter.onSuccess(ConsentResponse.fromJson(body.string()));
                } else {
                    emitter.onError(new Throwable("Empty response body"));
                }
            } else {
                // A non-2xx status becomes an error whose message is the response's text form
                // (status line and URL), not its body.
                emitter.onError(new Throwable(response.toString()));
            }

            // The response is closed after the body has been read or the error emitted, which
            // releases the connection.
            if (response.body() != null) {
                response.close();
            }

        }).subscribeOn(Schedulers.io());
    }

    /**
     * The body is the Gson JSON form of ConsentData, sent as UTF-8 application/json.
     */
    private RequestBody prepareRequestBody(ConsentData consentData) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String json = new Gson().toJson(consentData);
        return RequestBody.create(mediaType, json);
    }
}
