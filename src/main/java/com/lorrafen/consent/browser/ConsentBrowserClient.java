/*
 * Adapts WebViewClient's view-based callbacks into two abstract hooks. The WebView is dropped, so
 * subclasses see only the URL, or only the error code.
 */
package com.lorrafen.consent.browser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that hands URL loading and main-frame errors to simpler hooks. The newer
 * request-based callbacks of WebViewClient forward to the overridden ones below by default.
 */
@SuppressWarnings("deprecation")
public abstract class ConsentBrowserClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The description and failing URL are dropped here.
        onReceivedError(errorCode);
    }

    /**
     * @return true when the URL was handled and the WebView must not load it
     */
    protected abstract boolean shouldOverrideUrlLoading(String url);

    /**
     * errorCode is one of WebViewClient's ERROR_ constants, passed through from the WebView.
     */
    protected abstract void onReceivedError(int errorCode);
}
