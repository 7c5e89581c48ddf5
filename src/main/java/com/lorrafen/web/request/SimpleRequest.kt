package com.lorrafen.web.request

import com.lorrafen.web.log.WebLog
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Class for simple GET request wrapped in RxJava.
 */
internal class SimpleRequest(
    client: OkHttpClient,
    url: String
) : BaseRequest(client, url) {

    /**
     * This function returns RxJava Single which performs the request
     * when subscribed.
     */
    fun exec(): Single<Response> {
        return Single.create { emitter ->
            WebLog.d("Sending simple request $url")

            // Any exception from building or executing the call is passed to onError.
            client.newCall(createGetRequest())
                .runCatching {
                    // use closes the response once onSuccess returns, so subscribers must read it
                    // synchronously.
                    execute().use { response ->
                        emitter.onSuccess(response)
                    }
                }
                .onFailure { emitter.onError(it) }
        }
    }
}
