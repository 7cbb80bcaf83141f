/*
 * Drives the Zoom connect/credential area of a scheduling screen through a ViewFlipper, where
 * child 1 is the connect view and child 0 the credential view. bind must be called first: it
 * stores the menu item, observes disconnect results and picks the starting view from authInfo.
 * Connecting fetches an access token and launches the OAuth activity. A Zoom auth result then
 * loads client tokens, stores them in authInfo and switches to the credential view, which also
 * requests user info unless instant is set. A completed disconnect flips back to the connect view.
 */
package com.belrazo.mepsdk.zoom

import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.ApplicationDelegate
import app.chatmodel.AsyncResult
import com.talmelor.central.auth.OAuthActivity
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.token.ClientToken
import com.belrazo.util.Log
import app.oauth.OAuthViewModel
import app.oauth.registerAuthLauncher
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2

class ZoomViewDelegate(
    val mFragment: Fragment,
    private val viewModel: ZMViewModel,
    var authInfo: ClientToken.ZoomClientToken? = null,
    // when true, switching to the edit view does not request the user info
    private val instant: Boolean = false
) {
    /**
     * These lateinit fields are set only in bind, so calling either switch method before bind
     * throws.
     */
    private lateinit var mFlipper: ViewFlipper
    /**
     * connectButton stays null until the connect stub is inflated, and switchToConnect uses that
     * null to inflate the stub only once.
     */
    private var connectButton: Button? = null
    private lateinit var stub: ViewStub
    private var credentialButton: Button? = null
    private var credentialText: TextView? = null
    private lateinit var credentialStub: ViewStub
    private lateinit var menuItem: MenuItem

    private val authLauncher = mFragment.registerAuthLauncher(
        { res ->
            Log.d("ZMViewDelegate", "auth success: $res")
            // Null results, or results for another service, are only logged and go no further.
            if (res != null && res.service == OAuthViewModel.ZOOM) {
                startZoomAuth(res)
            }
        },
        { errorCode, message ->
            Log.e(
                "ZMViewDelegate",
                "auth failed: errorCode=$errorCode, message=$message"
            )
        }
    )

    private fun connect() {
        Log.d("ZMViewDelegate", "connect: ")
        // The generated token goes into the OAuth intent. A null token or an error launches
        // nothing.
        MyProfileInteractorImpl.generateAccessToken(object : Callback<String> {
            override fun onSuccess(opt: String?) {
                opt?.let {
                    authLauncher.launch(
                        OAuthActivity.createIntent(
                            mFragment.requireActivity(),
                            OAuthViewModel.ZOOM, it, null
                        )
                    )
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    "ZMViewDelegate",
                    "generateAccessToken: errorCode=$errorCode, message=$message"
                )
            }
        })
    }

    private fun startZoomAuth(res: AuthResult) {
        Log.d("ZMViewDelegate", "doZoomAuth: ")
        val context = mFragment.requireContext()
        // The progress dialog is dismissed on both the success path and the error path.
        ProgressHelper.showSimple(context)
        ZoomMeetingApi
            .getClientTokens(
                mFragment.lifecycleScope,
                "zoom",
                { ownerInfo ->
                    authInfo = ownerInfo
                    // authInfo is assigned before switching, so the credential text and the
                    // getUserInfo request both use the new token.
                    switchToEdit()
                    ProgressHelper.dismiss2()
                },
                { _, _ ->
                    AndroidUtils.showNotSupportedError(context)
                    ProgressHelper.dismiss2()
                }
            )
    }

    private fun switchToConnect() {
        Log.d("ZMViewDelegate", "switchToConnect: ")
        if (connectButton == null) {
            stub.layoutResource = LayoutRes.zoom_connect
            val connectView = stub.inflate()
            connectView.findViewById<TextView>(ViewIds.tv_connect_to).apply {
                text = ApplicationDelegate.getStringWithArgs(
                    StringRes.connect_to_service,
                    ApplicationDelegate.getStringById(StringRes.service_name)
                )
            }
            connectButton = connectView.findViewById<Button>(ViewIds.btn_connect).apply {
                setOnClickListener { connect() }
            }
        }
        // The connect view is shown and the menu item is hidden while no account is connected.
        mFlipper.displayedChild = 1
        menuItem.setVisible(false)
    }

    private fun switchToEdit() {
        Log.d("ZMViewDelegate", "switchToEdit: instant=$instant")
        // This guard keeps the credential stub from being inflated twice. The credential text is
        // refreshed on every switch.
        if (credentialText == null || credentialButton == null) {
            credentialStub.layoutResource = LayoutRes.zoom_credential
            val credentialView = credentialStub.inflate()
            credentialText = credentialView.findViewById<TextView>(ViewIds.text)
            credentialText?.apply {
                text = authInfo?.credential ?: ""
            }

            credentialButton = credentialView.findViewById<Button>(ViewIds.btn_adjust).apply {
                // The click reads authInfo when it happens, so it sends the current token rather
                // than the one present at inflation.
                setOnClickListener { viewModel.disconnect(authInfo) }
            }
        }
        credentialText?.text = authInfo?.credential ?: ""
        // Child 0 is the credential view, and the menu item is shown again.
        mFlipper.displayedChild = 0
        menuItem.setVisible(true)
        if (!instant) {
            viewModel.getUserInfo(authInfo)
        }
    }

    /**
     * This only hides progress when the fragment is a BaseFragment2; for other fragments it does
     * nothing.
     */
    private fun notifyFragmentOpened() {
        if (mFragment is BaseFragment2) {
            mFragment.hideProgress()
        }
    }

    /**
     * This is the counterpart above: it shows progress, and only for a BaseFragment2.
     */
    private fun notifyFragmentClosed() {
        if (mFragment is BaseFragment2) {
            mFragment.showProgress()
        }
    }

    fun bind(view: View, menuItemm: MenuItem) {
        // The menu item is stored first because the initial switch at the end of bind uses it.
        this.menuItem = menuItemm

        viewModel.disconnectResult.observe(
            mFragment.viewLifecycleOwner,
            FunctionObserver4(fun(res: AsyncResult<Boolean>) {
                when (res.state) {
                    // Progress shows while disconnecting. Completion flips to the connect view,
                    // and any other state only hides progress without changing the view.
                    AsyncResult.RequestState.REQUESTING -> notifyFragmentClosed()
                    AsyncResult.RequestState.COMPLETED -> {
                        switchToConnect()
                        notifyFragmentOpened()
                    }

                    else -> notifyFragmentOpened()
                }
            })
        )

        // The flipper and both stubs must be found before the initial switch, which inflates a
        // stub and sets the displayed child.
        mFlipper = view.findViewById(ViewIds.flipper)
        stub = view.findViewById(ViewIds.view_stub)
        credentialStub = view.findViewById(ViewIds.credential_stub)
        if (authInfo != null) {
            switchToEdit()
        } else {
            switchToConnect()
        }
    }
}
