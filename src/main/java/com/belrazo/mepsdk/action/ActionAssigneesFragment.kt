/*
 * Lets the user choose one assignee per row for an action being set up, then passes the shared
 * ActionViewModel on to the next screen. onViewCreated sizes the assignees array (two rows for a
 * file request with a reviewer, otherwise one), fills it from the view model's members3, and
 * points any follow-up fragments already in the fragment manager at the same view model. Tapping a
 * row records its index in selectedPosition and launches ReassignMemberActivity; the result
 * callback writes the pick into that slot, sometimes after a dialog, and rebinds the row. The Next
 * menu item checks the slots, rebuilds members3 from them and pushes a fragment chosen by the view
 * model's type. viewModel must be set, as newInstance does, before the view is created.
 */
package com.belrazo.mepsdk.action

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import app.approval.ApprovalViewModel
import dialog.AlertDialogBuilder
import form.NewFormViewModel
import app.resources.ColorIds
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.res.StyleIds
import app.resources.ViewIds
import androidx.activity.result.contract.ActivityResultContracts
import app.theme.ThemeColors
import app.ui.BaseFragment2
import app.ui2.ActionTextView

import com.google.android.material.button.MaterialButton
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.model.StepWrapper
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.acknowledge.AcknowledgementViewModel
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.filerequest.FileRequestViewModel
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.integration.IntegrationInputsFragment
import com.belrazo.mepsdk.integration.IntegrationViewModel
import com.belrazo.mepsdk.integration.ActionSettingsFragment
import com.belrazo.mepsdk.integration.JumioIntegrationModel
import com.belrazo.mepsdk.meeting.SchedulerFragment
import com.belrazo.mepsdk.meeting.MeetRequestViewModel
import com.belrazo.mepsdk.datetime.NewTodoViewModel
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.capitalizeSentence

import org.parceler.Parcels

/**
 * Screen that holds one assignee slot per row and commits them to the view model when Next is
 * pressed.
 */
class ActionAssigneesFragment : BaseFragment2() {
    /**
     * Shared with every fragment pushed from here, so later steps see the members3 written by this
     * one; reading it before it is assigned throws.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * Made visible by Next when a slot fails canAssign, and hidden again by a later pick once no
     * slot fails.
     */
    private lateinit var errorView: View
    private lateinit var roleRecyclerView: RecyclerView
    /**
     * One entry per row, null meaning not chosen yet; created in onViewCreated, so the adapter and
     * the menu handler depend on that having run.
     */
    private lateinit var assignees: Array<User2?>

