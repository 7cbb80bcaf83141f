/*
 * Hosts a WebView that shows a form page picked by the activity-scoped FormViewModel. On view
 * creation it configures the WebView and puts the current user's id and token into the cookie
 * store for the account domain. It then loads either the preview URL or the form URL, depending on
 * viewType. A custom WebViewClient answers proxy HTTP authentication and turns cleartext-blocked
 * load errors into a dialog. A JavaScript bridge lets the page close the host activity.
 */
package com.belrazo.binder.ui.form

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.resources.ClientInternal
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.util2.TraceLogger
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import dialog.AlertDialogBuilder
import form.FormType
import proxy.ProxyAuthManager

/**
 * Shows a form in a web view.
 */
class FormFragment : BaseFragment2() {

    /**
     * Obtained from requireActivity(), so the URLs and viewType are whatever the host activity put
     * into the shared view model before this view was created.
     */
    private lateinit var viewModel: FormViewModel
    /**
     * Assigned in onViewCreated; calling reloadWebView before that throws, because the lateinit
     * property is still unset.
     */
    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView is inherited from BaseFragment2; it is both stored there and returned as the
        // fragment's view.
        rootView = inflater.inflate(LayoutRes.fragment_form, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(FormViewModel::class.java)
        webView = view.findViewById(ViewIds.webView)
        // Settings, bridge and client are installed before any loadUrl below, so the first page
        // already runs with JavaScript and can reach the bridge.
        setupWebView()
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView,true)
        // The account id serves as the cookie domain; when it is empty, no cookie is written at
        // all.
        val domain = ClientInternal.getCurrentAccountId()
        TraceLogger.logInfo(TAG, "onViewCreated: domain=$domain")
        val c_user_id = MyProfileInteractorImpl.getInstance().currentUser.userId
        // Each cookie is written only when both its own value and the domain are non-empty, so a
        // missing user id does not block the token cookie.
        if (!TextUtils.isEmpty(c_user_id) && !TextUtils.isEmpty(domain)) {
            cookieManager.setCookie(domain, "c_user=${c_user_id}; Domain=${domain}; Path=/")
        }
        val token = MyProfileInteractorImpl.getInstance().currentUser.currentUserToken
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            cookieManager.setCookie(domain, "token=${token}; Domain=${domain}; Path=/")
        }
        // Flushing before loadUrl persists the cookies just set, ahead of the first request.
        cookieManager.flush()
        // The three preview-like types load previewUrl and FORM_FILLING loads formUrl; any other
        // type loads nothing and leaves the web view blank.
        when (viewModel.viewType) {
            FormType.FORM_PREVIEW,
            FormType.TEMPLATE_PREVIEW,
            FormType.RESPONSE -> {
                TraceLogger.logInfo(TAG, "onViewCreated: opening ${viewModel.previewUrl}...")
                webView.loadUrl(viewModel.previewUrl)
            }
            FormType.FORM_FILLING -> {
                TraceLogger.logInfo(TAG, "onViewCreated: viewType=FORM_FILLING, opening ${viewModel.formUrl}...")
                webView.loadUrl(viewModel.formUrl)
            }
            else -> {
            }
        }
    }

    private fun setupWebView() {
        TraceLogger.logInfo(TAG, "setupWebView: ")
        val settings = webView.settings
        // JavaScript must be on for the page to call the bridge registered below.
        settings.javaScriptEnabled = true
        settings.loadsImagesAutomatically = true
        settings.domStorageEnabled = true
        // Compatibility mode lets an HTTPS page load some HTTP subresources, as the WebView
        // decides.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // The page reaches WebBridge.postMessage through a global object with this name.
        webView.addJavascriptInterface(WebBridge(), "moxo")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false keeps every navigation inside this WebView instead of handing
                // links to another app.
                return false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // WebResourceError.getDescription exists only from API 23, so older devices skip
                // the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    error?.let {
                        if (!TextUtils.isEmpty(it.description)) {
                            checkClearTextError(it.description.toString())
                        }
                    }
                }
            }

            // Credentials go out only when proxy info exists and its host matches exactly; any
            // other host, or no proxy info, cancels the request.
            override fun onReceivedHttpAuthRequest(
                view: WebView,
                handler: HttpAuthHandler,
                host: String,
                realm: String,
            ) {
                val proxyEndPoint = ProxyAuthManager.getInstance().getProxyInfo()
                if (proxyEndPoint != null) {
                    if (TextUtils.equals(proxyEndPoint.proxy, host)) {
                        handler.proceed(proxyEndPoint.name, proxyEndPoint.pass)
                        return
                    }
                }
                handler.cancel()
            }
        }
    }

    private fun checkClearTextError(description: String) {
        TraceLogger.logInfo(TAG, "checkClearTextError: description=$description")
        // Only a description containing CLEARTEXT_NOT_PERMITTED, the platform's error for blocked
        // plain-HTTP loads, opens the dialog; other errors are just logged.
        if (!TextUtils.isEmpty(description) && description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
            // The dialog is not cancelable, so the OK button is the only way to dismiss it.
            AlertDialogBuilder(requireContext())
                .setTitle(getString(StringRes.cleartext_error_title))
                .setMessage(getString(StringRes.cleartext_error_message))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok)) { dialog, which ->
                    onClearTextDialogOk(dialog, which)
                }
                .show()
        }
    }

    private fun onClearTextDialogOk(dialog: DialogInterface, which: Int) {
    }

    /**
     * Reloads the current page, which still has the cookies set in onViewCreated.
     */
    fun reloadWebView() {
        webView.reload()
    }

    companion object {
        private const val TAG = "FormFragment"
        fun newInstance(): Fragment {
            return FormFragment()
        }
    }

    /**
     * Declared inner so postMessage can reach the fragment's requireActivity.
     */
    inner class WebBridge() {

        /**
         * WebView calls JavascriptInterface methods on its own background thread, not the main
         * thread.
         */
        @JavascriptInterface
        fun postMessage(data: String) {
            TraceLogger.logInfo(TAG, "postMessage: data=$data")
            // Only the exact string closeWindow acts; any other message is only logged.
            if (data == "closeWindow") {
                requireActivity().finish()
            }
        }
    }
}
