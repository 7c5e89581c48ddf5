/*
 * Provides one shared OkHttp client per process. It has a disk cache under the app cache
 * directory, sets a User-Agent header on each request and logs full bodies in debug builds. It
 * also reports network state through the platform ConnectivityManager. The companion hands out the
 * single instance, built from the Context of the first getInstance call. Connectivity is exposed
 * both as an instant Boolean and as an observable of changes.
 */
package com.lorrafen.web

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.lorrafen.extensions.connectivityManager
import com.lorrafen.extensions.debug
import com.lorrafen.utils.SingletonHolder
import com.lorrafen.web.rx.ConnectivityObservable
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

private const val CACHE_SIZE: Long = 1024 * 1024 // Max cache size of 1 MB
/**
 * Connect and read timeouts are in milliseconds: 5000 and 5500.
 */
private const val TIMEOUT_CONNECTION = 5 * 1000L
private const val TIMEOUT_READ = (5 * 1000 + 500).toLong()

class ConnectionManager private constructor(context: Context) {

    // The constructor is private, so instances come only through this companion.
    companion object : SingletonHolder<ConnectionManager, Context>(::ConnectionManager) {
        @JvmStatic
        override fun getInstance(arg: Context): ConnectionManager = super.getInstance(arg)
    }

    val client: OkHttpClient

    private val connectivityManager: ConnectivityManager = context.connectivityManager
    private val cache: Cache
    private val userAgentInterceptor: UserAgentInterceptor

    /**
     * Returns whether network is available.
     */
    val isNetworkAvailable: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected ?: false

    /**
     * Returns network connection type name, or "none" when there is no active network.
     */
    val connectionType: String
        get() {
            return connectivityManager.activeNetworkInfo?.typeName ?: "none"
        }


    init {
        cache = Cache(File(context.cacheDir, "modules-web"), CACHE_SIZE)
        userAgentInterceptor = UserAgentInterceptor(context)

        val builder = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
                .addInterceptor(userAgentInterceptor)
                .cache(cache)

        // Logging is added after the User-Agent interceptor, so the requests it logs already carry
        // that header.
        if (context.debug) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(interceptor)
        }

        client = builder.build()
    }

    /**
     *  Returns an observable that observes network connectivity changes.
     */
    fun asConnectivityObservable(): Observable<Boolean> {
        val observable: Observable<Boolean>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each connectivity event is mapped to a fresh isNetworkAvailable read, and
            // distinctUntilChanged drops repeats, so subscribers see only changes between true and
            // false.
            observable = Observable.create(ConnectivityObservable(connectivityManager))
                    .map { isNetworkAvailable }
                    .distinctUntilChanged();
        } else {
            // Below Lollipop this observable never emits and never completes.
            observable = Observable.never()
        }
        return observable;
    }
}
