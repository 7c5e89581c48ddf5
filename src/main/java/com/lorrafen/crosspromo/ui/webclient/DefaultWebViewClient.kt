/*
 * Keeps every BaseWebViewClient behavior, so the WebView loads all requests itself.
 */
package com.lorrafen.crosspromo.ui.webclient

internal class DefaultWebViewClient(
    webViewCallback: WebViewCallback
) : BaseWebViewClient(webViewCallback)
