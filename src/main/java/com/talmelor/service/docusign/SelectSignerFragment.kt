/*
 * Lets the user assign a person to each signer slot of an envelope. Tapping a signer row opens the
 * member picker activity. The picked contact comes back through signerLauncher, is checked, and is
 * stored in the adapter under the returned signer_id. The NewEnvelopeViewModel is taken from the
 * activity scope, so other screens share it; it holds signer state and decides what the Next
 * action does. viewModel, signersAdapters and nextMenuItem are lateinit, so onViewCreated and
 * onCreateOptionsMenu must run before any click or picker result uses them.
 */
package com.talmelor.service.docusign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseFragment2
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.docusign.NewEnvelopeViewModel
import com.belrazo.mepsdk.model.EnvelopeRecipients as TemplateInfoResponse
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import org.parceler.Parcels
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui2.ActionTextView

class SelectSignerFragment : BaseFragment2(), SignerListAdapter.OnSignerActionListener {
    companion object {
        /**
         * Runs when a button of addUser's retry dialog is clicked. It stores the user under the
         * picker's signer_id whatever the di or i values are, and changes nothing if the result
         * has no data or no signer_id.
         */
        private fun onAddSignerConfirmed(result: ActivityResult, fragment: SelectSignerFragment, user: User2, di: DialogInterface, i: Int) {
            val data = result.data
            if (data != null) {
                data.getStringExtra("signer_id")?.let { signerId ->
                    fragment.signersAdapters.putMember(signerId, user)
                }
            }
        }

        /**
         * Sends the custom Next view's click through onOptionsItemSelected, so it passes the same
         * checks as a menu selection.
         */
        private fun onNextClick(fragment: SelectSignerFragment, view: View) {
            fragment.onOptionsItemSelected(fragment.nextMenuItem)
        }

        /**
         * Only a RESULT_OK result with data goes on. A missing contact extra throws at the !!
         * assertion, and a contact whose target is not a User2 is dropped silently. For a
         * user-type transaction the user is added at once; otherwise BinderActionUtil checks the
         * user first, and ReassignCallback resumes the add.
         */
        private fun onSignerResult(fragment: SelectSignerFragment, result: ActivityResult?) {
            if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
                val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
                val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
                val contactInfo = result.data!!.getParcelableExtra<Parcelable>("contact")!! as ContactInfo<*>
                val user = contactInfo.target as? User2 ?: return
                if (BinderEntity(fragment.viewModel.transactionId).isTypeUser) {
                    fragment.addUser(user, result, isBoardMember, isTeamBoardMember)
                } else {
                    BinderActionUtil.checkUserCanBeAssigned(fragment.requireActivity(), user, ReassignCallback(fragment, user, result, isBoardMember, isTeamBoardMember))
                }
            }
        }

        /**
         * Attaches an empty arguments bundle; the fragment reads no arguments.
         */
        fun createInstance(): SelectSignerFragment {
            return SelectSignerFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Holds the picker result and flags across the asynchronous assignability check. On error only
     * a generic message is shown and the selection is dropped; on success the selection continues
     * into addUser unchanged.
     */
    class ReassignCallback(private val fragment: SelectSignerFragment, private val user: User2, private val result: ActivityResult, private val isBoardMember: Boolean, private val isTeamBoardMember: Boolean) : Callback<Boolean> {
        override fun onError(errorCode: Int, message: String) {
            AndroidUtils.showErrorMessage(fragment.requireContext())
        }

        override fun onSuccess(success: Boolean) {
            fragment.addUser(user, result, isBoardMember, isTeamBoardMember)
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var signersAdapters: SignerListAdapter
    private lateinit var nextMenuItem: MenuItem
    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * constructed, which registerForActivityResult requires.
     */
    private val signerLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onSignerResult(this, result) }

    /**
     * Shown when Next is pressed while some signer has no member; it has a single dismiss button.
     */
    private fun showAlertDialog() {
        AlertDialogBuilder(context!!).apply {
            setTitle(StringRes.missing_signer_title)
            setMessage(StringRes.missing_signer_message)
            setNegativeButton(StringRes.dismiss, null)
        }.show()
    }

    /**
     * A user with no email is refused with an info dialog. If the view model already has a
     * matching member, the user is stored at once. A non-board member is stored only when the
     * retry dialog is clicked. A board member is stored immediately, and a team board member also
     * gets a status dialog, which does not delay the store.
     */
    private fun addUser(user: User2, result: ActivityResult, isBoardMember: Boolean, isTeamBoardMember: Boolean) {
        if (TextUtils.isEmpty(user.email)) {
            AndroidUtils.showInfoDialogAlt(requireContext())
            return
        }
        val isExist = viewModel.hasMemberMatching(user)
        Log.d("DSSelectSignerFragment", "addUser: isExist=$isExist")
        if (isExist) {
            result.data?.let { data ->
                data.getStringExtra("signer_id")?.let { signerId ->
                    signersAdapters.putMember(signerId, user)
                }
            }
        } else {
            if (!isBoardMember) {
                AndroidUtils.showRetryDialog(requireContext(), DialogInterface.OnClickListener { di, which ->
                    onAddSignerConfirmed(result, this, user, di, which)
                })
            } else {
                if (isTeamBoardMember) {
                    AndroidUtils.showStatusDialog(requireContext(), user.isBot)
                }
                result.data?.let { data ->
                    data.getStringExtra("signer_id")?.let { signerId ->
                        signersAdapters.putMember(signerId, user)
                    }
                }
            }
        }
    }

    /**
     * signer_id goes out with the intent and comes back in the result data; that is how putMember
     * knows which slot to fill. current_assignee_user_id is null when no member matches the
     * signer. BinderObjectVO is added only for a non-empty transactionId.
     */
    private fun createReassignIntent(signer: TemplateInfoResponse.EnvelopeItem): Intent {
        val intent = Intent(activity, ReassignMemberActivity::class.java)
        val args = Bundle().apply {
            putInt("invite_type", 28)
            putBoolean("is_create_edit", true)
            putString("current_assignee_user_id", viewModel.findMemberForSigner(signer)?.userId)
            if (!TextUtils.isEmpty(viewModel.transactionId)) {
                putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(BinderEntity(viewModel.transactionId))))
            }
            putString("signer_id", signer.recipientId)
            putBoolean("is_role_support", viewModel.isReadyToSubmit())
            putBoolean("is_role_enable", false)
            putBoolean("is_team_support", false)
        }
        intent.putExtras(args)
        return intent
    }