    /**
     * Index of the row whose picker was launched last; the result callback writes to this index,
     * so every launch sets it first.
     */
    private var selectedPosition = 0
    private var nextMenuItem: MenuItem? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled result, or one with no data Intent, leaves every slot as it was.
            if (it?.resultCode == Activity.RESULT_OK && it.data != null) {
                val isBoardMember = it.data!!.getBooleanExtra("is_board_member", false)
                val isTeamBoardMember =
                    it.data!!.getBooleanExtra("is_team_board_member", false)
                // The contact extra is cast to a non-null ContactInfo, so a result without it
                // throws here.
                val contactInfo = it.data!!.getParcelableExtra("contact") as ContactInfo<*>

                val assignee =
                    if (isBoardMember) {
                        // A board-member pick is rebuilt as a BoardUser from the target's
                        // objectId and id. The cast assumes the target is a User2.
                        contactInfo.target.let { target ->
                            BoardUser((target as User2).objectId, target.id)
                        }
                    } else {
                        // Picks that are not board members are used as they are, and may be null.
                        contactInfo.target as User2?
                    }

                // Writes the pick into the selected slot and redraws only that row; the error
                // stays visible while any other slot still fails canAssign.
                val applyAssignee = {
                    assignees[selectedPosition] = assignee
                    roleRecyclerView.adapter!!.notifyItemChanged(selectedPosition)
                    if (!hasInvalidAssignee()) {
                        errorView.visibility = View.GONE
                    }
                }

                // Choosing the slot's current assignee again, by equals, changes nothing.
                if (assignee != assignees[selectedPosition]) {
                    when (assignee) {
                        is WorkflowRole -> {
                            applyAssignee()
                        }
                        else -> {
                            // A null pick, or one already held by some slot, falls through to the
                            // final else and is applied without further checks.
                            if (
                                assignee != null &&
                                assignees.find { it == assignee } == null
                            ) {
                                if (
                                    assignee.isBot ||
                                    (assignee is BoardUser &&
                                        assignee.isBoardMemberType &&
                                        MepUiUtil.isRestrictedItem(assignee.userGroup))
                                ) {
                                    if (isNewTodoAssignment()) {
                                        AndroidUtils.showInfoDialog(requireContext())
                                        // Leaves the result callback, so nothing below runs for
                                        // this pick.
                                        return@registerForActivityResult
                                    }
                                }
                                // Board-member picks are applied at once; a team board member also
                                // triggers a status dialog, but the assignment does not wait on
                                // it.
                                if (isBoardMember) {
                                    if (isTeamBoardMember) {
                                        AndroidUtils.showStatusDialog(
                                            requireContext(),
                                            assignee.isBot,
                                        )
                                    }

                                    applyAssignee()
                                } else {
                                    // Any other pick is applied only from the listener handed to
                                    // showRetryDialog, so closing the dialog another way leaves
                                    // the slot unchanged.
                                    AndroidUtils.showRetryDialog(requireContext()) { _, _ ->
                                        applyAssignee()
                                    }
                                }
                            } else {
                                applyAssignee()
                            }
                        }
                    }
                }
            }
        }

    /**
     * True only for a NewTodoViewModel whose completableControl equals 10; every other view model
     * gives false.
     */
    private fun isNewTodoAssignment(): Boolean {
        return viewModel.let {
            it is NewTodoViewModel &&
                (it as NewTodoViewModel).completableControl == 10
        }
    }

    /**
     * Returns checkDeletingStatus's answer, giving it a callback that finishes the host activity;
     * callers stop navigating when this is true.
     */
    private fun showConfirmDialog(): Boolean {
        return BinderActionUtil.checkDeletingStatus(requireContext(), viewModel) {
            requireActivity().finish()
        }
    }

    /**
     * Builds the picker Intent for the slot at selectedPosition; viewModel.binderMember must be
     * non-null or the !! throws.
     */
    private fun createReassignIntent(): Intent {
        val binderObject = viewModel.binderMember!!
        val assignee = assignees[selectedPosition]
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        // The role, editable-flow and team flags are copied from the view model each time, so the
        // picker reflects its state at launch.
        bundle.putBoolean("is_role_support", viewModel.isReadyToSubmit())
        bundle.putBoolean("is_role_enable", viewModel.isEditableFlowType())
        bundle.putBoolean("is_team_support", viewModel.canEditSteps())
        bundle.putBoolean("is_create_edit", true)
        // An empty slot sends no current assignee id. A BoardUser sends its displayTargetId,
        // anything else its userId.
        if (assignee != null) {
            bundle.putString(
                "current_assignee_user_id",
                if (assignee is BoardUser) assignee.displayTargetId else assignee.userId,
            )
        }
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binderObject)))
        intent.putExtras(bundle)

        return intent
    }

    private fun hasInvalidAssignee(): Boolean {
        // True when the view model rejects any of the chosen assignees
        return assignees.any { assignee -> assignee != null && !viewModel.canAssign(assignee) }
    }

    /**
     * Builds a menu whose only item is Next, with group 2022 and id 831; onOptionsItemSelected
     * matches on that same 831.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Removes any items already in the menu before Next is added.
        menu.clear()
        nextMenuItem =
            menu.add(
                2022,
                831,
                0,
                StringRes.Next,
            )

        // MenuItem.setContentDescription exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextMenuItem?.setContentDescription(getString(StringRes.next_button_description))
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // With an action view the item's own click is not dispatched, so the view forwards its
        // clicks to onOptionsItemSelected by hand.
        nextMenuItem?.setActionView(
            ActionTextView(requireContext()).apply {
                text = getString(StringRes.Next)
                setOnClickListener { onOptionsItemSelected(nextMenuItem!!) }
            },
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(LayoutRes.fragment_action_assignees, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return  when (item.itemId) {
            831 -> {
                val hasEmptySlot = assignees.any { it == null }
                val hasInvalidAssignee = hasInvalidAssignee()

                // The error is only shown here; hiding it is left to the result callback.
                if (hasInvalidAssignee) {
                    errorView.visibility = View.VISIBLE
                }

                if (
                    isNewTodoAssignment() &&
                        (assignees[0]?.isBot == true || (assignees[0] is BoardUser &&
                            ((assignees[0] as BoardUser).isBoardMemberType &&
                                MepUiUtil.isRestrictedItem((assignees[0] as BoardUser).userGroup))))
                ) {
                    AndroidUtils.showInfoDialog(requireContext())
                } else if (hasEmptySlot) {
                    AlertDialogBuilder(requireContext())
                        .setTitle(getString(StringRes.Select_Assignees).capitalizeSentence())
                        .setMessage(StringRes.select_assignees_message)
                        .setPositiveButton(StringRes.dialog_positive, null)
                        .show()
                } else if (!hasInvalidAssignee) {
                    viewModel.apply {
                        // members3 is cleared and refilled in row order, so pressing Next again
                        // replaces what an earlier press wrote.
                        members3.clear()

                        if (!hasEmptySlot) {
                            // A file request's first row is its uploader, the second its reviewer.
                            assignees.forEachIndexed { i, assignee ->
                                val type = (this as? FileRequestViewModel)
                                    ?.let { if (i == 0) it.uploaderRole else AssigneeType.REVIEWER }
                                    ?: AssigneeType.NORMAL
                                // Each wrapper gets null first, then the slot's assignee and its
                                // type; view models other than FileRequestViewModel tag every row
                                // NORMAL.
                                members3.add(StepWrapper(null, assignee, type))
                            }
                        }

                        (this as? TransactionViewModel)?.prepareActionData()

                        // JumioIntegrationModel is tested before IntegrationViewModel, so a model
                        // matching both goes to ActionSettingsFragment.
                        val (fragment, tag) =
                            when (this) {
                                is JumioIntegrationModel -> {
                                    if (showConfirmDialog()) {
                                        // Returning false here skips navigation, but members3 has
                                        // already been rebuilt.
                                        return false
                                    } else {
                                        ActionSettingsFragment.newInstance(
                                            this,
                                        ) to
                                            ActionSettingsFragment.getTag()
                                    }
                                }
                                is IntegrationViewModel -> {
                                    if (showConfirmDialog()) {
                                        return false
                                    } else {
                                        IntegrationInputsFragment.newInstance(
                                            this,
                                        ) to
                                            IntegrationInputsFragment
                                                .getTag()
                                    }
                                }
                                is MeetRequestViewModel -> {
                                    if (showConfirmDialog()) {
                                        return false
                                    } else {
                                        SchedulerFragment.create(this) to SchedulerFragment.TAG
                                    }
                                }
                                else -> {
                                    // The tag given here is the one onViewCreated looks up to
                                    // rebind the preview fragment.
                                    ActionPreviewFragment.createFragment(
                                        this,
                                    ) to
                                        "action_preview_fragment"
                                }
                            }

                        // add rather than replace keeps this fragment under the new one, and the
                        // back-stack entry lets Back return to it with its slots intact.
                        parentFragmentManager.beginTransaction()
                            .add(ViewIds.fragment_container, fragment as Fragment, tag)
                            .addToBackStack(null)
                            .commit()
                    }
                }

                // True is returned even when a dialog blocked navigation, so the click counts as
                // handled.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Needed for onCreateOptionsMenu to be called and the Next item to appear.
        setHasOptionsMenu(true)
        view.findViewById<TextView>(ViewIds.action_assignees_title).setText(
            when (viewModel) {
                is ApprovalViewModel -> StringRes.approval_assignees_title
                is AcknowledgementViewModel -> StringRes.acknowledgement_assignees_title
                is FileRequestViewModel -> StringRes.file_request_assignees_title
                is NewFormViewModel -> StringRes.form_assignees_title
                is MeetRequestViewModel -> StringRes.meet_request_assignees_title
                else -> StringRes.default_assignees_title
            },
        )
        errorView = view.findViewById(ViewIds.action_assignees_error)
        roleRecyclerView = view.findViewById(ViewIds.action_assignees_role_list)
        roleRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        roleRecyclerView.adapter = RoleAdapter()

        // Only a FileRequestViewModel with reviewerEnabled gets a second row, for its reviewer.
        val numAssignees =
            if (viewModel is FileRequestViewModel &&
                (viewModel as FileRequestViewModel).reviewerEnabled
            ) {
                2
            } else {
                1
            }

        // Seeds the slots from members3 entries that have an assignee, in order; extras are
        // dropped. Example: three assigned entries with one slot keeps only the first.
        assignees = Array(numAssignees) { null }
        viewModel.members3.filter { it.assignee != null }.forEachIndexed { index, member ->
            if (index < numAssignees) assignees[index] = member.assignee
        }

        (parentFragmentManager.findFragmentByTag("action_preview_fragment") as? ActionPreviewFragment)?.run {
            // Each fragment found by tag is pointed at this view model; each cast requires the
            // view model to be of the type that fragment takes.
            this.viewModel = this@ActionAssigneesFragment.viewModel
        }

        (parentFragmentManager.findFragmentByTag(ActionSettingsFragment.getTag()) as? ActionSettingsFragment)?.run {
            this.viewModel = this@ActionAssigneesFragment.viewModel as JumioIntegrationModel
        }

        (parentFragmentManager.findFragmentByTag(IntegrationInputsFragment.getTag()) as? IntegrationInputsFragment)?.run {
            this.viewModel = this@ActionAssigneesFragment.viewModel as IntegrationViewModel
        }

        (parentFragmentManager.findFragmentByTag(SchedulerFragment.TAG) as? SchedulerFragment)?.run {
            this.viewModel = this@ActionAssigneesFragment.viewModel as MeetRequestViewModel
        }
    }

    /**
     * One row per slot, reading the outer assignees and viewModel directly, so a slot change needs
     * only notifyItemChanged.
     */
    inner class RoleAdapter : RecyclerView.Adapter<RoleViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RoleViewHolder {
            return RoleViewHolder(
                LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.item_assignee_role, parent, false),
            )
        }

        override fun getItemCount(): Int {
            return assignees.size
        }

        override fun onBindViewHolder(
            holder: RoleViewHolder,
            position: Int,
        ) {
            // The divider shows between rows, not after the last one.
            holder.divider.visibility = if (position != itemCount - 1) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Labels and prompt are reset on every bind because holders are recycled; file
            // requests then override rows 0 and 1.
            holder.roleNameView.setText(StringRes.assignee_role_label)
            holder.promptView.visibility = View.GONE

            if (viewModel is FileRequestViewModel) {
                holder.promptView.visibility = View.VISIBLE

                when (position) {
                    0 -> {
                        holder.roleNameView.setText(StringRes.file_request_assignee_label)
                        holder.promptView.setText(StringRes.file_request_assignee_prompt)
                    }
                    1 -> {
                        holder.roleNameView.setText(StringRes.file_request_reviewer_label)
                        holder.promptView.setText(StringRes.file_request_reviewer_prompt)
                    }
                }
            }

            val assignee = assignees[position]
            // Looked up by userId only for a filled slot; null either way means the row cannot be
            // greyed out through the memberVO test.
            val memberVO =  assignee?.run { viewModel.getMemberByUserId(userId) }
            TextViewCompat.setTextAppearance(
                holder.userNameView,
                if (assignee != null) {
                    StyleIds.assigned_user_text
                } else {
                    StyleIds.unassigned_user_text
                },
            )
            when (assignee) {
                null -> {
                    holder.userNameView.setText(StringRes.select_assignee_hint)
                }
                is WorkflowRole -> {
                    holder.userNameView.text = assignee.roleLabel
                }
                else -> {
                    holder.userNameView.text = ActorNames.getFallbackName(assignee)
                }
            }

            // The external badge shows for any externally restricted assignee, otherwise only for
            // a team board user whose group is restricted.
            if (!MepUiUtil.isExternalRestricted(assignee)) {
                (assignee as? BoardUser)?.also {
                    if (it.isBoardMemberType &&
                        MepUiUtil.isRestrictedItem(it.userGroup)
                    ) {
                        holder.externalBadge.visibility = View.VISIBLE
                        holder.externalBadge.setImageResource(
                            ResourceIdsMain.ic_external_badge,
                        )
                    } else {
                        holder.externalBadge.visibility = View.GONE
                    }
                } ?: run {
                    holder.externalBadge.visibility = View.GONE
                }
            } else {
                holder.externalBadge.visibility = View.VISIBLE
                holder.externalBadge.setImageResource(
                    ResourceIdsMain.ic_external_badge,
                )
            }

            // Team member list
            if (assignee is BoardUser && assignee.isBoardMemberType) {
                // The indicator opens the member list for the team's userGroup.
                holder.teamIndicator.visibility = View.VISIBLE
                holder.teamIndicator.setOnClickListener {
                    startActivity(
                        TeamMemberListActivity.newIntent(
                            requireContext(),
                            assignee.userGroup,
                        ),
                    )
                }
            } else {
                holder.teamIndicator.visibility = View.GONE
            }

            // mutate() gives this view its own drawable state, so setting a colour does not change
            // other views sharing the resource; both casts assume GradientDrawable backgrounds.
            val background = (holder.layoutSelect.background.mutate() as GradientDrawable)
            val stepIndicatorBg = (holder.teamIndicator.background.mutate() as GradientDrawable)
            // A row stays selectable unless its member is disabled or it holds a team board user
            // with isActiveBoardMember set. Example: such a board user gives the greyed colours
            // and a visible reassign button.
            if (!((memberVO != null && memberVO.isDisabled) ||
                    (assignee is BoardUser) && (assignee.isBoardMemberType) &&
                    assignee.isActiveBoardMember)
            ) {
                background.setColor(
                    ThemeColors.getThemeColor(holder.layoutSelect, ColorIds.select_background),
                )
                stepIndicatorBg.setColor(
                    ThemeColors.getThemeColor(holder.layoutSelect, ColorIds.select_background),
                )
                holder.userNameView.setTextColor(
                    ThemeColors.getThemeColor(
                        holder.userNameView,
                        ColorIds.user_name_text,
                    ),
                )

                // The whole row opens the picker, and the reassign button is hidden and its
                // listener cleared, since a recycled holder may carry the other state.
                holder.layoutSelect.setOnClickListener {
                    selectedPosition = position
                    resultLauncher.launch(createReassignIntent())
                }
                holder.reassignButton.visibility = View.GONE
                holder.reassignButton.setOnClickListener(null)
                holder.teamIndicator.isEnabled = true
                holder.externalBadge.alpha = 1f
            } else {
                background.setColor(
                    Color.parseColor("#1F1F1F1F"),
                )
                stepIndicatorBg.setColor(
                    Color.parseColor("#1F1F1F1F"),
                )
                holder.userNameView.setTextColor(
                    ThemeColors.getThemeColor(holder.userNameView, ColorIds.disabled_text)
                )

                // In the greyed state only the reassign button opens the picker, still targeting
                // this row's position.
                holder.layoutSelect.setOnClickListener(null)
                holder.reassignButton.visibility = View.VISIBLE
                holder.reassignButton.setOnClickListener {
                    selectedPosition = position
                    resultLauncher.launch(createReassignIntent())
                }
                holder.teamIndicator.isEnabled = false
                // The badge is dimmed to match the greyed row.
                holder.externalBadge.alpha = 0.6f
            }
        }
    }

    /**
     * Looks each child view up once per holder, so binds do not search the layout again.
     */
    inner class RoleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val roleNameView: TextView = view.findViewById(ViewIds.tv_role_name)
        val layoutSelect: View = view.findViewById(ViewIds.layout_select)
        val userNameView: TextView = view.findViewById(ViewIds.tv_user_name)
        val externalBadge: AppCompatImageView = view.findViewById(ViewIds.iv_external_badge)
        val reassignButton: MaterialButton = view.findViewById(ViewIds.btn_reassign)
        val promptView: TextView = view.findViewById(ViewIds.tv_prompt)
        val divider: View = view.findViewById(ViewIds.divider)
        val teamIndicator: ImageView = view.findViewById(ViewIds.team_indicator)
    }

    companion object {
        private val TAG = ActionAssigneesFragment::class.java.simpleName

        /**
         * Sets viewModel directly on the new fragment, which is the only way shown here of giving
         * it one before onViewCreated.
         */
        fun newInstance(vm: ActionViewModel<*>) =
            ActionAssigneesFragment().apply { viewModel = vm }

        /**
         * Returns the class's simple name, kept in TAG.
         */
        val tag: String
            get() = TAG
    }
}
