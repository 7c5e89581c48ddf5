/*
 * Builds one blocking GET for the events endpoint, tagged with the advertising id, bundle id and
 * platform, and wraps it in a Single. A missing advertising id fails the Single before any network
 * call. Once a response arrives, the Single succeeds with either the parsed events or an empty
 * list.
 */
package com.lorrafen.analytics.serverevents.web

import com.lorrafen.analytics.serverevents.web.dto.ServerEventsDto
import com.lorrafen.web.utils.DeviceInfo
import com.google.gson.Gson
import io.reactivex.Single
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal const val PLATFORM_ANDROID = "android"

internal const val REVISION = 1

/**
 * The JVM property lorrafen.server, when set, replaces the host (the local server replacement).
 */
internal val URL = System.getProperty("lorrafen.server", "https://api.example") + "/events?revision=$REVISION"

internal const val HEADER_AD_ID = "X-Easy-advertising-id"

internal const val HEADER_BUNDLE_ID = "X-Easy-bundle-id"

internal const val HEADER_PLATFORM = "X-Easy-platform"

internal class ServerEventRequest(
    private val client: OkHttpClient,
    private val deviceInfo: DeviceInfo,
    private val gson: Gson = Gson(),
) {

    fun exec(): Single<ServerEventsDto> {
        return Single.create<ServerEventsDto> { emitter ->
            val adId: String? = deviceInfo.getAdvertisingId()
            // The advertising id is a required header, so no request is sent without it.
            if (adId == null) {
                emitter.onError(RuntimeException("Can't load server events: advertisingId is null"))
            } else {
                val request: Request = Request.Builder()
                    .url(URL)
                    .addHeader(HEADER_AD_ID, adId)
                    .addHeader(HEADER_BUNDLE_ID, deviceInfo.getBundleId())
                    .addHeader(HEADER_PLATFORM, PLATFORM_ANDROID)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .get()
                    .build()

                // execute() blocks the subscribing thread. An exception thrown here is outside
                // runCatching, so Single.create turns it into an error signal.
                val response: Response = client.newCall(request).execute()

                // Any read or parse failure falls back to an empty event list
                emitter.onSuccess(runCatching {
                    response.use {
                        it.body()?.string() ?: ""
                    }
                }.mapCatching {
                    // A null result from Gson also falls through to the empty-list default.
                    gson.fromJson(it, ServerEventsDto::class.java)
                }.getOrNull() ?: ServerEventsDto(events = emptyList()))
            }
        }
    }
}
