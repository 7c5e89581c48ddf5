/*
 * Builds an alert from the config texts whose buttons first notify the optional listener and then
 * act: positive opens the app's store page, negative dismisses, and both finish the host activity.
 */
package com.lorrafen.rate.ui

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import com.lorrafen.extensions.openAppInPlayStore
import com.lorrafen.rate.config.RateDataConfig

internal object RateDialog {

    fun create(
        activity: Activity,
        rateDataConfig: RateDataConfig,
        callback: RateDialogListener?
    ): AlertDialog {
        // Not cancelable, so back presses and outside taps cannot close it and only the two
        // buttons end the dialog.
        return AlertDialog.Builder(activity)
            .setTitle(rateDataConfig.title)
            .setMessage(rateDataConfig.message)
            .setCancelable(false)
            .setPositiveButton(rateDataConfig.ok) { _, _ ->
                callback?.onPositiveClick()
                activity.openAppInPlayStore(activity.packageName)
                activity.finish()
            }
            .setNegativeButton(rateDataConfig.cancel) { dialog, _ ->
                callback?.onNegativeClick()
                // This dismiss fires the dismiss listener, so onDismiss always follows
                // onNegativeClick.
                dialog.dismiss()
                activity.finish()
            }
            .setOnDismissListener {
                // Runs on every dismissal, including after the positive button, which AlertDialog
                // closes by itself.
                callback?.onDismiss()
            }
            .create()
    }

}
