/*
 * Sets a User-Agent built from the app's package name and version name on every outgoing request,
 * replacing any existing one, e.g. "com.example/android/1.2".
 */
package com.lorrafen.web

import android.content.Context
import com.lorrafen.extensions.versionName
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

class UserAgentInterceptor(context: Context) : Interceptor {

    private val userAgent = String.format(Locale.US, "%s/android/%s", context.packageName, context.versionName)

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build())
    }
}
