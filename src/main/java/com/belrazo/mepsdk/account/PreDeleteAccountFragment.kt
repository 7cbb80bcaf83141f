/*
 * Shows the first deletion screen and asks for a verification code to be sent before the flow
 * continues. A click requests the code for the current user's email, or for the phone number when
 * the email is null or empty. The view model's verificationResult then drives a progress state, an
 * error dialog on failure, or on completion a call to the host activity's onConfirm with the same
 * contact choice. The host only advances if it implements StringPairListener.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ui.BaseFragment2
import app.callback.AccountViewModel
import app.chatmodel.AsyncResult
import app.resources.ViewIds
import app.resources.LayoutRes
import app.resources.StringRes
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.SignViewModelFactory
import dialog.AlertDialogBuilder
import app.callback.StringPairListener

class PreDeleteAccountFragment : BaseFragment2() {
    /**
     * Created lazily from this fragment's own store on first access.
     */
    private val viewModel: AccountViewModel by lazy {
        ViewModelProvider(this, SignViewModelFactory.defaultInstance)[AccountViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_pre_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeRequestState()
        view.findViewById<Toolbar>(ViewIds.toolbar)
            .setNavigationOnClickListener { v: View -> onBackClicked(v) }
        val subTitleText = view.findViewById<TextView>(ViewIds.tv_subtitle)
        val brandName = viewModel.groupObject.orgConfigBrandNameOrName
        subTitleText.text = resources.getString(StringRes.pre_delete_account_subtitle, brandName)
        view.findViewById<Button>(ViewIds.btn_pre_delete_account).setOnClickListener { v: View ->
            onDeleteClicked(
                v
            )
        }
    }

    private fun observeRequestState() {
        viewModel.verificationResult.observe(viewLifecycleOwner) { result: AsyncResult<Void>? ->
            when (result?.state) {
                AsyncResult.RequestState.REQUESTING -> showProgress()
                AsyncResult.RequestState.COMPLETED -> {
                    hideProgress()
                    // The contact is read again from the current user rather than kept from the
                    // click. It uses the same email-first rule as onDeleteClicked.
                    val email = viewModel.currentUser.email
                    // The phone number is only used when no email is set
                    var phone: String? = null
                    if (email.isNullOrEmpty()) {
                        phone = viewModel.currentUser.phoneNumber
                    }
                    val hostActivity = activity
                    // If the host does not implement the listener, completion only hides the
                    // progress and the flow stops here.
                    if (hostActivity is StringPairListener) {
                        hostActivity.onConfirm(email, phone)
                    }
                }

                AsyncResult.RequestState.FAILED -> {
                    hideProgress()
                    showErrorDialog(result.code)
                }

                else -> hideProgress()
            }
        }
    }

    private fun showErrorDialog(code: Int) {
        val dialogBuilder = AlertDialogBuilder(requireContext())
        val title: Int
        val message: Int
        val button: Int
        // The code picks one set of texts. Every branch assigns all three vals, which the compiler
        // requires before they are used. For example, code 500 falls to the else branch and shows
        // error_title with an ok button.
        when (code) {
            413 -> {
                title = StringRes.request_too_large_title
                message = StringRes.request_too_large_message
                button = StringRes.dismiss
            }

            429 -> {
                title = StringRes.too_many_requests_title
                message = StringRes.too_many_requests_message
                button = StringRes.dismiss
            }

            3000 -> {
                // Code 3000 shows the no-network texts when the device reports no connection, and
                // the generic error otherwise.
                if (AndroidUtils.isNetworkConnected(activity)) {
                    title = StringRes.error_title
                    message = StringRes.error_message
                } else {
                    title = StringRes.no_network_title
                    message = StringRes.no_network_message
                }
                button = StringRes.ok
            }

            else -> {
                run {
                    title = StringRes.error_title
                    message = StringRes.error_message
                }
                button =
                    StringRes.ok
            }
        }
        dialogBuilder.setTitleRes(title).setMessageRes(message).setPositiveButton(button, null)
        dialogBuilder.showDialog()
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    private fun onDeleteClicked(view: View) {
        val email = viewModel.currentUser.email
        var phone: String? = null
        // Falls back to the phone only when the email is null or empty. If both are missing, both
        // are sent as null.
        if (email.isNullOrEmpty()) {
            phone = viewModel.currentUser.phoneNumber
        }
        viewModel.requestVerificationCode(email, phone)
    }

    companion object {
        fun newInstance(): Fragment {
            return PreDeleteAccountFragment()
        }
    }
}
