/*
 * Loads the campaign URL in the base dialog's web view and counts the impression only on a first
 * show, not on a restore. For a rewarded campaign that has not yet paid out, it hides the close
 * button and starts a RewardTimer on the web view's state. When the timer's Completable completes,
 * the reward is reported and the close button shown. The given reward is saved across recreation,
 * so a restored dialog neither hides the button nor rewards again.
 */
package com.lorrafen.crosspromo.ui

import android.os.Bundle
import android.view.View

import com.lorrafen.crosspromo.model.HtmlCampaign
import com.lorrafen.crosspromo.utils.RewardTimer

import io.reactivex.disposables.Disposable

private const val KEY_REWARDED = "KEY_REWARDED"

/**
 * Shows the campaign page full screen; a link the page opens is a click. On a rewarded campaign
 * the close button appears only once the page has been seen for the reward time.
 */
internal class CrossPromoHtmlCampaignDialog : BaseWebViewDialog<HtmlCampaign>() {

    private var rewardTimer: RewardTimer? = null
    private var rewardDisposable: Disposable? = null
    private var isRewardGiven = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses cannot close it; only the close button does.
        isCancelable = false
        isRewardGiven = savedInstanceState?.getBoolean(KEY_REWARDED) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (campaign.isRewarded && !isRewardGiven) {
            buttonClose.visibility = View.GONE
            rewardTimer = RewardTimer(
                requireActivity(),
                webViewStateSubject,
                CrossPromoHtmlCampaignDialog::class.java
            ).also { timer ->
                rewardDisposable = timer.asRewardCompletable().subscribe {
                    isRewardGiven = true
                    presentationApi.onReward(campaign)
                    showCloseButton()
                }
            }
        }
        webView?.loadUrl(campaign.campaignUrl)
        onImpression(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_REWARDED, isRewardGiven)
    }

    /**
     * Disposing before the view goes keeps the reward callback from touching a destroyed button.
     * If the reward was not yet given, the next onViewCreated builds a new timer.
     */
    override fun onDestroyView() {
        rewardDisposable?.dispose()
        rewardTimer?.onDestroy()
        rewardTimer = null
        super.onDestroyView()
    }

    override fun showCloseButton() {
        buttonClose.visibility = View.VISIBLE
    }
}
