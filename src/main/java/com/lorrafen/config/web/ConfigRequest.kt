/*
 * Posts a multipart form to the URL from HostUtils.getUrlApi and wraps the reply in a Single.
 * prepareRequestBody adds the device info parts first, then one part per params entry. exec sends
 * that body with a blocking OkHttp call when the Single is subscribed. A successful response with
 * a body becomes a ConfigResponse of the pp-rev and t-rev headers plus the body text; anything
 * else is delivered as an error.
 */
package com.lorrafen.config.web

import android.content.Context
import com.lorrafen.config.log.ConfigLog
import com.lorrafen.web.request.BaseRequest
import com.lorrafen.web.utils.DeviceInfoSerializer
import com.lorrafen.web.utils.HostUtils
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

internal class ConfigRequest(
    context: Context,
    client: OkHttpClient,
    private val deviceInfoSerializer: DeviceInfoSerializer
) : BaseRequest(client, HostUtils.getUrlApi(context)) {

    /**
     * Execute config request and return value
     */
    fun exec(params: Map<String, String>): Single<ConfigResponse> {
        // Runs on the subscribing thread because call.execute() blocks.
        return Single.create { emitter ->
            ConfigLog.d("Sending request ${params["action"]}")

            val body = prepareRequestBody(params)
            val request = createPostRequest(body)
            val call = client.newCall(request)
            try {
                // use closes the response even when reading the body throws.
                call.execute().use { response ->
                    if (response.isSuccessful && response.body() != null) {
                        // Missing headers become empty strings rather than nulls.
                        val ppRev = response.header("pp-rev") ?: ""
                        val tRev = response.header("t-rev") ?: ""
                        val responseBody = response.body()!!.string() ?: ""
                        emitter.onSuccess(
                            ConfigResponse(
                                ppRev,
                                tRev,
                                responseBody
                            )
                        )
                    } else {
                        // A non-2xx status or null body fails with the response's toString as the
                        // message.
                        emitter.onError(Throwable(response.toString()))
                    }
                }
            } catch (e: Throwable) {
                emitter.onError(e)
            }
        }
    }

    /**
     * Build request with params & device info
     */
    private fun prepareRequestBody(params: Map<String, String>): MultipartBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        deviceInfoSerializer.serialize(builder)
        params.forEach { entry ->
            builder.addFormDataPart(entry.key, entry.value)
        }
        return builder.build()
    }
}
