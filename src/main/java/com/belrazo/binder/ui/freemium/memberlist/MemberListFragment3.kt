/*
 * Shows a workspace's unassigned roles, members and viewers as one scrolling list built from three
 * adapters. An activity-scoped MembersViewModel, created by a factory keyed on the binder id from
 * the arguments, feeds those adapters through LiveData observed for the view's lifetime. Row
 * actions reach two listeners. Deleting a role, removing a member and inviting one call the view
 * model, and any failure shows as a toast through resultCallback. Editing a member or opening
 * options hands a new fragment and a tag to navigator instead.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.members.BinderViewModelFactory
import com.belrazo.mepsdk.members.FragmentResultListener
import com.belrazo.mepsdk.members.MemberActionListener
import com.belrazo.mepsdk.members.MemberListAdapter
import com.belrazo.mepsdk.members.MembersAdapter
import com.belrazo.mepsdk.members.MembersViewModel
import com.belrazo.mepsdk.members.RoleActionListener
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.google.android.material.appbar.MaterialToolbar

/**
 * The workspace's member list: its unassigned roles, its members and its viewers. Each screen it
 * opens (role assignment, a member's roles, the share options) goes to [navigator].
 */
class MemberListFragment3 : BaseFragment2() {

    /**
     * The host sets this. While it is null, every navigation from this list is silently dropped.
     */
    var navigator: FragmentResultListener? = null

    private lateinit var viewModel: MembersViewModel
    private lateinit var rolesAdapter: MemberListAdapter
    private lateinit var membersAdapter: MembersAdapter
    private lateinit var viewersAdapter: MembersAdapter

    /**
     * This is empty when the arguments carry no id, as with an instance not made by newInstance.
     */
    private val binderId: String
        get() = arguments?.getString("binder_id") ?: ""

    private val roleListener = object : RoleActionListener {
        // Adding a role and dismissing the role rows both open the same screen under the tag
        // "assign_roles".
        override fun onRoleAdded(role: WorkflowRole) {
            navigator?.onFragmentResult(MemberListFragment.newInstance(), "assign_roles")
        }

        override fun onRoleRemoved(role: WorkflowRole) {
            viewModel.deleteRole(role)
        }

        override fun onDismiss() {
            navigator?.onFragmentResult(MemberListFragment.newInstance(), "assign_roles")
        }
    }

    private val memberListener = object : MemberActionListener {
        override fun onEditMember(member: BoardUser) {
            navigator?.onFragmentResult(MemberListFragment2.newInstance(member), "member_roles")
        }

        override fun onRemoveMember(member: BoardUser) {
            viewModel.removeMember(member, resultCallback)
        }

        override fun onInviteMember(member: BoardUser) {
            // Invites only this one member, by user id.
            val invitees = InviteesVO().apply { setUserIds(listOf(member.userId)) }
            viewModel.sendInvites(invitees, resultCallback)
        }

        // A selected row opens the member's roles only for a user who can manage members. For
        // anyone else, the tap does nothing.
        override fun onMemberSelected(member: BoardUser) {
            if (viewModel.canManageMembers()) {
                onEditMember(member)
            }
        }

        override fun onMemberChat(member: BoardUser) {
            OpenChat.openDirectChat(requireContext(), member)
        }

        override fun onMoreClicked(view: View) {
            navigator?.onFragmentResult(MemberOptionsFragment.newInstance(binderId), "member_options")
        }
    }

    /**
     * Shared by remove and invite. Success shows nothing, and an error shows its message as a
     * toast.
     */
    private val resultCallback = object : Callback<Void> {
        override fun onSuccess(result: Void?) {
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            showToast(errorMessage)
        }
    }

    companion object {
        fun newInstance(binderId: String): MemberListFragment3 {
            return MemberListFragment3().apply {
                arguments = Bundle().apply { putString("binder_id", binderId) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the fragments opened from this list share the model.
        viewModel = ViewModelProvider(requireActivity(), BinderViewModelFactory(binderId))
            .get(MembersViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutRes.fragment_workspace_member_list, container, false)
        // The toolbar's navigation icon acts like the system Back.
        view.findViewById<MaterialToolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        val progressBar = view.findViewById<ProgressBar>(ViewIds.cpi_progress)

        // This is read once, when the view is built. A later change in the user's rights takes
        // effect only when the view is recreated.
        val canManage = viewModel.canManageMembers()
        rolesAdapter = MemberListAdapter(requireContext(), canManage, roleListener)
        membersAdapter = MembersAdapter(requireContext(), viewModel.binder, false, memberListener)
        viewersAdapter = MembersAdapter(requireContext(), viewModel.binder, true, memberListener)
        view.findViewById<RecyclerView>(ViewIds.recycler_view).apply {
            layoutManager = FixedLinearLayoutManager(requireContext())
            // ConcatAdapter stacks the role rows first, then the members, then the viewers, all in
            // one list.
            adapter = ConcatAdapter(rolesAdapter, membersAdapter, viewersAdapter)
        }

        // Each update replaces all the role rows and redraws the whole adapter.
        viewModel.unassignedRoleCounts.observe(viewLifecycleOwner) { roles ->
            rolesAdapter.setItems(roles, canManage, canManage)
            rolesAdapter.notifyDataSetChanged()
        }
        // One summary feeds both lists. Its assignees go to the member adapter and its viewers to
        // the viewer adapter, each with its own display count.
        viewModel.presenceSummary.observe(viewLifecycleOwner) { data ->
            membersAdapter.updateMembers(data.assigneeUsers, data.assigneeDisplayCount, emptySet(), false)
            membersAdapter.notifyDataSetChanged()
            viewersAdapter.updateMembers(data.viewerUsers, data.viewerDisplayCount, emptySet(), false)
            viewersAdapter.notifyDataSetChanged()
        }
        // The progress bar shows only while the status is exactly 100. Any other value hides it.
        viewModel.roleDeleteStatus.observe(viewLifecycleOwner) { status ->
            progressBar.visibility = if (status == 100) View.VISIBLE else View.GONE
        }
        return view
    }
}
