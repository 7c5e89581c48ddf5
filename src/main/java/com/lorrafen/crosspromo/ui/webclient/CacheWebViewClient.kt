/*
 * Serves WebView requests from files cached for one campaign and hands uncached URLs back to the
 * network by returning null. File bytes are read from disk once and then kept in memory by URL, so
 * repeated requests for the same asset skip the disk. Requests carrying a Range start get a 206
 * partial response with range headers; other hits get a plain response. Any exception while
 * serving also returns null, so the WebView falls back to loading the URL itself.
 */
package com.lorrafen.crosspromo.ui.webclient

import android.content.Context
import android.os.Build
import android.webkit.WebResourceResponse
import com.lorrafen.crosspromo.cache.CrossPromoCacheFileProvider
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.log.CrossPromoLog
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

/** [WebViewClient] that serves requests from cache directory */
internal class CacheWebViewClient(
    private val context: Context,
    webViewCallback: WebViewCallback,
    private val campaignCacheState: CampaignCacheState,
    private val cacheFileProvider: CrossPromoCacheFileProvider = CrossPromoCacheFileProvider(),
) : BaseWebViewClient(webViewCallback) {

    /**
     * Concurrent because shouldInterceptRequest runs off the UI thread; entries are never removed,
     * so each served file stays in memory for the client's lifetime.
     */
    private val dataCache: MutableMap<String, ByteArray> = ConcurrentHashMap()

    override fun interceptRequest(url: String?, rangeStart: Int?): WebResourceResponse? {
        if (url == null) {
            return null
        }

        return try {
            val data = getData(url)
            // Missing data is checked first, so a Range request for an uncached URL still goes to
            // the network.
            when {
                data == null -> respondNetwork(url)
                rangeStart != null -> respondCachedRangeSupport(url, data, rangeStart)
                else -> respondCachedDefault(url, data)
            }
        } catch (ex: Exception) {
            CrossPromoLog.e("Exception during intercepting request: ${ex.message}")
            null
        }
    }

    private fun respondNetwork(url: String): WebResourceResponse? {
        CrossPromoLog.v("show: loading from network: $url")
        return null
    }

    private fun respondCachedRangeSupport(
        url: String,
        data: ByteArray,
        rangeStart: Int
    ): WebResourceResponse? {
        // The constructor taking a status code and headers needs API 21, so older devices fetch
        // range requests from the network instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null
        }

        CrossPromoLog.v("show: loading with range from cache: $url")
        val totalCount = data.size
        val mimeType = extractMimeType(url)
        // With 1000 cached bytes and rangeStart 200, this yields "bytes 200-999/1000" and
        // Content-Length 800, matching the 800-byte stream from offset 200.
        val headers = mapOf(
            "Content-Range" to "bytes $rangeStart-${totalCount - 1}/$totalCount",
            "Content-Type" to mimeType,
            "Content-Length" to (totalCount - rangeStart).toString()
        )

        val stream = data.inputStream(rangeStart, totalCount - rangeStart)
        return WebResourceResponse(
            mimeType,
            "",
            HttpURLConnection.HTTP_PARTIAL,
            "OK",
            headers,
            stream
        )
    }

    private fun respondCachedDefault(url: String, data: ByteArray): WebResourceResponse? {
        CrossPromoLog.v("show: loading from cache: $url")
        val mimeType = extractMimeType(url)
        val stream = data.inputStream()
        return WebResourceResponse(
            mimeType,
            "",
            stream
        )
    }

    private fun getData(url: String): ByteArray? {
        // Only successful disk reads are remembered, so a URL with no cached file is looked up on
        // disk again on every request.
        return if (dataCache.contains(url)) {
            CrossPromoLog.v("Get data from in memory cache: $url")
            dataCache[url]
        } else {
            val cachedFile = cacheFileProvider.getCachedFile(
                context,
                campaignCacheState,
                url
            )

            if (cachedFile != null && cachedFile.exists()) {
                CrossPromoLog.v("Get data from disk cache: $url")
                // Storing the bytes here makes the next request for this URL an in-memory hit.
                cachedFile.readBytes().also { dataCache[url] = it }
            } else {
                CrossPromoLog.v("Get data from network: $url")
                null
            }
        }
    }

    /**
     * Matches on the end of the whole URL, so "clip.mp4" gives video/mp4, while anything unlisted
     * gets an empty type.
     */
    private fun extractMimeType(url: String): String {
        return when {
            url.endsWith("mp4") -> "video/mp4"
            url.endsWith("jpg") -> "image/jpeg"
            url.endsWith("gif") -> "image/gif"
            url.endsWith("flv") -> "video/x-flv"
            url.endsWith("3gp") -> "video/3gpp"
            url.endsWith("mov") -> "video/quicktime"
            url.endsWith("avi") -> "video/x-msvideo"
            else -> ""
        }
    }
}
