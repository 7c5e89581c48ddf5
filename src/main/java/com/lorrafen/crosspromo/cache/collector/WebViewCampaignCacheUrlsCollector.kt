/*
 * Loads a campaign page in an off-screen WebView and records the URL of every request the page
 * makes, then returns that list without duplicates. Only the campaign URL itself is really
 * fetched, and every other request gets an empty response. init must run before collect, because
 * the stream needs the WebView to exist. dispose destroys the WebView. Collection ends when the
 * campaign page finishes loading, fails on the first load error, or fails after 60 seconds with a
 * CacheException carrying WebViewClient.ERROR_TIMEOUT.
 */
package com.lorrafen.crosspromo.cache.collector

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lorrafen.crosspromo.cache.error.CacheException
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Wait max 60 seconds for collect cache URLs
 */
private const val TIMEOUT_COLLECT_URL_SECONDS = 60L

@SuppressLint("SetJavaScriptEnabled")
internal class WebViewCampaignCacheUrlsCollector(private val context: Context) : CampaignCacheUrlsCollector {

    /**
     * Set by init and cleared by dispose, both on the main thread. While it is null, collect fails
     * through requireNotNull.
     */
    private var webView: WebView? = null

    override fun init(resolution: Point) {

        // A WebView must be created on the main thread. blockingAwait makes init return only once
        // webView is assigned, so a collect called right after sees it.
        Completable.fromAction {
            webView = WebView(context).apply {
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.javaScriptEnabled = true
                // The view is never attached to a window, so layout gives it the device size (for
                // example 1080x1920) to render the page at.
                layout(0, 0, resolution.x, resolution.y)
            }
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .blockingAwait()
    }

    override fun collect(campaign: CacheableCampaign): Single<List<String>> {
        // toList emits only when the stream completes, which happens in onPageFinished for the
        // campaign URL. For example, requests a, b, a yield [a, b].
        return innerUrlsStream(campaign.urlToCache)
            .toList()
            .map { it.distinct() }
            .timeout(TIMEOUT_COLLECT_URL_SECONDS, TimeUnit.SECONDS)
            .onErrorResumeNext {
                // Only the timeout is mapped to a CacheException. WebView errors already arrive as
                // CacheException and pass through unchanged.
                if (it is TimeoutException) {
                    // timeout - Observable never called onComplete
                    Single.error(CacheException(WebViewClient.ERROR_TIMEOUT))
                } else {
                    Single.error(it)
                }
            }
    }

    override fun dispose() {
        Completable.fromAction {
            // The view is destroyed on the main thread and the field is cleared, so a later
            // collect fails until init runs again.
            webView?.destroy()
            webView = null
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .blockingAwait()
    }

    private fun innerUrlsStream(campaignUrl: String): Observable<String> {
        return Observable
            .create<String> { emitter ->

                try {
                    // requireNotNull throws if init was not called or dispose already ran. The
                    // catch below turns that into a stream error.
                    requireNotNull(webView).apply {

                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                                super.onPageStarted(view, url, favicon)
                                CrossPromoLog.v("cache: onPageStarted $url")
                            }

                            override fun onPageFinished(view: WebView, url: String) {
                                super.onPageFinished(view, url)
                                CrossPromoLog.v("cache: onPageFinished: $url")
                                // Pages finishing under any other URL do not complete the stream.
                                // Only an exact string match with the campaign URL does.
                                if (!emitter.isDisposed && url == campaignUrl) {
                                    emitter.onComplete()
                                }
                            }

                            // WebView calls this off the main thread, while the other callbacks
                            // run on it. The serialize below keeps emissions from the two threads
                            // from interleaving.
                            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                                CrossPromoLog.v("cache: shouldInterceptRequest: ${request?.url}")

                                // Every request URL is emitted, including the campaign URL itself.
                                request?.url?.toString()?.also {
                                    if (!emitter.isDisposed) {
                                        emitter.onNext(it)
                                    }
                                }

                                // Returning null lets WebView load the campaign page normally. The
                                // empty response stops other resources from downloading, so only
                                // their URLs are recorded.
                                return if (request?.url?.toString() == campaignUrl) {
                                    // return null if url to catch the response
                                    null
                                } else {
                                    // return empty to cancel loading
                                    WebResourceResponse("", "", "".byteInputStream())
                                }
                            }

                            // Used by older platform versions. It applies the same emit-and-block
                            // rule to the plain URL string.
                            @Suppress("OverridingDeprecatedMember")
                            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                                CrossPromoLog.v("cache: shouldInterceptRequest: $url")

                                url?.also {
                                    if (!emitter.isDisposed) {
                                        emitter.onNext(it)
                                    }
                                }

                                return if (url == campaignUrl) {
                                    // return null if url to catch the response
                                    null
                                } else {
                                    // return empty to cancel loading
                                    WebResourceResponse("", "", "".byteInputStream())
                                }
                            }

                            // The first error ends the stream with the WebView error code. Once
                            // the emitter is terminated, isDisposed is true, so later errors and
                            // completions are skipped.
                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                super.onReceivedError(view, request, error)
                                CrossPromoLog.v("cache: onPageErrorReceived ${error.description}")
                                if (!emitter.isDisposed) {
                                    emitter.onError(CacheException(error.errorCode))
                                }
                            }

                            @Suppress("OverridingDeprecatedMember")
                            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                                super.onReceivedError(view, errorCode, description, failingUrl)
                                CrossPromoLog.v("cache: onPageErrorReceived $description")
                                if (!emitter.isDisposed) {
                                    emitter.onError(CacheException(errorCode))
                                }
                            }
                        }

                        // add cancel handler
                        emitter.setCancellable {
                            // Cancellation from a timeout or an unsubscribe may happen off the
                            // main thread. The stop and the client reset are therefore posted to
                            // the WebView's thread.
                            post {
                                stopLoading()
                                webViewClient = null
                            }
                        }

                        CrossPromoLog.v("cache: load started url: $campaignUrl")

                        // and finally - start loading
                        loadUrl(campaignUrl)
                    }
                } catch (exception: Exception) {
                    // This also catches failures from the client setup or loadUrl, so they reach
                    // the subscriber instead of being thrown.
                    emitter.onError(exception)
                }
            }
            .serialize()
            .subscribeOn(AndroidSchedulers.mainThread())
    }
}
