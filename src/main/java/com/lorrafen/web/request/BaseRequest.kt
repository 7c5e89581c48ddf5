package com.lorrafen.web.request

import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Base class for objects, which performs network request.
 */
internal open class BaseRequest protected constructor(
    protected val client: OkHttpClient,
    protected val url: String
) {

    /**
     * This function prepares POST request for [url].
     */
    protected fun createPostRequest(
        requestBody: RequestBody,
        cacheControl: CacheControl = CacheControl.FORCE_NETWORK
    ): Request {
        // Defaults to FORCE_NETWORK so each call reaches the server rather than a cached response;
        // callers can pass another CacheControl to allow cache use.
        return Request.Builder()
            .url(url)
            .cacheControl(cacheControl)
            .post(requestBody)
            .build()
    }

    /**
     * This function prepares GET request for [url].
     */
    internal fun createGetRequest(
        cacheControl: CacheControl = CacheControl.FORCE_NETWORK
    ): Request {
        return Request.Builder()
            .url(url)
            .cacheControl(cacheControl)
            .get()
            .build()
    }
}