    /**
     * Enables or disables the action view, not the MenuItem itself, and does nothing if the item
     * has no action view.
     */
    private fun setNextEnabled(enabled: Boolean) {
        nextMenuItem.actionView?.isEnabled = enabled
    }

    /**
     * Adapter callback for a tapped signer row; it opens the picker for that signer.
     */
    override fun onSignerSelected(signer: TemplateInfoResponse.EnvelopeItem) {
        Log.d("DSSelectSignerFragment", "onAction: signer=$signer")
        signerLauncher.launch(createReassignIntent(signer))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The menu is cleared before inflating so only this screen's items remain. The Next item's
     * action view is replaced by an ActionTextView whose click goes to onNextClick, and it starts
     * enabled.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(MenuRes.menu_select_signers, menu)
        nextMenuItem = menu.findItem(ViewIds.menu_esign_next)
        val nextButton = ActionTextView(requireContext())
        val nextText = getString(StringRes.Next)
        nextButton.text = nextText
        nextButton.setOnClickListener { onNextClick(this, it) }
        nextMenuItem.actionView = nextButton
        setNextEnabled(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_select_signers, container, false)
    }

    /**
     * Next is checked in this order. If any signer is unresolved, an alert is shown. If all
     * signers are verified, Next is disabled and the screen stays. Otherwise the review screen
     * opens when the order is mixed or no members are missing, and an error is shown if not. The
     * review fragment is added over the edit frame and put on the back stack, so Back returns
     * here. The super result is returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.menu_esign_next) {
            if (!viewModel.allSignersResolved()) {
                showAlertDialog()
            } else if (viewModel.allSignersVerified()) {
                setNextEnabled(false)
            } else {
                if (viewModel.isMixedOrder() || !viewModel.hasMissingMembers()) {
                    val fragment = NewEnvelopeReviewFragment.Companion.newInstance(viewModel.transactionId)
                    parentFragmentManager.beginTransaction()
                            .add(ViewIds.docu_sign_activity__edit_frame, fragment, "fragment_new_envelope")
                            .addToBackStack(null)
                            .commit()
                } else {
                    AndroidUtils.showErrorMessage(requireContext())
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requested after the view exists; the Next handlers use viewModel, which is assigned on
        // the next line.
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity()).get(NewEnvelopeViewModel::class.java)
        signersAdapters = SignerListAdapter(viewModel)
        signersAdapters.listener = this
        recyclerView = view.findViewById(ViewIds.signers_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = signersAdapters
        // Indicators appear only for mixed signing order; the checked count is reset each time the
        // view is created.
        signersAdapters.showIndicators = viewModel.isMixedOrder()
        signersAdapters.resetCheckedCount()
        viewModel.preloadDocuments()
    }

    /**
     * Turning a signer on always re-enables Next. Turning one off keeps Next enabled only while
     * not every signer is verified.
     */
    override fun onSignerEnabledChanged(enabled: Boolean) {
        Log.d("DSSelectSignerFragment", "enableSigner: enabled=$enabled")
        if (enabled) {
            setNextEnabled(true)
        } else {
            setNextEnabled(!viewModel.allSignersVerified())
        }
    }
}
