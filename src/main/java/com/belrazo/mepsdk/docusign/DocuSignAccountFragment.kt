/*
 * Shows a DocuSign account screen that displays either a connect layout or a disconnect layout,
 * depending on whether DocuSignClient reports a linked account. Pressing Connect gets a code
 * verifier in a coroutine and launches OAuthActivity through authLauncher. A DocuSign result is
 * then saved with DocuSignClient.save, which sets clearTagResult, and that observer redraws the
 * screen. Pressing Disconnect asks for confirmation and then calls viewModel.disconnect, whose
 * disconnectResult states drive the loading indicator and the layout swap. The ViewModel is scoped
 * to the host activity, while the observers are bound to the view lifecycle.
 */
package com.belrazo.mepsdk.docusign

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatmodel.AsyncResult
import app.oauth.OAuthViewModel
import app.oauth.registerAuthLauncher
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.talmelor.central.auth.OAuthActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import dialog.AlertDialogBuilder

class DocuSignAccountFragment : BaseFragment2() {
    private lateinit var viewModel: DSTemplateListViewModel

    private lateinit var disconnectButton: Button
    private lateinit var connectButton: Button
    private lateinit var disconnectLayout: ConstraintLayout
    private lateinit var accountText: TextView
    private lateinit var connectLayout: ConstraintLayout

    private object AuthFailureLogger {
        fun logFailure(errorCode: Int, message: String?) {
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
        }
    }

    /**
     * A null result is ignored, and a result for any service other than DocuSign only shows a
     * generic error without saving anything.
     */
    private val authLauncher =
            registerAuthLauncher(
                    { authResult ->
                        Log.d(TAG, "auth success: $authResult")
                        if (authResult != null) {
                            if (authResult.service == OAuthViewModel.DOCUSIGN) {
                                startDocuSignAuth(authResult)
                            } else {
                                AndroidUtils.showErrorMessage(requireContext())
                            }
                        }
                    },
                    AuthFailureLogger::logFailure
            )

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_docusign_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers use viewLifecycleOwner, so they are dropped when the view is destroyed, even
        // though the activity-scoped ViewModel lives on.
        viewModel =
                ViewModelProvider(requireActivity())
                        .get(DSTemplateListViewModel::class.java)
        viewModel.disconnectResult.observe(
                viewLifecycleOwner,
                FunctionObserver { result ->
                    Log.d(TAG, "onViewCreated: log out -> ${result.data}")
                    // REQUESTING shows loading, and COMPLETED hides it and switches to the connect
                    // layout; any other state leaves the screen unchanged.
                    when (result.state) {
                        AsyncResult.RequestState.COMPLETED -> {
                            hideLoading()
                            disconnectLayout.visibility = View.GONE
                            connectLayout.visibility = View.VISIBLE
                        }
                        AsyncResult.RequestState.REQUESTING -> {
                            showLoading()
                        }
                        else -> {}
                    }
                },
        )
        // startDocuSignAuth sets COMPLETED here after a successful save, so the link state is read
        // again.
        viewModel.clearTagResult.observe(
                viewLifecycleOwner,
                FunctionObserver { result ->
                    if (result.state == AsyncResult.RequestState.COMPLETED) {
                        updateUi()
                    }
                },
        )

        // These lateinit views are assigned after the observers are registered; LiveData delivers
        // values only once the view lifecycle is started, which happens after this method returns.
        disconnectLayout = view.findViewById(ViewIds.ds_account_disconnect_layout)
        connectLayout = view.findViewById(ViewIds.ds_account_connect_layout)
        connectButton = view.findViewById(ViewIds.ds_connect_button)
        connectButton.setOnClickListener { onConnectClicked(it) }
        disconnectButton = view.findViewById(ViewIds.btn_disconnect)
        disconnectButton.setOnClickListener { onDisconnectClicked(it) }
        accountText = view.findViewById(ViewIds.tv_account)

        // Sets the starting layout from the current link state, before any LiveData result
        // arrives.
        updateUi()
    }

    private fun updateUi() {
        Log.d(TAG, "refreshUI: ")
        val linked = DocuSignClient.isLinked()
        if (linked) {
            disconnectLayout.visibility = View.VISIBLE
            connectLayout.visibility = View.GONE
        } else {
            disconnectLayout.visibility = View.GONE
            connectLayout.visibility = View.VISIBLE
        }
        // When userCredentials is null, the account text keeps whatever it showed before.
        viewModel.userCredentials?.let { accountText.text = it.userName }
    }

    private fun showDisconnectDialog() {
        AlertDialogBuilder(requireActivity())
                .setTitle(StringRes.ds_disconnect_dialog_title)
                .setMessage(StringRes.ds_disconnect_dialog_message)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.disconnect) { dialog, which ->
                    onDisconnectConfirmed(dialog, which)
                }
                .show()
    }

    private fun startDocuSignAuth(authResult: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        // Both the success callback and the failure callback dismiss this progress indicator.
        ProgressHelper.showSimple(requireContext())
        DocuSignClient.save(lifecycleScope, authResult, {
            ProgressHelper.dismiss2()
            // The screen is refreshed indirectly through the clearTagResult observer rather than
            // by calling updateUi here.
            viewModel.clearTagResult.value =
                    AsyncResult(AsyncResult.RequestState.COMPLETED)
        }, { errorCode: Int, message: String? ->
            ProgressHelper.dismiss2()
            AndroidUtils.showErrorMessage(requireContext())
        })
    }

    /**
     * The dialog and the button id are unused; any positive click starts the disconnect.
     */
    private fun onDisconnectConfirmed(dialog: DialogInterface, which: Int) {
        viewModel.disconnect()
    }

    private fun onConnectClicked(view: View) {
        // Running in lifecycleScope cancels the work if the fragment is destroyed before the
        // verifier is ready.
        lifecycleScope.launch {
            // This return value is passed to OAuthActivity as the code verifier, together with
            // DocuSignClient.getAuthId().
            val codeVerifier = DocuSignClient.generateAccessToken()
            Log.d(TAG, "onViewCreated: connecting...")
            authLauncher.launch(
                    OAuthActivity.createIntent(
                            requireActivity(),
                            OAuthViewModel.DOCUSIGN,
                            codeVerifier,
                            DocuSignClient.getAuthId()
                    )
            )
        }
    }

    private fun onDisconnectClicked(view: View) {
        showDisconnectDialog()
    }

    companion object {
        private const val TAG = "DocuSignAccountFragment"
    }
}
