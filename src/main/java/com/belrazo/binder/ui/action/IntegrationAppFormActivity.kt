/*
 * Hosts a WebView that loads the URL passed in the "extra_url" extra, after adding cookies for the
 * current account's domain that carry the signed-in user's id and token. setupWebView runs before
 * loadUrl, so the cookies, settings, clients and JavaScript bridge are in place for the first
 * request. The WebViewClient shows each page's URL as the toolbar title, answers HTTP auth
 * challenges from the stored proxy host with its stored credentials, and shows a dialog when a
 * load fails on cleartext traffic. The chrome client drives the progress bar. The page talks back
 * through postMessage, which either closes the activity or opens the URLs listed in a JSON event
 * array.
 */
package com.belrazo.binder.ui.action

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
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
import app.resources.ClientInternal
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import integration.Page
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import proxy.ProxyAuthManager

class IntegrationAppFormActivity : BaseActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var toolbar: MaterialToolbar

    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_integration_app_form)
        toolbar = findViewById(ViewIds.toolbar)
        // The navigation icon only finishes the activity; it does not step back through the
        // WebView history.
        toolbar.setNavigationOnClickListener { finish() }

        webView = findViewById(ViewIds.webView)
        progressBar = findViewById(ViewIds.progress)

        setupWebView()

        // If there are no extras, url is null and an empty string is loaded; createIntent is what
        // sets this key.
        val url = intent.extras?.getString("extra_url", "")
        webView.loadUrl(url ?: "")
    }

    override fun onDestroy() {
        // The activity owns the WebView, so it is destroyed here and must not be used after this
        // call.
        webView.destroy()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        val webSetting: WebSettings = webView.settings
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are accepted for this WebView only, so content the page embeds from
        // other hosts can set and read its own cookies.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // The current account id is used both as the URL passed to setCookie and as the cookie's
        // Domain attribute; if it is empty, neither cookie is set.
        val domain = ClientInternal.getCurrentAccountId()
        Log.d("IntegrationAppFormActivity", "onViewCreated: domain=$domain")
        var cUser = MyProfileInteractorImpl.getInstance().settings.getUserId()
        if (!TextUtils.isEmpty(cUser) && !TextUtils.isEmpty(domain)) {
            // For example, user id "u1" and domain "d" give the cookie string "c_user=u1;
            // Domain=d; Path=/".
            cUser = StringBuffer()
                .append("c_user=")
                .append(cUser).append("; ").append("Domain=").append(domain)
                .append("; ")
                .append("Path=")
                .append("/")
                .toString()
            cookieManager.setCookie(domain, cUser)
        }
        // The token cookie uses the same format and is likewise skipped when the token or the
        // domain is empty.
        var token = MyProfileInteractorImpl.getInstance().settings.currentUserToken
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            token = StringBuffer()
                .append("token=")
                .append(token).append("; ")
                .append("Domain=").append(domain)
                .append("; ")
                .append("Path=")
                .append("/")
                .toString()
            cookieManager.setCookie(domain, token)
        }
        // flush writes the cookies set above to persistent storage before onCreate starts the page
        // load.
        cookieManager.flush()

        webSetting.javaScriptEnabled = true
        webSetting.domStorageEnabled = true
        webSetting.allowFileAccess = true
        webSetting.allowContentAccess = true
        webSetting.loadWithOverviewMode = true
        webSetting.useWideViewPort = true
        webSetting.builtInZoomControls = true
        webSetting.displayZoomControls = false
        webSetting.mediaPlaybackRequiresUserGesture = false
        // A text zoom of 100 percent renders page text at its own size, whatever the system font
        // scale.
        webSetting.textZoom = 100

        // The page reaches the bridge as the JavaScript object "moxo"; only methods annotated with
        // @JavascriptInterface can be called from it.
        webView.addJavascriptInterface(MoxoJsBridge(), "moxo")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The title is set to the full URL both when a page starts and when it finishes,
                // so redirects end with the final URL.
                url?.let { toolbar.title = url }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // Credentials are given only when the challenging host equals the stored proxy
                // host; any other host falls through to the default handling, which cancels the
                // request.
                if (ProxyAuthManager.getInstance().getProxyInfo() != null &&
                    TextUtils.equals(ProxyAuthManager.getInstance().getProxyInfo().proxy, host)
                ) {
                    handler?.proceed(
                        ProxyAuthManager.getInstance().getProxyInfo().name,
                        ProxyAuthManager.getInstance().getProxyInfo().pass
                    )
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The WebView is made visible on every page start, so it shows as soon as any load
                // begins.
                webView.visibility = View.VISIBLE
                url?.let { toolbar.title = url }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                error?.let {
                    // WebResourceError.getDescription exists only from API 23, hence the version
                    // check before reading it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(error.description)) {
                        checkClearTextError(error.description.toString())
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar is hidden; any lower value shows it again and updates it, so each
                // new load shows the bar again.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.progress = newProgress
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Only errors whose description contains "CLEARTEXT_NOT_PERMITTED" show the dialog; any other
     * error is only logged.
     */
    private fun checkClearTextError(description: String?) {
        Log.d("IntegrationAppFormActivity", "checkClearTextError: description={}", description)
        if (!TextUtils.isEmpty(description)) {
            val idx = description!!.indexOf("CLEARTEXT_NOT_PERMITTED")
            if (idx >= 0) {
                val builder = AlertDialogBuilder(this)
                val msg = resources.getString(StringRes.Unable_To_Load_Msg)
                builder.setTitle(StringRes.Unable_To_Load).setMessage(msg)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> onErrorDialogOk(dialog, which) }
                // The dialog cannot be cancelled, so the user has to press OK to dismiss it.
                builder.setCancelable(false)
                builder.show()
            }
        }
    }

    private fun onErrorDialogOk(dialog: DialogInterface?, which: Int) {

    }

    companion object {

        /**
         * This is the matching writer for the "extra_url" key that onCreate reads.
         */
        fun createIntent(context: Context, url: String): Intent {
            val intent = Intent(context, IntegrationAppFormActivity::class.java)
            intent.putExtra("extra_url", url)
            return intent
        }
    }

    /**
     * Receives the messages the page posts through the "moxo" interface.
     */
    inner class MoxoJsBridge {
        /**
         * WebView calls this on one of its own background threads, not on the main thread.
         */
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d("IntegrationAppFormActivity", "postMessage: data=$data")
            // The exact strings "success" and "close" end the activity; any other text is treated
            // as JSON.
            if (data == "success" || data == "close") {
                this@IntegrationAppFormActivity.finish()
                return
            }
                if (data.isNotEmpty()) {
                    try {
                        // The data must be a JSON array of Page.EventsInfo; each "open_url" event
                        // with a non-null url opens in a custom tab, in array order. Parse errors
                        // and any other exception are swallowed, so malformed messages do nothing.
                        val op = Gson().fromJson(data, Array<Page.EventsInfo>::class.java)
                        for (o in op) {
                            val url = o.data.url
                            if (o.event == "open_url" && url != null) {
                                BinderActionUtil
                                    .openUrlInCustomTab(
                                        this@IntegrationAppFormActivity,
                                        url
                                    )
                            }
                        }
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
    }
}
