/*
 * Base of the campaign dialogs. The campaign travels as a Parcelable in the fragment arguments
 * that createArguments builds, and it is read lazily on first use. Subclasses call onImpression,
 * onClick and onClose as the user acts, and each forwards the campaign to presentationApi, which
 * must be set before any of them runs. A dismissal reports the close and finishes the host
 * activity, unless the activity is only being recreated.
 */
package com.lorrafen.crosspromo.ui

import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.lorrafen.crosspromo.CrossPromoPresentationApi
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.Campaign

private const val KEY_CAMPAIGN = "KEY_CAMPAIGN"

/**
 * Shows one campaign, read from the fragment arguments, and reports what the user does with it to
 * the presentation API. Closing the dialog finishes the host activity.
 */
internal abstract class BaseDialog<T : Campaign> : DialogFragment() {

    /**
     * Set by the host activity on every creation, before the dialog is shown.
     */
    lateinit var presentationApi: CrossPromoPresentationApi

    /**
     * Read once per fragment instance. It throws if the arguments or the campaign are absent, and
     * the stored campaign must be of type T.
     */
    val campaign: T by lazy {
        requireNotNull(requireArguments().getParcelable<T>(KEY_CAMPAIGN)) { "No campaign in arguments" }
    }

    /**
     * The error callback keeps a failed click from reaching RxJava's global error handler. The
     * subscription is not kept, so it can outlive the dialog.
     */
    protected fun onClick() {
        // The presentation API opens the link once the click is tracked.
        presentationApi.onClick(campaign)
            .subscribe({}, { CrossPromoLog.e("Click was not handled: ${it.message}") })
    }

    protected fun onClose() {
        presentationApi.onClose(campaign)
    }

    /**
     * A dialog restored from a saved state was already counted when it was first shown.
     */
    protected fun onImpression(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            presentationApi.onImpression(campaign)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = activity ?: return
        // A dismiss caused by recreation is no close: the restored dialog shows the campaign again.
        if (!activity.isChangingConfigurations) {
            onClose()
            activity.finish()
        }
    }

    companion object {

        fun createArguments(campaign: Campaign): Bundle {
            return Bundle().apply {
                putParcelable(KEY_CAMPAIGN, campaign)
            }
        }
    }
}
