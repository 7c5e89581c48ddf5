/*
 * Opts a window into the notch area on devices that report the MIUI notch property. Both the
 * system property and the window's extra-flags method are looked up by reflection, so the code
 * still runs where neither exists.
 */
package com.lorrafen.ui

import android.view.Window

object XiaomiCutout {

    private const val PROP_MIUI_NOTCH = "ro.miui.notch"
    const val FLAG_MI_CUTOUT_OPEN = 0x00000100
    const val FLAG_MI_CUTOUT_PORTRAIT = 0x00000200
    const val FLAG_MI_CUTOUT_LANDSCAPE = 0x00000400


    @JvmStatic
    @JvmOverloads
    fun applyFix(window: Window, flags: Int = FLAG_MI_CUTOUT_OPEN) {
        if (hasXiaomiCutout()) {
            tryAddExtraFlags(window, flags)
        }
    }

    private fun hasXiaomiCutout(): Boolean {
        // Only the exact value 1 counts. A missing, non-numeric or failed lookup yields the
        // default 0, so no flags are added.
        return getIntSystemProperty(PROP_MIUI_NOTCH, 0) == 1
    }

    private fun getIntSystemProperty(key: String, defaultValue: Int): Int {
        return try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            (get.invoke(c, key) as String).toInt()
        } catch (e: Exception) {
            defaultValue
        }
    }

    private fun tryAddExtraFlags(window: Window, flags: Int) {
        try {
            val method = Window::class.java.getMethod("addExtraFlags", Int::class.javaPrimitiveType)
            method.invoke(window, flags)
        } catch (e: Exception) {
        }
    }
}
