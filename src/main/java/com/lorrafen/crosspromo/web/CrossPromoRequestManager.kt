/*
 * Sends a single request to a URL once the base class's connectivity check emits. It uses an HTTP
 * client copied from the shared connection manager's client with a WebView user agent interceptor
 * added. Failures are logged and retried under RetryWithRule.
 */
package com.lorrafen.crosspromo.web

import android.content.Context
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.rx.RetryWithRule
import com.lorrafen.web.BaseRequestManager
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.WebViewUserAgentInterceptor
import com.lorrafen.web.request.SimpleRequest
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.Response

class CrossPromoRequestManager(
    context: Context,
    connectionManager: ConnectionManager
) : BaseRequestManager(context, connectionManager) {

    /**
     * newBuilder shares the original client's connection pool and dispatcher and adds only the
     * interceptor.
     */
    private val httpClient = connectionManager
        .client
        .newBuilder()
        .addInterceptor(WebViewUserAgentInterceptor(context))
        .build()

    fun sendRequest(url: String): Single<Response> {
        // The connectivity check and the request both run on the IO scheduler.
        return isConnected
            .subscribeOn(Schedulers.io())
            .flatMap { SimpleRequest(httpClient, url).exec() }
            .doOnError { CrossPromoLog.e("CallbackRequest: error") }
            .retryWhen(object : RetryWithRule() {
                override fun willScheduleRetry(seconds: Int) {
                    // Only logs the wait; RetryWithRule decides the delay.
                    CrossPromoLog.d("CallbackRequest: Retry in $seconds(s)")
                }
            })
    }
}
