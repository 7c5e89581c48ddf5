/*
 * Sends a multipart form POST to the API URL that HostUtils gives for the context, and emits the
 * response body text through an RxJava Single. Each subscription builds a fresh form body and runs
 * the call synchronously on the subscribing thread. Responses that are not successful or have no
 * body end as errors, and exceptions thrown while executing also reach onError.
 */
package com.lorrafen.web.request

import android.content.Context
import com.lorrafen.web.log.WebLog
import com.lorrafen.web.utils.DeviceInfoSerializer
import com.lorrafen.web.utils.HostUtils
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

/**
 * Class for simple POST request with string response wrapped in RxJava.
 */
internal class StringRequest constructor(
    context: Context,
    client: OkHttpClient,
    private val deviceInfoSerializer: DeviceInfoSerializer,
) : BaseRequest(
    client = client,
    url = HostUtils.getUrlApi(context)
) {

    /**
     * This function returns RxJava Single which performs the request
     * when subscribed.
     */
    fun exec(
        params: Map<String, String>,
    ): Single<String> {
        return Single.create { emitter ->
            WebLog.d("Sending request ${params["action"]}")

            val requestBody = prepareRequestBody(params)
            client.newCall(createPostRequest(requestBody))
                .runCatching {
                    // use closes the response after the branch runs, so the body must be read to a
                    // string inside this block.
                    execute().use { response ->
                        if (response.isSuccessful && response.body() != null) {
                            emitter.onSuccess(response.body()!!.string())
                        } else {
                            // Inside runCatching, this is the Call, so the error message is the
                            // call's string form.
                            emitter.onError(Throwable(this.toString()))
                        }
                    }
                }
                .onFailure { emitter.onError(it) }
        }
    }

    /**
     * This function prepares RequestBody for request from given |params|.
     */
    private fun prepareRequestBody(params: Map<String, String>): MultipartBody {
        return MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)

            // The serializer adds its parts before the params. A param key that repeats one of its
            // names adds a second part with that name.
            deviceInfoSerializer.serialize(this)

            params.forEach { (key, value) ->
                addFormDataPart(key, value)
            }
        }.build()
    }
}
