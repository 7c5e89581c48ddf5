/*
 * Receives page start, error, finish and link-click events from BaseWebViewClient.
 */
package com.lorrafen.crosspromo.ui.webclient

internal interface WebViewCallback {
    fun onPageStarted()
    fun onReceivedError()
    fun onPageFinished()
    fun onLinkClicked()
}
