/*
 * Reads the default display's size into a new Point, or returns null when windowManager is null.
 */
package com.lorrafen.extensions

import android.content.Context
import android.graphics.Point
import android.os.Build

/**
 * Returns app resolution.
 */
val Context.resolutionApp: Point?
    get() {
        return windowManager?.run {
            val display = defaultDisplay
            Point().also {
                display.getSize(it)
            }
        }
    }

/**
 * Returns the "real" physical size of the given display.
 */
val Context.resolutionReal: Point?
    get() {
        return windowManager?.run {
            val display = defaultDisplay
            Point().also {
                // Below API 17, getRealSize is skipped, so the returned Point stays at 0,0 rather
                // than null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(it)
                }
            }
        }
    }
