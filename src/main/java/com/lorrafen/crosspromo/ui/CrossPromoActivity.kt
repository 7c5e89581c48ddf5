/*
 * Hosts a cross-promo campaign dialog inside an activity. launch picks the activity subclass by
 * campaign type and passes the campaign as a parcelable extra. onCreate reads the extra and
 * finishes if it is absent; it then reuses the dialog fragment restored under TAG_DIALOG, or
 * builds a new one for an HtmlCampaign or a DialogCampaign. The dialog is shown only on a fresh
 * start, because after recreation the fragment manager brings the restored one back itself.
 */
package com.lorrafen.crosspromo.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lorrafen.crosspromo.CrossPromo
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.model.DialogCampaign
import com.lorrafen.crosspromo.model.HtmlCampaign

private const val KEY_CAMPAIGN = "KEY_CAMPAIGN"
private const val TAG_DIALOG = "TAG_DIALOG"

internal abstract class CrossPromoActivity : AppCompatActivity() {

    private var campaign: Campaign? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives null here, and the activity closes without showing anything.
        val campaign: Campaign? = intent.getParcelableExtra(KEY_CAMPAIGN)
        if (campaign == null) {
            CrossPromoLog.e("Can't show CrossPromo, campaign is null")
            finish()
            return
        }
        this.campaign = campaign

        val dialog: BaseDialog<out Campaign> = getOrCreateDialog(campaign)
        // A fragment restored after recreation is a new instance, so this property is set again on
        // every onCreate.
        dialog.presentationApi = CrossPromo.getInstance().crossPromoManager
        if (savedInstanceState == null) {
            dialog.show(supportFragmentManager, TAG_DIALOG)
        }
    }

    private fun getOrCreateDialog(campaign: Campaign): BaseDialog<out Campaign> {
        // as? yields null if the tag holds some other fragment type, and a new dialog is then
        // built.
        return supportFragmentManager.findFragmentByTag(TAG_DIALOG) as? BaseDialog<out Campaign>
            ?: createDialog(campaign)
    }

    private fun createDialog(campaign: Campaign): BaseDialog<out Campaign> {
        val dialog = when (campaign) {
            is HtmlCampaign -> CrossPromoHtmlCampaignDialog()
            is DialogCampaign -> CrossPromoDialogCampaignDialog()
            else -> throw IllegalArgumentException("Unknown campaign")
        }
        dialog.arguments = BaseDialog.createArguments(campaign)
        return dialog
    }

    companion object {

        fun launch(context: Context, campaign: Campaign) {
            // A DialogCampaign goes to DialogCrossPromoActivity; every other campaign goes to
            // HtmlCrossPromoActivity.
            if (campaign is DialogCampaign) {
                val intent = Intent(context, DialogCrossPromoActivity::class.java)
                intent.putExtra(KEY_CAMPAIGN, campaign)
                // startActivity with an options Bundle exists only from API 16; both branches pass
                // no options.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(intent, null)
                } else {
                    context.startActivity(intent)
                }
            } else {
                val intent = Intent(context, HtmlCrossPromoActivity::class.java)
                intent.putExtra(KEY_CAMPAIGN, campaign)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(intent, null)
                } else {
                    context.startActivity(intent)
                }
            }
        }
    }
}
