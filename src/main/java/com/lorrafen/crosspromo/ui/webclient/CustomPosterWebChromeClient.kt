package com.lorrafen.crosspromo.ui.webclient

import android.graphics.Bitmap
import android.webkit.WebChromeClient

/**
 * Overrides nothing but the video poster. Other WebChromeClient behaviour stays default.
 */
internal class CustomPosterWebChromeClient : WebChromeClient() {
    /**
     * Returns a 1x1 bitmap so that no default video poster image is shown
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}
