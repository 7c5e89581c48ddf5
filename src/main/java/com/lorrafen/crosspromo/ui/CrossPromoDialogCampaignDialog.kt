/*
 * Shows a DialogCampaign as a non-cancelable AlertDialog whose positive button reports a click and
 * whose every dismissal reports a close; a showing reports an impression. AlertDialog also
 * dismisses itself after a button press, so onClose follows onClick.
 */
package com.lorrafen.crosspromo.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.lorrafen.crosspromo.model.DialogCampaign

/** DialogFragment to present [DialogCampaign] using [AlertDialog]. */
internal class CrossPromoDialogCampaignDialog : BaseDialog<DialogCampaign>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps cannot close it, so only the two buttons end the dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context
        // Without a context no AlertDialog can be built, so the fragment is dismissed and the
        // superclass dialog is returned to still satisfy the contract.
        if (context == null) {
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }

        return AlertDialog.Builder(context)
            .setTitle(campaign.title)
            .setMessage(campaign.message)
            .setPositiveButton(campaign.actionButtonText) { _, _ ->
                onClick()
            }
            .setNegativeButton(campaign.closeButtonText) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .apply {
                setOnDismissListener {
                    onClose()
                }
                // savedInstanceState is passed on so onImpression can tell a first showing from a
                // recreated one.
                setOnShowListener {
                    onImpression(savedInstanceState)
                }
            }
            .also { dialog ->
                dialog.show()
            }
    }
}
