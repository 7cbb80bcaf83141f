/*
 * Shows the final deletion screen, where the user must switch on three acknowledgement notes
 * before the delete button is enabled. Email, phone and verification code arrive as fragment
 * arguments written by newInstance. They are read back only when delete is clicked, then handed to
 * the view model's leaveMeetAndDelete. The view model's deleteResult drives showProgress and
 * hideProgress, which swap the button for a progress bar and lock the switches while a request
 * runs.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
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
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.mepsdk.util2.SignViewModelFactory

class DoDeleteAccountFragment : BaseFragment2() {
    /**
     * Created lazily on first use, from this fragment's own ViewModelStore through the given
     * factory.
     */
    private val viewModel: AccountViewModel by lazy {
        ViewModelProvider(this, SignViewModelFactory.defaultInstance)[AccountViewModel::class.java]
    }
    private lateinit var mSwitch1: MaterialSwitch
    private lateinit var mSwitch2: MaterialSwitch
    private lateinit var mSwitch3: MaterialSwitch
    private lateinit var mDeleteBtn: Button
    private lateinit var mProgressBar: View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_do_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is attached before the lateinit views below are assigned. LiveData only
        // delivers once the view lifecycle reaches STARTED, which comes after this method returns,
        // so the callbacks find the fields set.
        observeRequestState()
        view.findViewById<Toolbar>(ViewIds.toolbar)
            .setNavigationOnClickListener { v: View ->
                onNavigateBack(
                    v
                )
            }
        val subTitleText = view.findViewById<TextView>(ViewIds.tv_subtitle)
        val brandName = viewModel.groupObject.orgConfigBrandNameOrName
        subTitleText.text = resources.getString(StringRes.do_delete_account_subtitle, brandName)
        mSwitch1 = view.findViewById(ViewIds.switch_delete_account_note1)
        mSwitch2 = view.findViewById(ViewIds.switch_delete_account_note2)
        mSwitch3 = view.findViewById(ViewIds.switch_delete_account_note3)
        mSwitch1.setOnCheckedChangeListener { buttonView, isChecked ->
            onNoteSwitch1Changed(buttonView, isChecked)
        }
        mSwitch2.setOnCheckedChangeListener { buttonView, isChecked ->
            onNoteSwitch2Changed(buttonView, isChecked)
        }
        mSwitch3.setOnCheckedChangeListener { buttonView, isChecked ->
            onNoteSwitch3Changed(buttonView, isChecked)
        }
        mDeleteBtn = view.findViewById(ViewIds.btn_delete_account_delete)
        mDeleteBtn.setOnClickListener { v: View -> onDeleteClicked(v) }
        // Needs all three switches and the button assigned first. Sets the starting state from the
        // switches' current checked values.
        updateDeleteButton()
        mProgressBar = view.findViewById(ViewIds.delete_account_progressbar)
    }

    private fun observeRequestState() {
        viewModel.deleteResult.observe(viewLifecycleOwner) { result ->
            when (result?.state) {
                AsyncResult.RequestState.REQUESTING -> showProgress()
                // Completion leaves the view in its progress state. Only FAILED, null or any other
                // state restores the controls.
                AsyncResult.RequestState.COMPLETED -> {}
                AsyncResult.RequestState.FAILED -> hideProgress()
                else -> hideProgress()
            }
        }
    }

    private fun updateDeleteButton() {
        // Enabled only when every note is on; for example, two of three checked leaves it
        // disabled.
        mDeleteBtn.isEnabled = (mSwitch1.isChecked && mSwitch2.isChecked &&
                mSwitch3.isChecked)
    }

    private fun onNavigateBack(view: View) {
        activity?.onBackPressed()
    }

    private fun onNoteSwitch1Changed(buttonView: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    private fun onNoteSwitch2Changed(buttonView: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    private fun onNoteSwitch3Changed(buttonView: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    private fun onDeleteClicked(view: View) {
        // Keys that newInstance skipped come back null, so either contact may be null here.
        val email = arguments?.getString("email")
        val phone = arguments?.getString("phone")
        val verificationCode = arguments?.getString("verification_code")
        viewModel.leaveMeetAndDelete(email, phone, verificationCode)
    }

    override fun showProgress() {
        mProgressBar.visibility = View.VISIBLE
        // The button is hidden rather than disabled, so its enabled flag stays as
        // updateDeleteButton last set it and is unchanged when hideProgress shows it again.
        mDeleteBtn.visibility = View.GONE
        mSwitch1.isEnabled = false
        mSwitch2.isEnabled = false
        mSwitch3.isEnabled = false
    }

    override fun hideProgress() {
        mProgressBar.visibility = View.GONE
        mDeleteBtn.visibility = View.VISIBLE
        mSwitch1.isEnabled = true
        mSwitch2.isEnabled = true
        mSwitch3.isEnabled = true
    }

    companion object {
        fun newInstance(email: String?, phone: String?, verificationCode: String): Fragment {
            val fragment = DoDeleteAccountFragment()
            val args = Bundle()
            // A null contact is left out of the bundle instead of being stored as a null value.
            if (email != null) {
                args.putString("email", email)
            }
            if (phone != null) {
                args.putString("phone", phone)
            }
            args.putString("verification_code", verificationCode)
            fragment.arguments = args
            return fragment
        }
    }
}
