/*
 * Makes campaign dialogs frameless and full screen. The style is set in onCreate, which runs
 * before DialogFragment builds its dialog, so the style takes effect.
 */
package com.lorrafen.crosspromo.ui

import android.os.Bundle

import com.lorrafen.crosspromo.model.Campaign

/**
 * Dialog with no frame and no title that covers the whole screen.
 */
internal abstract class BaseFullScreenDialog<T : Campaign> : BaseDialog<T>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }
}
