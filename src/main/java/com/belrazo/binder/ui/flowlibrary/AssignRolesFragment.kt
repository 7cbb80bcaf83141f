/*
 * Lets the user assign a member to each role of a flow and pick extra viewers, then continues to
 * AddDetailsFragment. All state lives in the activity-scoped CreateFlowViewModel: role rows are
 * built from the keys of binderProperties and show the assignments in selectedMembers, while the
 * viewer list is seeded from and written back to selectedItems. Role rows open SelectUserActivity
 * and the add button opens InviteActivity; both return through activity-result launchers that
 * update the view model and refresh the lists. The Next action checks the role and viewer state,
 * may offer to add the current user as a viewer, and then navigates.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ui.MemberListAdapter
import dialog.AlertDialogBuilder
import app.resources.LayoutRes
import app.resources.StringRes
import app.res.StyleIds
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.flow.CreateFlowViewModel
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import org.parceler.Parcels

class AssignRolesFragment : BaseFragment2() {
    /**
     * Obtained from the activity's ViewModelProvider in onViewCreated, so its state outlives this
     * fragment's view and is shared with other fragments of the same activity that request it.
     */
    private lateinit var viewModel: CreateFlowViewModel

    private lateinit var rolesRecyclerView: RecyclerView
    private lateinit var rolesAdapter: RolesAdapter

    private lateinit var addViewersLayout: ConstraintLayout
    private lateinit var viewersRecyclerView: RecyclerView
    private lateinit var viewersAdapter: MemberListAdapter
    private lateinit var noViewersContainer: View

    /**
     * Null until onCreateOptionsMenu runs; updateNextMenu tolerates that.
     */
    private var nextMenuItem: MenuItem? = null

    /**
     * One row per role name. It reads the assignment from the view model at bind time, so a change
     * to selectedMembers only appears after the row is notified again.
     */
    inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val roleNameView: AppCompatTextView = itemView.findViewById(ViewIds.tv_role_name)
        private val selectLayout: View = itemView.findViewById(ViewIds.layout_select)
        private val userNameView: TextView = itemView.findViewById(ViewIds.tv_user_name)
        private val externalBadge = itemView.findViewById<View>(ViewIds.iv_external_badge)
        private val teamIndicator = itemView.findViewById<View>(ViewIds.team_indicator)
        private var divider: View = itemView.findViewById(ViewIds.divider)

        init {
            // Set once per holder; the role comes from the tag written in bind, because recycled
            // holders move between roles.
            selectLayout.setOnClickListener { view: View ->
                val name = view.tag as String
                selectUser(name)
            }
        }

        fun bind(roleName: String, showDivider: Boolean) {
            selectLayout.tag = roleName
            // A role without an entry gives a null contact and so a null target, which falls into
            // the "not assigned" branch below.
            val contact = viewModel.selectedMembers[roleName]
            val obj = contact?.getTarget()
            // Team assignee: the badge follows isAcdGroupType, and the indicator is re-armed on
            // every bind so it opens the member list of the team bound now.
            if (obj is UserTeam) {
                userNameView.text = obj.groupName
                externalBadge.visibility =
                    if (obj.isAcdGroupType) View.VISIBLE else View.GONE
                teamIndicator.visibility = View.VISIBLE
                teamIndicator.setOnClickListener {
                    startActivity(
                        TeamMemberListActivity.newIntent(
                            requireContext(),
                            obj
                        )
                    )
                }
            } else if (obj is User2) {
                // User assignee: the badge marks bots and the team indicator is hidden.
                userNameView.text = ActorNames.getFallbackName(obj)
                externalBadge.visibility = if (obj.isBot) View.VISIBLE else View.GONE
                teamIndicator.visibility = View.GONE
            } else if (obj == null) {
                userNameView.text = getString(StringRes.role_not_assigned)
                externalBadge.visibility = View.GONE
                teamIndicator.visibility = View.GONE
            }
            // Applied after the branches, so only the assigned or unassigned style depends on the
            // target, whatever its type.
            TextViewCompat.setTextAppearance(
                userNameView,
                if (obj != null) StyleIds.assigned_user_text else StyleIds.unassigned_user_text
            )

            val binderProperty = viewModel.binderProperties[roleName]
            // The label comes from binderProperties; a missing value shows as empty text.
            roleNameView.text = binderProperty ?: ""
            // Hidden only for the last row; see onBindViewHolder.
            divider.visibility = if (!showDivider) View.GONE else View.VISIBLE
        }
    }

    inner class RolesAdapter : RecyclerView.Adapter<RoleViewHolder>() {
        /**
         * Items are role names, so identity and content are both plain string equality. Assignment
         * changes never reach the differ, which is why handleSelectUser notifies the row itself.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return TextUtils.equals(oldItem, newItem)
            }
        }

        /**
         * Diffs submitted lists off the main thread and dispatches the updates to this adapter;
         * currentList is what is on screen.
         */
        val differ: AsyncListDiffer<String> = AsyncListDiffer(this, diffCallback)

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        override fun onBindViewHolder(
            holder: RoleViewHolder,
            position: Int
        ) {
            val role: String = differ.currentList[position]
            // With 3 roles, positions 0 and 1 get a divider and position 2 (itemCount - 1) does
            // not.
            holder.bind(role, position != itemCount - 1)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RoleViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(requireContext())
            val itemView: View = inflater.inflate(LayoutRes.item_assign_role, parent, false)
            return RoleViewHolder( itemView)
        }
    }

    /**
     * Only onChanged is overridden, so only full data-set changes refresh the empty state;
     * item-range notifications hit the observer's default no-op methods.
     */
    private val viewersObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and there is no Next action.
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        view.findViewById<Button>(ViewIds.btn_add_viewers).setOnClickListener {
            performAddViewers()
        }
        rolesRecyclerView = view.findViewById(ViewIds.rv_roles)
        rolesAdapter = RolesAdapter()
        rolesRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rolesAdapter
        }
        // A fresh ArrayList of the keys, so the differ holds a snapshot in the map's key order
        // rather than a live view of binderProperties.
        rolesAdapter.differ.submitList(ArrayList(viewModel.binderProperties.keys))

        addViewersLayout = view.findViewById(ViewIds.add_viewers_layout)
        viewersRecyclerView = view.findViewById(ViewIds.rv_viewers)
        viewersRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        // Starts empty and is refilled from the view model. Returning from the back stack re-runs
        // onViewCreated with a new adapter, and selectedItems, saved in performNext, restores the
        // viewers.
        viewersAdapter = ViewersAdapter(requireContext(), ArrayList())
        val selectedItems = viewModel.selectedItems
        if (selectedItems != null && selectedItems.isNotEmpty()) {
            viewersAdapter.addMembers(viewModel.selectedItems)
        }
        // Registered on every new adapter and paired with the unregister in onDestroyView.
        viewersAdapter.registerAdapterDataObserver(viewersObserver)
        viewersRecyclerView.adapter = viewersAdapter

        noViewersContainer = view.findViewById(ViewIds.container_no_viewers)
        // Sets the first state; the observer only reacts to later changes.
        updateEmptyState()
    }

    /**
     * Exactly one of the list and the placeholder is visible: the list when there is at least one
     * viewer, the placeholder when there are none.
     */
    private fun updateEmptyState() {
        viewersRecyclerView.visibility =
            if (viewersAdapter.itemCount != 0) View.VISIBLE else View.GONE
        noViewersContainer.visibility =
            if (viewersAdapter.itemCount != 0) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        // Detaches the observer from this view's adapter before the view is torn down.
        viewersAdapter.unregisterAdapterDataObserver(viewersObserver)
        super.onDestroyView()
    }

    /**
     * Builds the invite intent from the current viewers, the users and teams assigned to roles in
     * separate extras, and the combined initial members, then launches it for a result.
     */
    private fun performAddViewers() {
        Log.d(TAG, "performAddViewers: ")
        val intent = InviteActivity.createIntentWithType(
            context,
            viewersAdapter.members,
            26
        )

        val invitedBoardContacts: MutableList<UserObjectVO> = ArrayList()
        val invitedBoardTeams: MutableList<UserTeamVO> = ArrayList()
        // Targets that are neither User2 nor UserTeam are dropped. Each list's extra is only added
        // when the list is non-empty.
        for ((_, value) in viewModel.selectedMembers) {
            val target = value.getTarget()
            if (target is User2) {
                invitedBoardContacts.add(UserObjectVO.from(target))
            } else if (target is UserTeam) {
                invitedBoardTeams.add(UserTeamVO.from(target))
            }
        }
        if (invitedBoardContacts.isNotEmpty()) {
            intent.putExtra(
                "extra_invited_roles_viewers",
                Parcels.wrap(invitedBoardContacts)
            )
        }
        if (invitedBoardTeams.isNotEmpty()) {
            intent.putExtra("extra_invited_roles_viewers_teams", Parcels.wrap(invitedBoardTeams))
        }
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra(
            "is_show_invite_user_in_contacts_list",
            true
        )
        // No role is skipped here, so every role assignee and every viewer is included.
        val initialMembers = collectInitialMembers()
        if (initialMembers.isNotEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", initialMembers)
        }
        inviteLauncher.launch(intent)

    }

    /**
     * Registered in a property initializer, which runs while the fragment is constructed, before
     * it is created as registerForActivityResult requires. An OK result must carry data and the
     * arg_contact_info extra, or the !! throws; the role is read back from the result's role_name
     * extra.
     */
    private val selectUserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data!!
            val selectedUsers = data.getParcelableExtra<ContactInfo<*>>("arg_contact_info")!!
            handleSelectUser(data.getStringExtra("role_name"), selectedUsers)
        }
    }
    /**
     * Any non-OK result and a missing data intent both do nothing; a null list reaches
     * handleSelectViewers, which ignores it. API 33 and above use the typed
     * getParcelableArrayListExtra overload.
     */
    private val inviteLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                handleSelectViewers(result.data?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getParcelableArrayListExtra(
                        "contacts", ContactInfo::class.java
                    ) else it.getParcelableArrayListExtra<ContactInfo<*>>(
                        "contacts"
                    )
                })
            }
        }

    /**
     * Runs from the menu action and again after the auto-add dialog. The order of checks matters:
     * the getHasMemberChanges() check stops everything with the alert before the current-user
     * check runs.
     */
    private fun performNext() {
        if (viewModel.getHasMemberChanges()) {
            showNoAssignedRolesAlert()
            return
        }
        val currentUserSelected = viewModel.hasCurrentUserSelected()
        // The current user must be a role assignee (per the view model) or a viewer; otherwise the
        // user is asked before moving on.
        if (!currentUserSelected && !viewersAdapter.hasUserMember()) {
            showAutoAddedAsViewerAlert()
        } else {
            // Saved before navigating so the viewer list can be rebuilt when the user comes back.
            viewModel.selectedItems = viewersAdapter.members
            val fragment = AddDetailsFragment.createInstance()
            // replace plus addToBackStack, so Back destroys AddDetailsFragment and brings this
            // fragment's view back through onViewCreated.
            parentFragmentManager.beginTransaction()
                .replace(ViewIds.container, fragment, "add_basic_info")
                .addToBackStack(null)
                .commit()
        }
    }

    private fun showAutoAddedAsViewerAlert() {
        Log.d(TAG, "showAutoAddedAsViewerAlert: ")
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.auto_added_viewer_title)
            .setMessage(StringRes.auto_added_viewer_message)
            .setPositiveButton(StringRes.auto_added_viewer_confirm) { _: DialogInterface?, _: Int ->
                val userSettings = MyProfileInteractorImpl.getInstance().settings
                val contactInfo = ContactInfo(userSettings)
                viewersAdapter.addMembers(
                    listOf<ContactInfo<*>>(contactInfo)
                )
                // Posted instead of called directly, so performNext runs again after the click
                // handling ends and re-checks against the enlarged viewer list.
                Handler(Looper.myLooper()!!).post { this.performNext() }
            }
            .setNegativeButton(StringRes.auto_added_viewer_cancel, null)
            .setCancelable(false)
            .show()
    }

    /**
     * Viewers come first, then role assignees except skipRole, each wrapped with Parcels.
     * Duplicates are kept: with 2 viewers and roles A and B assigned, skipRole "A" gives 3
     * entries, even if a viewer is also B's assignee. The result is an ArrayList because
     * putParcelableArrayListExtra needs one.
     */
    private fun collectInitialMembers(skipRole: String? = null): ArrayList<Parcelable> {
        val selected: MutableList<Parcelable> = ArrayList()
        // Checked viewers
        for (currentMember in viewersAdapter.members) {
            when (val target = currentMember.target) {
                is User2 -> {
                    selected.add(Parcels.wrap(UserObjectVO.from(target)))
                }
                is UserTeam -> {
                    selected.add(Parcels.wrap(UserTeamVO.from(target)))
                }
            }
        }
        // Checked role
        for ((role, value) in viewModel.selectedMembers) {
            if (skipRole == role) {
                continue
            }
            when (val target = value.target) {
                is User2 -> {
                    selected.add(Parcels.wrap(UserObjectVO.from(target)))
                }
                is UserTeam -> {
                    selected.add(Parcels.wrap(UserTeamVO.from(target)))
                }
            }
        }
        return ArrayList(selected)
    }

    /**
     * New contacts are appended through addMembers, and then the adapter's whole list is mirrored
     * into the view model.
     */
    private fun handleSelectViewers(selectedContacts: List<ContactInfo<*>>?) {
        Log.d(TAG,"handleSelectViewers: ")
        if (selectedContacts != null) {
            viewersAdapter.addMembers(selectedContacts)
            viewModel.selectedItems = viewersAdapter.members
        }
    }

    private fun showNoAssignedRolesAlert() {
        Log.d(TAG,"showNoAssignedRolesAlert: ")
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.no_assigned_roles_title)
            .setMessage(StringRes.no_assigned_roles_message)
            .setNegativeButton(StringRes.no_assigned_roles_dismiss, null)
            .show()
    }

    /**
     * Opened from a role row's click. Besides the role name, the intent carries role-specific
     * flags from the view model, the viewers split into users and teams, and the initial members
     * without this role's own assignee.
     */
    private fun selectUser(roleName: String) {
        Log.d(TAG,"selectUser: name=$roleName")
        val intent = SelectUserActivity.createIntent(
            requireContext(),
            25, 15
        )
        intent.putExtra("role_name", roleName)
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra(
            "is_show_invite_user_in_contacts_list",
            true
        )
        // These three extras are computed per role from the view model.
        intent.putExtra("arg_is_select_prepare_role", viewModel.isRoleEditable(roleName))
        intent.putExtra("arg_role_can_assign_to_team", viewModel.isRoleSet(roleName))
        intent.putExtra("contact_can_select_type", viewModel.getRoleMask(roleName))


        // Unlike performAddViewers, these lists are built from the viewers, not from the role
        // assignees.
        val invitedBoardContacts = ArrayList<UserObjectVO>()
        val invitedBoardTeams = ArrayList<UserTeamVO>()
        for (i in viewersAdapter.members) {
            when (val target = i.target) {
                is User2 -> {
                    invitedBoardContacts.add(UserObjectVO.from(target))
                }
                is UserTeam -> {
                    invitedBoardTeams.add(UserTeamVO.from(target))
                }
            }
        }
        if (invitedBoardContacts.isNotEmpty()) {
            intent.putExtra(
                "extra_invited_roles_viewers",
                Parcels.wrap(invitedBoardContacts)
            )
        }
        if (invitedBoardTeams.isNotEmpty()) {
            intent.putExtra(
                "extra_invited_roles_viewers_teams",
                Parcels.wrap(invitedBoardTeams)
            )
        }
        val initialMembers = collectInitialMembers(roleName)
        if (initialMembers.isNotEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", initialMembers)
        }
        selectUserLauncher.launch(intent)
    }

    /**
     * A null role name is ignored. For a role that requires an email, a user target with an empty
     * email only shows the info dialog and the assignment is not stored.
     */
    private fun handleSelectUser(roleName: String?, selectedUsers: ContactInfo<*>) {
        Log.d(TAG,"handleSelectUser: roleName=$roleName, selectedUsers=$selectedUsers")
        if (roleName != null) {
            if (viewModel.requiresEmail(roleName) && selectedUsers.target is User2 && TextUtils.isEmpty(selectedUsers.email)) {
                AndroidUtils.showInfoDialogAlt(requireContext())
                return
            }
            viewModel.selectedMembers[roleName] = selectedUsers

            // Linear search over the roles shown; only the first matching row is rebound, since
            // the differ cannot see assignment changes.
            for ((index, role) in rolesAdapter.differ.currentList.withIndex()) {
                if (TextUtils.equals(role, roleName)) {
                    rolesAdapter.notifyItemChanged(index)
                    break
                }
            }
        }
    }

    /**
     * Toggles the action view, not the item; it does nothing before the menu exists or without an
     * action view.
     */
    private fun updateNextMenu(enabled: Boolean) {
        Log.d(TAG,"updateNextMenu: enabled=$enabled")
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in the base class's rootView field as well as returned.
        rootView = inflater.inflate(LayoutRes.fragment_assign_roles, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items that other menus added, so Next is the only item.
        menu.clear()
        val nextLabelId: Int = StringRes.Next
        val next: MenuItem = menu.add(Menu.NONE, MENU_ITEM_ID_NEXT, 0, nextLabelId)
        nextMenuItem = next
        if (nextMenuItem != null) {
            val nextView = ActionTextView(requireContext())
            nextView.text = getString(nextLabelId)
            nextView.setOnClickListener { performNext() }
            // Taps on the action view call performNext directly; onOptionsItemSelected covers
            // dispatch through the item itself.
            next.actionView = nextView
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateNextMenu(true)
    }

    /**
     * Only items in Menu.NONE with the Next id are handled here; the super result is returned in
     * every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != Menu.NONE) {
            return super.onOptionsItemSelected(item)
        }
        when (item.itemId) {
            MENU_ITEM_ID_NEXT -> performNext()
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the viewers with the item_viewer layout and a viewer label; setEnabled(false) is
     * applied once at construction.
     */
    inner class ViewersAdapter(context: Context, members: List<ContactInfo<*>>) : MemberListAdapter(context, members) {
        init {
            setEnabled(false)
        }

        override fun getItemCount(): Int {
            // Null members count as an empty list.
            return members?.size ?: 0
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(context)
            val itemView: View = inflater.inflate(LayoutRes.item_viewer, parent, false)
            return ItemHolder(itemView, true, StringRes.viewer_label)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            val contact = members[position]
            // Holders of another type are left unbound. The divider rule is the same as for the
            // roles list: every row except the last.
            if (holder is MemberListAdapter.ItemHolder) {
                holder.bind(contact, position, position != itemCount-1)
            }
        }

    }

    companion object {
        private const val TAG = "AssignRolesFragment"

        /**
         * Shared by onCreateOptionsMenu and onOptionsItemSelected to recognize the Next item.
         */
        private const val MENU_ITEM_ID_NEXT = 1000

        fun createInstance(): Fragment {
            return AssignRolesFragment()
        }
    }
}
