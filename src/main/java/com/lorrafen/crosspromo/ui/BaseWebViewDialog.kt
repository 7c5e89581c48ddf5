/*
 * Shows a campaign in a full-screen dialog that hosts a JavaScript-enabled WebView. It uses a
 * file-backed web client when the presentation API returns a valid cache state for a cacheable
 * campaign, and a default client otherwise. The client's page start and finish events are pushed
 * into webViewStateSubject, link clicks go to onClick, and load errors call the subclass's
 * showCloseButton. The cache state's orientation locks the host activity's orientation on activity
 * creation and on each resume, and the host's earlier request is put back on pause. After the
 * first layout pass, the close button is pushed below any top display cutout.
 */
package com.lorrafen.crosspromo.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.annotation.IntDef
import androidx.constraintlayout.widget.ConstraintLayout

import com.lorrafen.consent.log.ConsentLog
import com.lorrafen.crosspromo.R
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.ui.webclient.CacheWebViewClient
import com.lorrafen.crosspromo.ui.webclient.CustomPosterWebChromeClient
import com.lorrafen.crosspromo.ui.webclient.DefaultWebViewClient
import com.lorrafen.crosspromo.ui.webclient.WebViewCallback
import com.lorrafen.extensions.removeFromParent

import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

internal abstract class BaseWebViewDialog<CampaignT : Campaign> : BaseFullScreenDialog<CampaignT>() {

