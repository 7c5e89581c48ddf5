package com.lorrafen.extensions

import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Causes application hang.
 * @param delay time in seconds to delay before block UI.
 */
fun anr(delay: Long = 2L) {
    // A random 0 to 29 is raised to at least 5, so the block lasts 5 to 29 seconds.
    val interval = max(Random().nextInt(30), 5)
    Completable.timer(delay, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnComplete {
            // blockingAwait runs on the main thread here and holds it for the whole interval.
            Completable.timer(interval.toLong(), TimeUnit.SECONDS).blockingAwait()
        }
        .subscribe()
}

/**
 * Causes application crash.
 */
fun crash() {
    @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
    val x = 1 / 0
}

/**
 * Sends signal to application process.
 * @param signal signal code.
 */
fun sendSignal(signal: Int = 5) {
    Process.sendSignal(Process.myPid(), signal)
}

/**
 * Causes WebView crash.
 */
fun crashWebView(context: Context) {
    val webView = WebView(context)
    webView.webViewClient = object : WebViewClient() {
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true tells WebView the app handled the renderer loss, so the app process
            // is not killed with it.
            return true
        }
    }
    webView.loadUrl("chrome://crash")
}

/**
 * Enables debugging for WebView instances in the application, if any present.
 */
fun enableWebViewDebugging() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // The flag applies to every WebView in the process; below API 19 nothing is enabled.
        WebView.setWebContentsDebuggingEnabled(true)
    }
}
