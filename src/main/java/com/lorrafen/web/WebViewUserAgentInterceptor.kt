/*
 * Sets the User-Agent of each request to the device's default WebView user agent, which is looked
 * up once when the interceptor is built.
 */
package com.lorrafen.web

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import com.lorrafen.web.log.WebLog
import io.reactivex.Observable
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class WebViewUserAgentInterceptor(context: Context) : Interceptor {

    private lateinit var userAgent: String

    init {
        // The observable first emits the http.agent system property, then the WebView value. With
        // no scheduler this runs on the calling thread, so userAgent ends with the WebView value,
        // or the property again if that lookup fails.
        getWebViewUserAgent(context)
                .doOnNext { userAgent = it }
                .subscribe()
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        return chain.proceed(builder
                .header("User-Agent", userAgent)
                .build())
    }

    fun getWebViewUserAgent(context: Context): Observable<String> {
        return Observable
                .fromCallable {
                    // API 17 and later read the default agent without building a WebView.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        WebSettings.getDefaultUserAgent(context)
                    } else {
                        WebView(context).settings.userAgentString
                    }
                }
                .onErrorReturnItem(System.getProperty("http.agent") ?: "")
                .startWith(System.getProperty("http.agent") ?: "")
                .doOnError { WebLog.e("Error on getting WebViewUserAgent", it) }
                .onErrorReturnItem("")
    }
}
