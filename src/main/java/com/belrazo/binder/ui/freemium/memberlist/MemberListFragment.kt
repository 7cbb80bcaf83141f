/*
 * Lets the user pick a user or team for each unassigned workflow role, then sends those picks to
 * the view model in one request. Role lists from the shared view model flow into
 * AssignmentsAdapter; tapping a row stores the role in pendingRole and opens a contact picker, and
 * the picker's result is routed through handleActivityResult to applyAssignment. Before a pick is
 * stored, applyAssignment checks a board user cap using countUniqueUsers, which needs team member
 * ids cached in teamMembersMap. pendingRole is the state shared between launching the picker and
 * handling its result, and every applyAssignment call clears it.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.StringRes
import app.res.StyleIds
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.members.MembersViewModel
import com.belrazo.mepsdk.members.RoleItemData
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import dialog.AlertDialogBuilder

class MemberListFragment : BaseFragment2() {
    /**
     * Scoped to the host activity, so the role data and invite status are shared with other
     * screens of that activity rather than owned by this fragment.
     */
    private val viewModel: MembersViewModel by activityViewModels()

    private lateinit var assignmentsAdapter: AssignmentsAdapter
    private lateinit var actionButton: Button
    private lateinit var actionProgress: View
    private lateinit var progressBar: ProgressBar

    /**
     * The role whose row was tapped most recently; the picker result is applied to this role, so
     * it must be set before the picker launches.
     */
    private var pendingRole: WorkflowRole? = null
    /**
     * Caches team id to member user ids after the first load, so picking the same team again skips
     * the network call and countUniqueUsers can count its members.
     */
    private val teamMembersMap = mutableMapOf<String, List<String>>()

    /**
     * Registered when the fragment is constructed, because the Activity Result API requires
     * registration before the fragment reaches STARTED.
     */
    private val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::handleActivityResult)
    /**
     * The adapter calls this when a row's select area is tapped.
     */
    private val roleListener = object : RoleSelectListener {
        override fun onRoleSelected(role: WorkflowRole) {
            val intent = Intent(context, SelectUserActivity::class.java)
            intent.putExtra("title", getString(StringRes.select_user_title))
            intent.putExtra("invite_type", 25)
            intent.putExtra("contact_type", 15)
            intent.putExtra("arg_contains_myself", true)
            intent.putExtra("is_show_invite_user_in_contacts_list", true)
            pendingRole = role
            activityLauncher.launch(intent)
        }
    }

    companion object {
        fun newInstance(): MemberListFragment {
            return MemberListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutRes.fragment_member_list, container, false)
        assignmentsAdapter = AssignmentsAdapter(requireActivity(), roleListener)

        view.findViewById<MaterialToolbar>(ViewIds.toolbar)!!.apply {
            setNavigationOnClickListener(this@MemberListFragment::onNavigationClicked)
            // action button
            val actionView = menu.findItem(ViewIds.menu_action).actionView!!
            actionButton = actionView.findViewById<Button>(ViewIds.btn_action)!!.apply {
                setText(StringRes.assign)
                setOnClickListener(this@MemberListFragment::onSubmitClicked)
                // Starts disabled and is enabled only by updateActionButtonState once some role
                // has an assignment.
                isEnabled = false
            }
            actionProgress = actionView.findViewById(ViewIds.progressBar_action)
        }
        progressBar = view.findViewById(ViewIds.cpi_progress)

        view.findViewById<RecyclerView>(ViewIds.recycler_view)!!.apply {
            layoutManager = FixedLinearLayoutManager(requireContext())
            adapter = this@MemberListFragment.assignmentsAdapter
        }

        // Each emission replaces the role list; setRoles keeps assignments for roles that are
        // still present, so the button state is recomputed afterwards.
        viewModel.unassignedRoleCounts.observe(viewLifecycleOwner, Observer { itemData ->
            assignmentsAdapter.setRoles(itemData.map(RoleItemData::role))
            updateActionButtonState()
        })

        viewModel.inviteStatus.observe(viewLifecycleOwner, Observer { status ->
            actionProgress.visibility = View.GONE
            actionButton.visibility = View.VISIBLE

            when (status) {
                0 -> {}
                // 100 keeps the progress indicator shown while the request runs
                100 -> {
                    actionProgress.visibility = View.VISIBLE
                    actionButton.visibility = View.GONE
                }
                // Status 200 closes the screen the same way the toolbar's back arrow does.
                200 -> requireActivity().onBackPressed()
                312 -> UserCapUtil.showErrorDialog(requireContext())
                // Statuses 312 and 313 get their own dialogs, and any other value except 0 and 100
                // gets the simple dialog.
                313 -> AndroidUtils.showRetryDialog(requireContext(), null)
                else -> AndroidUtils.showSimpleDialog(requireContext())
            }
        })

        return view
    }

    private fun onNavigationClicked(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onSubmitClicked(view: View) {
        // Keyed by roleName, so if two roles share a name, the one that comes later in adapter
        // order overwrites the earlier one.
        val users = mutableMapOf<String, String>()
        val teams = mutableMapOf<String, String>()
        for ((roleName, entity) in assignmentsAdapter.items) {
            if (entity is UserTeam) {
                teams[roleName.roleName] = entity.teamId
            } else if (entity is User2) {
                users[roleName.roleName] = entity.userId
            }
        }
        // Nothing is sent when every role is still unassigned.
        if (!users.isNullOrEmpty() || !teams.isNullOrEmpty()) {
            viewModel.inviteToRoles(users, teams)
        }
    }

    private fun updateActionButtonState() {
        val items = assignmentsAdapter.items
        // Enabled only if at least one role maps to a non-null entity; any() is false on an empty
        // map anyway.
        actionButton.isEnabled = items.isNotEmpty() && items.any { e -> e.value != null }
    }

    private fun handleActivityResult(result: ActivityResult) {
        // A cancelled picker leaves pendingRole as it was; the next row tap overwrites it.
        if (result.resultCode != Activity.RESULT_OK) return

        val data = result.data
        val contactInfo = data?.getParcelableExtra<ContactInfo<*>>("arg_contact_info")
        if (pendingRole == null) return
        if (contactInfo != null) {
            // A null target returns without clearing pendingRole.
            val entity = contactInfo.target as EntityBase? ?: return
            if (entity is UserTeam) {
                // Looks up the role's userId in presenceMap; a non-empty entry blocks team
                // assignment and shows showErrorDialog instead.
                val fieldState = viewModel.presenceMap[pendingRole!!.userId]
                // a role with a non-empty state entry cannot take a team
                if (fieldState == null || fieldState.isEmpty()) {
                    // On the first pick of a team, its members are loaded so the cap check can
                    // count them.
                    if (!teamMembersMap.containsKey(entity.teamId)) {
                        progressBar.visibility = View.VISIBLE
                        // Captured because the user may tap another row while loading, which
                        // changes pendingRole.
                        val role = pendingRole
                        viewModel.loadTeamMembers(entity, object : Callback<List<BizGroupMember>> {
                            override fun onSuccess(t: List<BizGroupMember>) {
                                progressBar.visibility = View.GONE
                                teamMembersMap.put(entity.teamId, t.map(BizGroupMember::getUserId))
                                // Temporarily puts back the role that started the load so
                                // applyAssignment assigns to it, then restores any newer pick.
                                // Example: the load starts for A, the user taps B, and on success
                                // current is B; A gets the team, applyAssignment nulls
                                // pendingRole, and B is restored.
                                val current = pendingRole
                                pendingRole = role
                                applyAssignment(entity)
                                if (current !== role) pendingRole = current
                            }

                            override fun onError(errCode: Int, message: String?) {
                                progressBar.visibility = View.GONE
                                AndroidUtils.showSimpleDialog(requireContext())
                                // Only clears the pending role if no other row was picked during
                                // the load.
                                if (pendingRole === role) pendingRole = null
                            }
                        })
                    } else {
                        applyAssignment(entity)
                    }
                } else {
                    showErrorDialog(entity.isAcdGroupType)
                    pendingRole = null
                }
            } else if (entity is User2) {
                applyAssignment(entity)
            } else {
                // Any other contact type is ignored and the pending pick is dropped.
                pendingRole = null
            }
        }
    }

    private fun countUniqueUsers(entity: EntityBase): Int {
        // Counts distinct user ids across existing board members plus every assignment, with the
        // candidate entity replacing pendingRole's current value in a copy so the adapter is
        // untouched. Example: members {a,b}, role1 assigned to user c, candidate team [b,d]; the
        // set is {a,b,c,d}, so the count is 4.
        val uniqueSet = viewModel.members.map { it.userId }.toMutableSet()
        val items = LinkedHashMap<WorkflowRole, EntityBase?>(assignmentsAdapter.items)
        items[pendingRole!!] = entity
        items.values.asSequence().asIterable().forEach { item ->
            if (item is UserTeam) {
                // A team whose members were never loaded adds nothing to the count.
                uniqueSet.addAll(teamMembersMap[item.teamId] ?: emptyList())
            } else if (item is User2) {
                uniqueSet.add(item.userId)
            }
        }
        return uniqueSet.size
    }

    private fun showErrorDialog(isAcdGroup: Boolean) {
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.team_not_assignable_title)
            .setMessage(if (isAcdGroup) StringRes.team_not_assignable_acd else StringRes.team_not_assignable)
            .setNegativeButton(StringRes.ok, null)
            .show()
    }

    private fun applyAssignment(entity: EntityBase) {
        val userMax = UserCapUtil.getBoardUsersMax()
        val uniqueUserCount = countUniqueUsers(entity)
        // Blocks the pick only when a positive cap is below the count; for example, a cap of 3
        // with 4 unique users shows the limit dialog and stores nothing. A cap of 0 or less skips
        // the check.
        if (userMax in 1..<uniqueUserCount) {
            UserCapUtil.showUserLimitDialog(requireContext(), uniqueUserCount, userMax, 0)
        } else if (assignmentsAdapter.assignRoleUser(pendingRole!!, entity)) {
            if (entity is User2) {
                // A picked user who is already a board member marked isFromTeam triggers an extra
                // status dialog.
                viewModel.members.firstOrNull { it.userId == entity.userId }?.let {
                    if (it is BoardUser && it.isFromTeam) {
                        AndroidUtils.showStatusDialog(requireContext(), entity.isBot)
                    }
                }
            }
            updateActionButtonState()
        }
        // Cleared on every path, including when the cap blocks the pick or the assignment fails.
        pendingRole = null
    }

    /**
     * Holds roles in display order, each mapped to its chosen user or team, or to null while it is
     * unassigned.
     */
    private class AssignmentsAdapter(private val context: Context, private val listener: RoleSelectListener): RecyclerView.Adapter<RoleViewHolder>() {
        val items: LinkedHashMap<WorkflowRole, EntityBase?> = LinkedHashMap()
        @SuppressLint("NotifyDataSetChanged")
        fun setRoles(roles: List<WorkflowRole>) {
            // Rebuilds the map in the new role order, copying over existing picks by WorkflowRole
            // equality. Removed roles are dropped and new roles start as null.
            val ordered = roles.associateWithTo(LinkedHashMap(), { k: WorkflowRole -> items[k] })
            items.clear()
            items.putAll(ordered)
            notifyDataSetChanged()
        }

        fun assignRoleUser(role: WorkflowRole, entity: EntityBase): Boolean {
            // The LinkedHashMap's iteration order matches row positions, so the key's index is the
            // adapter position to refresh.
            val index = items.keys.indexOf(role)
            if (index >= 0) {
                items[role] = entity
                notifyItemChanged(index)
                return true
            }
            return false
        }

        private fun openTeamMembers(entity: UserTeam) {
            context.startActivity(TeamMemberListActivity.newIntent(context, entity))
        }

        private fun selectRole(role: WorkflowRole) {
            listener.onRoleSelected(role)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            // Walks the map to reach the entry for this position, because LinkedHashMap has no
            // indexed access.
            val item = items.asSequence().asIterable().elementAt(position)
            val role = item.key
            val member = item.value

            holder.roleNameView.text = role.displayName
            if (member == null) {
                holder.externalBadgeView.visibility = View.GONE
                holder.teamBadgeView.visibility = View.GONE
                holder.userNameView.setText(StringRes.unassigned)
                TextViewCompat.setTextAppearance(holder.userNameView, StyleIds.unassignedText)
            } else {
                when(member) {
                    is User2 -> {
                        holder.externalBadgeView.visibility = if (member.isBot) View.VISIBLE else View.GONE
                        holder.teamBadgeView.visibility = View.GONE
                        holder.userNameView.text = ActorNames.getFallbackName(member)
                    }
                    is UserTeam -> {
                        holder.externalBadgeView.visibility = if(member.isAcdGroupType) View.VISIBLE else View.GONE
                        holder.teamBadgeView.visibility = View.VISIBLE
                        // Tapping the team badge opens that team's member list.
                        holder.teamBadgeView.setOnClickListener { openTeamMembers(member) }
                        holder.userNameView.text = member.groupName
                    }
                }
                TextViewCompat.setTextAppearance(holder.userNameView, StyleIds.assignedText)
            }
            // Hides the divider on the last row only.
            holder.dividerView.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE

            // The click listener is rebound on every bind, so it always selects the role shown in
            // this row.
            holder.selectView.setOnClickListener { selectRole(role) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            return RoleViewHolder(parent)
        }
    }

    /**
     * Inflates its own row layout and looks up each child view once, failing fast if an id is
     * missing.
     */
    private class RoleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.item_role_assignment, parent, false)) {
        val roleNameView = itemView.findViewById<TextView>(ViewIds.tv_role_name)!!
        val selectView = itemView.findViewById<View>(ViewIds.cl_select)!!
        val externalBadgeView = itemView.findViewById<View>(ViewIds.iv_external_badge)!!
        val userNameView = itemView.findViewById<TextView>(ViewIds.tv_user_name)!!
        val teamBadgeView = itemView.findViewById<View>(ViewIds.siv_team_badge)!!
        val dividerView = itemView.findViewById<View>(ViewIds.divider)!!
    }

    private interface RoleSelectListener {
        fun onRoleSelected(role: WorkflowRole)
    }
}