    /**
     * BehaviorSubject seeded with IDLE, so a late subscriber still gets the latest page state at
     * once; it only ever carries the WebViewPageState constants.
     */
    val webViewStateSubject = BehaviorSubject.createDefault(WebViewPageState.IDLE)
    /**
     * Set in onCreateView and nulled in onDestroyView, so every use goes through a safe call.
     */
    var webView: WebView? = null
    lateinit var buttonClose: View
    /**
     * Null means there is nothing to restore; otherwise it holds the host's requestedOrientation
     * from before this dialog overrode it.
     */
    private var savedOrientation: Int? = null
    /**
     * Non-null only for a CacheableCampaign whose cache state the presentation API reports as
     * valid; it decides both the web client and the orientation.
     */
    private var campaignCacheState: CampaignCacheState? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.eb_cross_promo_web_dialog, container, false)

        // Must be filled before the WebView setup below, because the client choice reads this
        // field.
        campaignCacheState = campaign.let { campaign ->
            if (campaign is CacheableCampaign) {
                presentationApi.getCampaignCacheStateIfValid(campaign)
            } else {
                null
            }
        }

        buttonClose = root.findViewById(R.id.btnClose)
        buttonClose.setOnClickListener {
            dismiss()
        }

        webView = root.findViewById<WebView>(R.id.webview).apply {
            settings.javaScriptEnabled = true
            // Bypasses WebView's own HTTP cache, so cached content can only arrive through
            // CacheWebViewClient.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets media start without a tap; the setter is only available from API 17.
                settings.mediaPlaybackRequiresUserGesture = false
            }

            webChromeClient = CustomPosterWebChromeClient()

            val callback = object : WebViewCallback {

                override fun onPageStarted() {
                    webViewStateSubject.onNext(WebViewPageState.STARTED)
                }

                override fun onPageFinished() {
                    webViewStateSubject.onNext(WebViewPageState.FINISHED)
                }

                override fun onLinkClicked() {
                    onClick()
                }

                // An error only reveals the close button and does not change webViewStateSubject,
                // which keeps the last state emitted.
                override fun onReceivedError() {
                    showCloseButton()
                }
            }

            // Cached campaigns are served from local files, others load normally
            val webViewClient = campaignCacheState?.let {
                CacheWebViewClient(
                    context = context,
                    webViewCallback = callback,
                    campaignCacheState = it
                )
            } ?: DefaultWebViewClient(webViewCallback = callback)

            setWebViewClient(webViewClient)
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here because asCutoutSizeSingle needs the fragment's view, which exists from this
        // point on.
        fixCloseBtnPosition()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // First orientation lock; onResume repeats it, and the ?: in requestOrientation keeps the
        // host value recorded here.
        requestOrientation()
    }

    override fun onPause() {
        // Puts back the host's orientation, recorded by the first requestOrientation call since the
        // last pause, before the dialog loses focus.
        webView?.onPause()
        savedOrientation?.let { activity?.requestedOrientation = it }
        savedOrientation = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        requestOrientation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detached before being destroyed, then cleared so that later safe calls on webView do
        // nothing.
        webView?.removeFromParent(invalidate = true)
        webView?.destroy()
        webView = null
    }

    protected abstract fun showCloseButton()

    private fun requestOrientation() {
        // PORTRAIT maps to ORIENTATION_PORTRAIT, and then to SENSOR_PORTRAIT below; UNKNOWN, or no
        // cache state at all, falls back to the current configuration orientation.
        val requestedOrientation = campaignCacheState?.let {
            when (it.orientation) {
                CampaignCacheState.Orientation.PORTRAIT -> {
                    Configuration.ORIENTATION_PORTRAIT
                }
                CampaignCacheState.Orientation.LANDSCAPE -> {
                    Configuration.ORIENTATION_LANDSCAPE
                }
                CampaignCacheState.Orientation.UNKNOWN -> {
                    resources.configuration.orientation
                }
            }
        } ?: resources.configuration.orientation

        val activity = requireActivity()
        // Records the host's orientation before overwriting it, so onPause can restore it. A second
        // call before onPause (onActivityCreated, then onResume) keeps that record.
        savedOrientation = savedOrientation ?: activity.requestedOrientation
        // Any value other than portrait, including an undefined configuration orientation, locks
        // to sensor landscape.
        activity.requestedOrientation = when (requestedOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    // Moves the close button below the display cutout, if there is one
    private fun fixCloseBtnPosition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A zero inset is filtered out, so the margin is left unchanged when there is no
            // cutout.
            asCutoutSizeSingle()
                .filter { it > 0 }
                .doOnSuccess { cutoutSize ->
                    val constraintLayoutParams: ConstraintLayout.LayoutParams =
                        buttonClose.layoutParams as ConstraintLayout.LayoutParams
                    // Adds to the margin from the layout; for example, a 16px top margin and an
                    // 80px inset give 96px.
                    constraintLayoutParams.topMargin += cutoutSize
                    buttonClose.layoutParams = constraintLayoutParams
                }
                .doOnError { ConsentLog.e("Error on CutOut detection") }
                .subscribe()
        }
    }

    @Suppress("DEPRECATION")
    private fun asCutoutSizeSingle(): Single<Int> {
        // Before the view exists this yields 0, which the filter in fixCloseBtnPosition drops.
        return view?.let { view ->
            view.observeOnGlobalLayout().map {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Read after layout, because rootWindowInsets is null until the view is
                    // attached; any missing link in the chain gives 0.
                    dialog?.window?.decorView?.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
                } else {
                    0
                }
            }
        } ?: Single.just(0)
    }

    @Suppress("DEPRECATION")
    private fun View.observeOnGlobalLayout(): Single<Unit> {
        val initialView = this
        // Completes once, on the first global layout; disposing before then unregisters the
        // listener.
        return Single.create<Unit> { emitter ->
            val listener: ViewTreeObserver.OnGlobalLayoutListener =
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Unregistered first, so later layout passes do not signal the
                        // already-finished emitter again.
                        initialView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        emitter.onSuccess(Unit)
                    }
                }

            initialView.viewTreeObserver.addOnGlobalLayoutListener(listener)

            emitter.setCancellable {
                initialView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    }

    /**
     * Source-only IntDef that limits annotated Ints to the three page states below; only lint
     * checks it.
     */
    @IntDef(
        value = [
            WebViewPageState.IDLE,
            WebViewPageState.STARTED,
            WebViewPageState.FINISHED
        ]
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class WebViewPageState {

        companion object {
            const val IDLE = 0
            const val STARTED = 1
            const val FINISHED = 2
        }
    }
}
