/*
 * Shows a full-screen web page in a dialog that the user cannot cancel. showUrl puts the URL in
 * the arguments bundle and shows the dialog. onCreate reads it back into url, onCreateView
 * inflates the layout, and onViewCreated wires the close button and loads url into the WebView.
 * The instance is retained across configuration changes, and onDestroyView keeps a view teardown
 * from turning into a dismissal.
 */
package com.lorrafen.web.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lorrafen.web.R

class WebViewDialog : DialogFragment() {

    companion object {
        const val paramUrl = "url"

        @JvmStatic
        fun showUrl(fragmentManager: FragmentManager, url: String): WebViewDialog {
            val dialog = WebViewDialog()
            val bundle = Bundle()
            bundle.putString(paramUrl, url)
            dialog.arguments = bundle
            dialog.show(fragmentManager, WebViewDialog::class.java.simpleName)
            return dialog
        }
    }

    var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With cancel disabled, back presses and outside taps do nothing, so the close button's
        // dismiss() is the only way out.
        isCancelable = false
        retainInstance = true
        setStyle(STYLE_NO_FRAME, R.style.WebViewDialogStyle)
        // A missing key yields the empty string; url stays null only when there are no arguments
        // at all.
        url = arguments?.getString(paramUrl, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.basic_webview_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.btnCloseCross)
            .setOnClickListener {
                dismiss()
            }

        requireView().findViewById<WebView>(R.id.webview)
            .apply {
                // Fixing text zoom at 100 stops the system font scale from resizing page text.
                settings.textZoom = 100
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                // Returning false from both overloads keeps every navigation inside this WebView;
                // the request overload serves newer API levels and the string overload older ones.
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                        return false
                    }

                    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                        return false
                    }
                }
                loadUrl(this@WebViewDialog.url)
            }
    }

    override fun onDestroyView() {
        // On a retained instance, clearing the dismiss message stops the teardown during a
        // configuration change from dismissing the fragment.
        if (retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

}
