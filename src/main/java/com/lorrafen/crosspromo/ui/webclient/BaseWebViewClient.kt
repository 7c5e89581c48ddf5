/*
 * Turns WebView page events into WebViewCallback calls, logging each one. Both the request-based
 * and deprecated URL-based shouldInterceptRequest overloads funnel into the single
 * interceptRequest hook, which returns null here so the WebView fetches every resource itself.
 * Both onReceivedError overloads end in the same onReceivedError callback, so callers see one
 * error signal whatever the API level.
 */
package com.lorrafen.crosspromo.ui.webclient

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorrafen.crosspromo.log.CrossPromoLog

/**
 * Forwards page start, finish, error and link click events to webViewCallback. Subclasses serve
 * responses by overriding interceptRequest.
 */
internal abstract class BaseWebViewClient(
    private val webViewCallback: WebViewCallback
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        CrossPromoLog.v("show: onPageStarted")
        webViewCallback.onPageStarted()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        CrossPromoLog.v("show: onPageFinished")
        webViewCallback.onPageFinished()
    }

    /**
     * A link the page opens is the campaign click: the page stays, and the click is handed on.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        CrossPromoLog.v("show: shouldOverrideUrlLoading: $url")
        webViewCallback.onLinkClicked()
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        CrossPromoLog.v("show: shouldInterceptRequest: ${request?.url}")
        // Only this overload has request headers, so only it can pass a byte-range start to
        // interceptRequest.
        return interceptRequest(
            url = request?.url?.toString(),
            rangeStart = request.extractRangeStart()
        )
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        CrossPromoLog.v("show: shouldInterceptRequest: $url")
        // The URL-only overload has no headers, so rangeStart stays at its null default.
        return interceptRequest(url)
    }

    /**
     * Takes the start offset of a Range header: "bytes=1024-" gives 1024 and "bytes=0-499" gives
     * 0, while a missing header, a null request or a suffix form like "bytes=-500" gives null.
     */
    private fun WebResourceRequest?.extractRangeStart(): Int? {
        return this?.requestHeaders?.get("Range")
            ?.substringAfter("bytes=")
            ?.substringBefore("-")
            ?.toIntOrNull()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Each error variant reaches the callback, regardless of which one the platform calls.
        super.onReceivedError(view, request, error)
        CrossPromoLog.v("show: onPageErrorReceived ${error.description}")
        webViewCallback.onReceivedError()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        CrossPromoLog.v("show: onPageErrorReceived $description")
        webViewCallback.onReceivedError()
    }

    /**
     * Subclasses override this to serve a response; returning null lets the WebView load the URL
     * normally.
     */
    open fun interceptRequest(
        url: String?,
        rangeStart: Int? = null
    ): WebResourceResponse? = null
}
