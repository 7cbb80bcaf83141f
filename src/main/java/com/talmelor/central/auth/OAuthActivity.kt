/*
 * Runs a sign-in flow inside a WebView and returns its outcome to the caller. A caller builds the
 * launch intent with createIntent, and onCreate copies those extras into the OAuthViewModel and
 * loads the URL it builds. The page reports back through a JavaScript bridge, which accepts a
 * message only when the current page's origin matches the origin of the starting URL. A successful
 * message becomes an AuthResult returned with RESULT_OK, and any other accepted message finishes
 * with RESULT_CANCELED. Cleartext-blocked load errors raise a dialog, and HTTP auth challenges
 * from the configured proxy are answered from ProxyAuthManager.
 */
package com.talmelor.central.auth

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.util.Log
import com.belrazo.mepsdk.auth.AuthResult

import app.ui.BaseActivity
import app.oauth.OAuthViewModel
import app.resources.R
import apimodel.ApiResponse
import dialog.AlertDialogBuilder
import proxy.ProxyAuthManager

class OAuthActivity : BaseActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var viewModel: OAuthViewModel
    private lateinit var toolbar: MaterialToolbar

    /**
     * Written in onCreate and read by postMessage, which WebView calls on its own bridge thread
     * rather than the UI thread, so the field is volatile.
     */
    @Volatile
    private var authOrigin: String? = null

    /**
     * Set by both onPageStarted and onPageFinished, so it holds the URL of the page being loaded
     * or shown when postMessage runs.
     */
    @Volatile
    private var currentPageUrl: String? = null

    companion object {
        /**
         * A null or empty authId or appId is left out of the extras, so its getter returns null
         * and onCreate stores an empty string.
         */
        fun createIntent(
            context: Context,
            service: String,
            accessToken: String,
            authId: String?,
            appId: String? = null
        ): Intent {
            return Intent(context, OAuthActivity::class.java).apply {
                putExtra("service_name", service)
                putExtra("access_token", accessToken)
                if (!authId.isNullOrEmpty()) {
                    putExtra("auth_id", authId)
                }
                if (!appId.isNullOrEmpty()) {
                    putExtra("app_id", appId)
                }
            }
        }
    }

    private fun getServiceName(): String? {
        return intent.getStringExtra("service_name")
    }

    private fun getAccessToken(): String? {
        return intent.getStringExtra("access_token")
    }

    private fun getAuthId(): String? {
        return intent.getStringExtra("auth_id")
    }

    private fun getAppId(): String? {
        return intent.getStringExtra("app_id")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.activity_oauth)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { view -> handleNavigationClick(view) }

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progress)

        configureWebView()

        // All four view model fields are set before buildAuthUrl is first called, so the URL is
        // built from the launch values; missing extras become empty strings.
        viewModel = ViewModelProvider(this)[OAuthViewModel::class.java]
        viewModel.serviceType = getServiceName() ?: ""
        viewModel.accessToken = getAccessToken() ?: ""
        viewModel.authId = getAuthId() ?: ""
        viewModel.integrationAppId = getAppId() ?: ""
        Log.d("OAuthActivity", "onCreate: url=" + viewModel.buildAuthUrl())

        // The origin comes from the same URL that is loaded, so later bridge messages are checked
        // against this starting point.
        authOrigin = originOf(viewModel.buildAuthUrl())
        webView.loadUrl(viewModel.buildAuthUrl())
    }

    private fun originOf(url: String?): String? {
        if (url.isNullOrEmpty()) return null
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return null
        val host = uri.host ?: return null
        return scheme.lowercase() + "://" + host.lowercase() + ":" + uri.port
    }

    private fun handleNavigationClick(view: View) {
        finish()
    }

    @SuppressLint("JavascriptDefaultFileAccess", "SetJavaScriptEnabled")
    private fun configureWebView() {
        val webSettings: WebSettings = webView.settings
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Session cookies left from earlier WebView use are removed before the flow starts, and
        // flush writes the change to storage.
        cookieManager.removeSessionCookies(null)
        cookieManager.flush()
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.textZoom = 100

        // Exposes AuthJsInterface to page scripts as window.appInterface; the origin check in
        // postMessage decides which page's messages are acted on.
        webView.addJavascriptInterface(AuthJsInterface(), "appInterface")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                currentPageUrl = url
                if (url != null) {
                    toolbar.title = url
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentPageUrl = url
                webView.visibility = View.VISIBLE
                if (url != null) {
                    toolbar.title = url
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (error != null) {
                    // The error description is read only on API 23 and later; on older versions
                    // these load errors are not reported here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!TextUtils.isEmpty(error.description)) {
                            reportError(error.description.toString())
                        }
                    }
                }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // Stored proxy credentials are sent only when the challenging host equals the
                // configured proxy host; any other challenge goes to the default WebViewClient
                // handling.
                if (ProxyAuthManager.getInstance().getProxyInfo() != null) {
                    if (TextUtils.equals(
                            ProxyAuthManager.getInstance().getProxyInfo().proxy, host
                        )
                    ) {
                        if (handler != null) {
                            handler.proceed(
                                ProxyAuthManager.getInstance().getProxyInfo().name,
                                ProxyAuthManager.getInstance().getProxyInfo().pass
                            )
                        }
                        return
                    }
                }
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                super.onProgressChanged(view, progress)
                // At 100 the bar is hidden; any lower value shows it with that progress, so it
                // reappears at the start of each new load.
                if (progress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.progress = progress
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun reportError(description: String) {
        Log.d("OAuthActivity", "checkClearTextError: description={}", description)
        // Only a blocked cleartext load produces a dialog; any other description is only logged.
        if (!TextUtils.isEmpty(description) && description.contains("CLEARTEXT_NOT_PERMITTED")) {
            val builder = AlertDialogBuilder(this)
            val msg = resources.getString(R.string.Unable_To_Load_Msg)
            builder.setTitleRes(R.string.Unable_To_Load_Title)
                .setMessageText(msg)
                .setPositiveButton(android.R.string.ok) { _, _ -> onErrorDialogOk() }
            // The dialog cannot be dismissed by tapping outside it, so the user has to press OK.
            builder.setDismissible(false)
            builder.showDialog()
        }
    }

    private fun onErrorDialogOk() {
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy()
        super.onDestroy()
    }

    inner class AuthJsInterface {
        /**
         * A message from an unexpected origin is dropped without finishing, so the page stays
         * open; any accepted message ends the activity with either RESULT_OK and an AuthResult or
         * RESULT_CANCELED.
         */
        @JavascriptInterface
        fun postMessage(data: String) {
            var authResult: AuthResult
            var resultCode = RESULT_CANCELED
            val expectedOrigin = authOrigin
            // A null currentPageUrl gives a null origin, which never equals a non-null expected
            // origin, so the message is ignored.
            if (expectedOrigin == null || originOf(currentPageUrl) != expectedOrigin) {
                Log.d("OAuthActivity", "postMessage: ignored message from unexpected origin")
                return
            }
            Log.d("OAuthActivity", "postMessage: data=" + data)
            if (!TextUtils.isEmpty(data)) {
                val response = ApiResponse(data)
                // A successful response ("RESPONSE_OK") counts only when data is present.
                if (response.isSuccess && response.data != null) {
                    val intent = Intent()
                    with(response.data) {
                        // The service type and access token passed in at launch come from the view
                        // model, while the auth id, tokens and login account come from the
                        // response data.
                        authResult = AuthResult(
                            viewModel.serviceType,
                            getString(OAuthViewModel.AUTH_ID),
                            getString(OAuthViewModel.ACCESS_TOKEN),
                            getString(OAuthViewModel.REFRESH_TOKEN),
                            viewModel.accessToken,
                            getString(OAuthViewModel.LOGIN_ACCOUNT)
                        )
                    }
                    intent.putExtra("auth_result", authResult)
                    resultCode = RESULT_OK
                    setResult(resultCode, intent)
                }
            }
            // Empty data or an unsuccessful response leaves resultCode at RESULT_CANCELED, which
            // is returned without an intent.
            if (resultCode != RESULT_OK) {
                setResult(resultCode)
            }
            finish()
        }
    }

}
