/*
 * Lets the user choose who fills each signer slot of a signature file, then sends the signature
 * request through SelectSignersPresenter. onCreate reads the binder and file ids from the
 * arguments and builds a SignatureFile and a BinderEntity from them. onViewCreated fills
 * SignerAdapter with that file's signees. Tapping a signee opens ReassignMemberActivity, whose
 * result flows through onSignerSelectResult and assignSigner into mAdapter.assignMember. The Next
 * action checks the slots and sends the request; as SigneeSelectView the fragment then receives
 * showSignatureFile, which writes into the activity-scoped ESignViewModel and stacks
 * NewESignFragment on top.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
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
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.signature.SelectSignersPresenter
import app.signature.SigneeSelectView
import app.ui.BaseActivity
import app.ui.BaseFragment3
import app.ui2.ActionTextView
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.helpers.TimeUtil
import com.belrazo.mepsdk.util2.BinderActionUtil
import org.parceler.Parcels

class EsignSignerSelectFragment :
    BaseFragment3<SelectSignersPresenter>(),
    SignerAdapter.ActionListener,
    SigneeSelectView,
    BaseActivity.BackPressHandler {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: SignerAdapter
    /**
     * Read from the arguments in onCreate; a missing bundle or key leaves an empty string rather
     * than null.
     */
    private lateinit var mOrgBinderId: String
    private lateinit var mDstBinderId: String
    private lateinit var mSignatureFileId: String
    /**
     * Built in onCreate from two ids only; its signees and isSignByOrder seed the adapter in
     * onViewCreated.
     */
    lateinit var mSignatureFile: SignatureFile
    private lateinit var mDstBinder: BinderEntity
    /**
     * Set only in onCreateOptionsMenu, so setNextEnabled or onNextClicked called before the menu
     * exists throw UninitializedPropertyAccessException.
     */
    private lateinit var mNext: MenuItem
    /**
     * Scoped to the host activity, so other fragments of that activity share the same instance and
     * its state.
     */
    private lateinit var mESignViewModel: ESignViewModel

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment reaches the CREATED state.
     */
    private val signerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSignerSelectResult(result)
        }

    /**
     * Returns true for every back press, whatever the fragment's state.
     */
    override fun consumeBackPress(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val args: Bundle? = arguments

        mESignViewModel = ViewModelProvider(requireActivity())[ESignViewModel::class.java]
        // The presenter is created and started here but only attached to this view in
        // onViewCreated, once mAdapter exists.
        presenter = SelectSignersPresenter()
        presenter.onStartup(null)

        mOrgBinderId = args?.getString("extra_args_content_library_orginal_binder_id", "") ?: ""
        mDstBinderId = args?.getString("extra_args_content_library_dst_binder_id", "") ?: ""
        // Publishes the destination binder id to the shared view model before any view is built.
        mESignViewModel.setObjectId(mDstBinderId)

        mSignatureFileId =
                args?.getString("extra_args_content_library_esign_file_id", "") ?: ""
        mSignatureFile = SignatureFile()
        mSignatureFile.setObjectId(mOrgBinderId)
        mSignatureFile.setItemId(mSignatureFileId)

        mDstBinder = BinderEntity(mDstBinderId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_select_signer, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first leaves only the items of menu_select_signer, dropping any the host added.
        menu.clear()
        inflater.inflate(MenuRes.menu_select_signer, menu)

        mNext = menu.findItem(ViewIds.menu_esign_next)
        // A custom action view replaces the item's default rendering; its clicks go back through
        // onOptionsItemSelected, so both paths share the same checks.
        val nextView = ActionTextView(requireContext())
        nextView.setText(getString(StringRes.Next))
        nextView.setOnClickListener {
            onNextClicked(it)
        }

        mNext.setActionView(nextView)

        setNextEnabled(true)
    }

    private fun onNextClicked(v: View) {
        onOptionsItemSelected(mNext)
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter?.cleanup()
    }

    /**
     * Next checks in order: an open slot with no submitter shows the incomplete dialog; if every
     * slot is read-only, Next is disabled and nothing is sent; otherwise the request goes out.
     * Example: [A read-only, B open with no submitter] shows the dialog, and [A read-only, B
     * read-only] disables Next.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds.menu_esign_next -> {
                val signees = mAdapter.signees
                if (!hasAllAssignees(signees)) {
                    showIncompleteDialog()
                } else if (areAllSigned(signees)) {
                    setNextEnabled(false)
                } else {
                    presenter.sendSignatureRequest(
                        mOrgBinderId,
                        mDstBinderId,
                        mSignatureFileId,
                        signees,
                        mSignatureFile.getName(),
                        mESignViewModel.isOwnerSign()
                    )
                }
            }
        }
        // Always falls through to the superclass result, even after handling Next.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView = view.findViewById(ViewIds.select_signer_recycler)
        mRecyclerView.setLayoutManager(LinearLayoutManager(context))

        mAdapter = SignerAdapter()
        mRecyclerView.setAdapter(mAdapter)
        mAdapter.setActionListener(this)
        mAdapter.setBinder(mDstBinder)
        // Order numbers are shown only when the file is marked sign-by-order.
        mAdapter.setShowOrderNumbers(mSignatureFile.isSignByOrder)
        mAdapter.addSignees(mSignatureFile.fetchSignees())

        presenter.attachView(this)
    }

    private fun showIncompleteDialog() {
        // The !! throws if the fragment is no longer attached to a context.
        val incompleteDialog = context?.let { AlertDialogBuilder(it) }!!
        incompleteDialog.setTitle(StringRes.missing_signer_title)
            .setMessage(StringRes.missing_signer_message)
            .setNegativeButton(StringRes.dialog_negative, null)
        incompleteDialog.show()
    }

    /**
     * True when every signee has isReadonlyFlag set; an empty list also gives true.
     */
    private fun areAllSigned(signees: List<Signature>): Boolean {
        for (s: Signature in signees) {
            if (!s.isReadonlyFlag) {
                return false
            }
        }

        return true
    }

    /**
     * False only when some non-read-only signee has no submitter; read-only slots never count as
     * missing, and an empty list gives true.
     */
    private fun hasAllAssignees(signees: List<Signature>): Boolean {
        for (s: Signature in signees) {
            if (!s.isReadonlyFlag && s.submitter == null) {
                return false
            }
        }

        return true
    }

    companion object {
        fun newInstance(args: Bundle?): EsignSignerSelectFragment {
            // Copies the caller's arguments into a fresh Bundle, so later changes to the caller's
            // bundle don't reach the fragment.
            val bundle = Bundle()
            bundle.putAll(args)
            val fragment = EsignSignerSelectFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onSigneeClicked(signer: Signature) {
        val intent = createReassignIntent(signer)
        // signer_id is already in the extras from createReassignIntent; this puts the same key and
        // value again.
        intent.putExtra("signer_id", signer.id)
        signerLauncher.launch(intent)
    }

    private fun createReassignIntent(signee: Signature): Intent {
        val intent =
            Intent(getActivity(), ReassignMemberActivity::class.java)
        val args =
            Bundle()
        args.putInt("invite_type", 28)
        args.putBoolean("is_create_edit", true)

        // Prefers the submitter's user id and falls back to its group id when the user id is null
        // or empty; with no submitter both are null.
        var assigneeId: String? = signee.submitter?.userId
        if (android.text.TextUtils.isEmpty(assigneeId)) assigneeId = signee.submitter?.groupId
        args.putString("current_assignee_user_id", assigneeId)

        args.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(mDstBinder)))
        args.putString("signer_id", signee.id)
        // Whether roles are offered to the chooser follows the view model's isReadyToSubmit.
        args.putBoolean("is_role_support", mESignViewModel.isReadyToSubmit())
        args.putBoolean("is_role_enable", true)

        intent.putExtras(args)

        return intent
    }

    private fun onSignerSelectResult(result: ActivityResult?) {
        // Cancelled results and results without data are ignored. The contact extra is required,
        // because the !! on getParcelableExtra throws when it is absent.
        if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
            val data: Intent? = result.data
            val isBoardMember = data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = data.getBooleanExtra("is_team_board_member", false)
            val contact = data.getParcelableExtra<ContactInfo<*>>("contact")!!.target as User2?
            if (!mDstBinder.isTypeUser && contact != null && android.text.TextUtils.isEmpty(
                    contact.groupId
                )
            ) {
                val activity = requireActivity()
                BinderActionUtil.checkUserCanBeAssigned(activity, contact, object :
                    Callback<Boolean> {
                    override fun onSuccess(can: Boolean?) {
                        // Assignment runs on any success callback; the Boolean it carries is not
                        // checked here.
                        assignSigner(contact, result, isBoardMember, isTeamBoardMember)
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        // Error code 3000 selects the _on_3000 title and message in
                        // setWarningVisible; any other code shows the general warning.
                        setWarningVisible(errorCode == 3000)
                    }
                })
            } else {
                assignSigner(contact, result, isBoardMember, isTeamBoardMember)
            }
        }
    }

    /**
     * Chooses how to assign: a duplicate user or a WorkflowRole is assigned directly; a non-board
     * member is assigned only from the retry dialog's callback; a board member is assigned at
     * once, after a status dialog if they are a team board member.
     */
    private fun assignSigner(
        assignee: User2?,
        result: ActivityResult,
        isBoardMember: Boolean,
        isTeamBoardMember: Boolean
    ) {
        // Check if the selected assignee already assigned to other signees.
        var dupAssignee = false
        for (s: Signature in mAdapter.signees) {
            // Duplicates are matched by userId alone, across all slots of the adapter.
            if (s.submitter != null && s.submitter.userId == assignee?.userId) {
                dupAssignee = true
                break
            }
        }

        if (!dupAssignee && assignee !is WorkflowRole) {
            if (!isBoardMember) {
                // Confirm before assigning someone outside the board.
                AndroidUtils.showRetryDialog(requireContext()) { dialog, which ->
                    assignSignerFromResult(result, assignee, dialog, which)
                }
            } else {
                if (isTeamBoardMember) {
                    val isBot = assignee != null && assignee.isBot
                    AndroidUtils.showStatusDialog(requireContext(), isBot)
                }
                // Assignment happens only when the result intent carries a signer_id; assignee!!
                // throws if the contact was null.
                result.data?.getStringExtra("signer_id")?.let {
                    mAdapter.assignMember(it, assignee!!)
                }
            }
        } else {
            result.data?.getStringExtra("signer_id")?.let {
                mAdapter.assignMember(it, assignee!!)
            }
        }
    }


    /**
     * Runs from the retry dialog's callback; dialog and which are passed in but the slot to fill
     * comes from the result's signer_id.
     */
    private fun assignSignerFromResult(
        result: ActivityResult,
        assignee: User2?,
        dialog: DialogInterface,
        which: Int,
    ) {
        result.data?.getStringExtra("signer_id")?.let {
            mAdapter.assignMember(it, assignee!!)
        }
    }

    private fun setNextEnabled(enabled: Boolean) {
        // The action view can be null if none was set, so the enable change is a no-op in that
        // case.
        val nextView = mNext.getActionView()
        nextView?.setEnabled(enabled)
    }

    /**
     * show picks the _on_3000 strings. The positive button resends the request with the adapter's
     * current signees, skipping the Next checks.
     */
    override fun setWarningVisible(show: Boolean) {
        val title: String =
            if (show) ApplicationDelegate.getStringById(StringRes.warning_title_on_3000) else ApplicationDelegate.getStringById(
                StringRes.warning_title
            )
        val warning: String =
            if (show) ApplicationDelegate.getStringById(StringRes.warning_message_on_3000) else ApplicationDelegate.getStringById(
                StringRes.warning_message
            )

        val alertDialog: AlertDialogBuilder =
            context?.let { AlertDialogBuilder(it) }!!
        alertDialog.setTitle(title)
            .setMessage(warning)
            .setNegativeButton(StringRes.dialog_negative, null)
            .setPositiveButton(StringRes.dialog_positive) { _: DialogInterface, _: Int ->
                sendSignatureRequest()
            }
        alertDialog.show()
    }

    /**
     * Same presenter call as the Next action, using mAdapter.signees as they stand at the moment
     * of the call.
     */
    private fun sendSignatureRequest() {
        presenter.sendSignatureRequest(
            mOrgBinderId,
            mDstBinderId,
            mSignatureFileId,
            mAdapter.signees,
            mSignatureFile.getName(),
            mESignViewModel.isOwnerSign()
        )
    }

    override fun showSignatureFile(file: SignatureFile) {
        // jump to NewESignFragment
        mESignViewModel.setSignatureFile(file)
        mESignViewModel.setSourceId(mSignatureFileId)
        mESignViewModel.setOwnerName(mOrgBinderId)
        mESignViewModel.binderMember = BinderEntity(mDstBinderId)
        // The editable flag is cleared after one use, so a later call leaves flowType as it is.
        if (mESignViewModel.isEditable()) {
            // reset isEditable to false.
            mESignViewModel.setEditable(false)
            mESignViewModel.flowType.name = file.getName()
            mESignViewModel.flowType.description = file.getDescription()
            mESignViewModel.flowType.customFolder = file.hasCustomFolder()
            mESignViewModel.flowType.customFolderName = file.getCustomFolderName()
            val dueDate = file.getDueDate()
            // A due date of 0 leaves flowType.dueDate untouched. New requests and owner-signed
            // files keep the value as stored; otherwise it is treated as an offset from now, e.g.
            // an offset of 86,400,000 ms gives now plus one day, which is passed to
            // TimeUtil.atNineAm.
            if (dueDate != 0L) {
                mESignViewModel.flowType.dueDate =
                    if (mESignViewModel.isNewRequest()) {
                        dueDate
                    } else {
                        if (mESignViewModel.isOwnerSign()) dueDate else TimeUtil.atNineAm(System.currentTimeMillis() + dueDate)
                    }
            }
        }
        val parentFragmentManager: FragmentManager = getParentFragmentManager()
        val newESignFragment: NewESignFragment =
            NewESignFragment.newInstance(mDstBinderId)
        // add rather than replace keeps this fragment underneath, and addToBackStack lets back
        // remove NewESignFragment and return here.
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.fragment_container,
                newESignFragment,
                "new_Esign"
            )
            .addToBackStack(null)
            .commit()
    }

    override fun showEmptyState() {
        // With no signers to show, the whole host activity is finished, not just this fragment.
        getActivity()?.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only request code 143 with RESULT_OK; the signer picker's result arrives through
        // signerLauncher instead.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                143 -> {
                    // typed getter from API 33 on
                    val parcelable: Parcelable? = if (data != null) {
                        // From API 33 on the typed getter is used; older releases use the untyped
                        // one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            data.getParcelableExtra("BinderMemberVO", Parcelable::class.java)
                        } else {
                            data.getParcelableExtra<Parcelable>("BinderMemberVO")
                        }
                    } else {
                        null
                    }
                    val vo: BinderMemberVO = Parcels.unwrap(parcelable)
                    // The member from the BinderMemberVO extra fills the slot named by signer_id,
                    // and only when that id is present.
                    data?.getStringExtra("signer_id")?.let {
                        mAdapter.assignMember(
                            it,
                            vo.toBinderMember()
                        )
                    }
                }
            }
        }
    }

    /**
     * Turning the switch on always enables Next; turning it off enables Next only when some signee
     * is not read-only. Example: signees [read-only, open] with the switch off give enabled.
     */
    private fun onSwitchToggledInternal(b: Boolean) {
        if (b) {
            setNextEnabled(true)
        } else {
            setNextEnabled(!areAllSigned(mAdapter.signees))
        }
    }

    override fun onSwitchToggled(b: Boolean) {
        onSwitchToggledInternal(b)
    }
}
