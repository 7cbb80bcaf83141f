/*
 * Shows a selectable list of board members, teams and workflow roles for picking a new assignee,
 * and returns the pick to the caller as an activity result. onCreate reads flags and the binder
 * object from the launching intent, passes the flags to ReassignMemberViewModel and observes its
 * member list, which is filtered here and then handed to MemberAdapter. The adapter keeps the full
 * list plus a search-filtered copy. The toolbar search view refilters only on submit, and
 * expanding or collapsing it resets the query. Tapping a row calls selectUser, which either
 * finishes at once in create/edit mode or enables the Reassign menu item, whose tap calls
 * finishWithResult.
 */
package com.belrazo.mepsdk.chooser.selectmembers

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseActivity
import compat.CompatViewIds
import dialog.AlertDialogBuilder
import app.resources.ColorIds
import app.resources.FeatureFlags
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import theme.ThemeColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.google.android.material.snackbar.Snackbar
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.contacts.ReassignMemberViewModel
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.MXNoDataView
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import java.util.Locale
import org.parceler.Parcels

/**
 * The launching intent must carry a BinderObjectVO under "BinderObjectVO", because onCreate
 * force-unwraps the converted binder. Other extras are optional booleans or strings read through
 * the getters below, each with a default.
 */
class ReassignMemberActivity : BaseActivity() {
    private var binderObject: BinderEntity? = null
    /**
     * User id (or group id for team entries) of the present assignee, read once in onCreate; the
     * matching row is dropped from the list.
     */
    private var currentAssigneeUserId: String? = null
    /**
     * Ids from "arg_exist_user_ids" whose rows are also dropped from the list; null means nothing
     * extra is excluded.
     */
    private var existUserIds: List<String>? = null
    private lateinit var viewModel: ReassignMemberViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: MXNoDataView
    private lateinit var addRoleButton: MaterialButton
    private lateinit var adapter: MemberAdapter
    /**
     * Created only in onCreateOptionsMenu, and only outside create/edit mode, so
     * setReassignEnabled must not run in create/edit mode or before the menu exists.
     */
    private lateinit var reassignMenuItem: MenuItem
    private var searchMenuItem: MenuItem? = null
    /**
     * Current pick; onBindViewHolder compares it by equality to draw the tick and highlight, and
     * finishWithResult reads it.
     */
    private var selectedUser: User2? = null
    /**
     * Last submitted query, not the live text. setSearchExpanded clears it, and the add-role
     * button and footer pass it as the dialog's initial label.
     */
    private var searchText: String = ""
    /**
     * True while the search action view is expanded. It switches filterUsers between the full list
     * and query matching, and switches updateEmptyState between counting matches and counting
     * items.
     */
    private var isSearching: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_reassign_member)

        // The three view-model flags are set before observeViewModel and initialize run, so the
        // first emitted list and the first bound rows already see them.
        viewModel = ViewModelProvider(this).get(ReassignMemberViewModel::class.java)
        viewModel.isAllowSelection = isRoleSupported
        viewModel.isLoadEnabled = isRoleEnabled
        viewModel.isAssignable = isTeamSupported
        existUserIds = readExistUserIds()
        currentAssigneeUserId = intent.extras?.getString("current_assignee_user_id")

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        toolbar.title = getString(StringRes.select_assignee).capitalizeWords()
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // If the unwrapped value is not a BinderObjectVO, binderObject stays null and the !! on
        // initialize below throws.
        val unwrapped = Parcels.unwrap<Any?>(intent.extras?.getParcelable<Parcelable>("BinderObjectVO"))
        if (unwrapped is BinderObjectVO) {
            binderObject = unwrapped.toBinderObject()
        }

        emptyView = findViewById(ViewIds.no_data_view)
        addRoleButton = findViewById(ViewIds.btn_add_role)
        // The add-role button prefills the dialog with the last submitted query, so a search term
        // that found nothing can become a role label.
        addRoleButton.setOnClickListener {
            showRoleLabelDialog(searchText)
        }

        recyclerView = findViewById(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = MemberAdapter()
        recyclerView.adapter = adapter

        // observeViewModel touches adapter and recyclerView, so it must run after they are set up
        // above.
        observeViewModel()
        viewModel.initialize(binderObject!!)

        // Presence is requested only when scrolling comes to rest, not on every scroll step, so a
        // fling leads to one request for the rows it settles on.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryPresenceForVisibleItems()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.search_menu, menu)

        // In create/edit mode there is no Reassign item, because selecting a row finishes straight
        // away. Otherwise the item starts disabled and selectUser enables it.
        if (!isCreateEdit) {
            // The item id 12 must match the check in onOptionsItemSelected, which calls
            // finishWithResult.
            reassignMenuItem = menu.add(2023, 12, Menu.NONE, StringRes.Reassign)
            reassignMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setReassignEnabled(false)
        }

        // Setup search view
        searchMenuItem = menu.findItem(ViewIds.action_search)
        // The search view is forced open and its close button is hidden and cleared, so the field
        // stays expanded. The plate background is removed only when that view is found.
        val searchView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val closeBtn = searchView.findViewById<ImageView>(ViewIds.search_close_btn)
        closeBtn.visibility = View.GONE
        closeBtn.setImageDrawable(null)
        val searchPlate = searchView.findViewById<View?>(CompatViewIds.searchPlate)
        searchPlate?.background = null
        searchView.queryHint = getString(StringRes.search_hint)
        // Filtering runs only on submit. onQueryTextChange consumes edits without filtering, so
        // typing alone leaves the list as it was.
        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchText = query
                    filterMembers()
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return true
                }
            })
        searchMenuItem!!.isChecked = true
        // Expand and collapse both go through setSearchExpanded, which clears searchText and
        // refilters, so each switch starts from an empty query.
        searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                setSearchExpanded(false)
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                setSearchExpanded(true)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.unregisterCallbacks()
    }

    /**
     * Only the Reassign item with id 12 is handled here; other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 12) {
            finishWithResult()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * These getters read the launching intent on every access. Each falls back to false when
     * extras are absent, except isTeamSupported, which defaults to true both when the key is
     * missing and when extras are null.
     */
    private val isCreateEdit: Boolean
        get() = intent.extras?.getBoolean("is_create_edit") ?: false

    private val isFromSignature: Boolean
        get() = intent.extras?.getBoolean("arg_is_from_signature") ?: false

    protected val currentAssigneeUserIdOrNull: String?
        get() = currentAssigneeUserId

    /**
     * Always false, so the add-role button stays hidden and getItemCount never adds a footer slot.
     */
    private val canAddRole: Boolean
        get() = false

    private val isInternalOnly: Boolean
        get() = intent.extras?.getBoolean("arg_is_internal_only") ?: false

    private val isRoleEnabled: Boolean
        get() = intent.extras?.getBoolean("is_role_enable") ?: false

    private val isRoleSupported: Boolean
        get() = intent.extras?.getBoolean("is_role_support") ?: false

    private val isTeamSupported: Boolean
        get() = intent.extras?.getBoolean("is_team_support", true) ?: true

    protected val searchMenuItemOrNull: MenuItem?
        get() = searchMenuItem

    /**
     * Returns null, not an empty list, when the extra or the extras bundle is absent.
     */
    private fun readExistUserIds(): List<String>? =
        intent.extras?.getStringArrayList("arg_exist_user_ids")

    private fun observeViewModel() {
        // Each emitted list is filtered before it reaches the adapter. Team entries
        // (board-member-type BoardUsers) are keyed by groupId and everyone else by userId. A row
        // is dropped if its key equals the current assignee or is in existUserIds, or if the item
        // is disabled or is a removed BoardUser. Example: with existUserIds [u1] and assignee u2,
        // rows u1 and u2 vanish and u3 stays.
        viewModel.membersLiveData.observe(this) { members ->
            adapter.setUsers(members
                .filter { item ->
                    val userId = if (item is BoardUser && item.isBoardMemberType) item.groupId else item.userId
                    userId != this@ReassignMemberActivity.currentAssigneeUserIdOrNull &&
                            item.isDisabled.not() &&
                            (item is BoardUser && item.isRemoved).not() &&
                            this@ReassignMemberActivity.existUserIds?.contains(userId) != true
                })
        }
        // Only redraws rows; the list itself is replaced through membersLiveData.
        viewModel.successLiveData.observe(this) {
            adapter.notifyDataSetChanged()
        }
        // The emitted Boolean decides the outcome: true shows the role-added snackbar and false
        // shows a generic alert. Both collapse the search view, which through setSearchExpanded
        // clears the query and refilters.
        viewModel.errorLiveData.observe(this) { success ->
            if (success) {
                SnackbarUtils.showSnackbarFromResId(recyclerView, StringRes.role_added, Snackbar.LENGTH_SHORT)
                searchMenuItem?.collapseActionView()
            } else {
                searchMenuItem?.collapseActionView()
                AndroidUtils.showCallbackAlert(this, null)
            }
        }
    }

    /**
     * Besides toggling the enabled state, the title is rebuilt as a span over its full length in
     * the theme's enabled or disabled text color, so the item's look follows its state.
     */
    private fun setReassignEnabled(enabled: Boolean) {
        reassignMenuItem.isEnabled = enabled
        val spannableString = SpannableString(getString(StringRes.Reassign))
        val reassignColor = if (enabled) {
            ThemeColors.getColor(this, ColorIds.enabledTextColor, 0)
        } else {
            ThemeColors.getColor(this, ColorIds.disabledTextColor, 0)
        }
        spannableString.setSpan(
            ForegroundColorSpan(reassignColor),
            0,
            spannableString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        reassignMenuItem.setTitle(spannableString)
    }

    /**
     * Delegates to the adapter, which reads isSearching and searchText from this activity.
     */
    private fun filterMembers() {
        adapter.filterUsers()
    }

    /**
     * Any non-empty trimmed label entered in the dialog is passed to viewModel.assignRole.
     */
    private fun showRoleLabelDialog(initialText: String?) {
        showEditTextDialog(initialText) { label -> viewModel.assignRole(label) }
    }

    /**
     * The positive button stays disabled while the field is empty. Its first state is set after
     * show(), because the dialog's buttons exist only from then on, and ReassignTextWatcher
     * updates it on each edit.
     */
    private fun showEditTextDialog(initialText: String?, onResult: (String) -> Unit) {
        val dialogView = layoutInflater.inflate(LayoutRes.dialog_role_label, null)
        val etLabel = dialogView.findViewById<EditText>(ViewIds.et_label)
        // A null initialText leaves the field empty; otherwise the text is preselected so that
        // typing replaces it.
        initialText?.let {
            etLabel.setText(it)
            etLabel.selectAll()
        }
        dialogView.findViewById<TextInputLayout>(ViewIds.til_label).hint = getString(StringRes.label_hint)
        val dialog =
            AlertDialogBuilder(this)
                .setTitle(StringRes.add_role_title)
                .setMessage(StringRes.add_role_message)
                .setView(dialogView)
                .setPositiveButton(StringRes.add) { _, _ ->
                    val label = etLabel.text.toString().trim()
                    // The button state tests the untrimmed text, while this test uses the trimmed
                    // label. Input of only spaces therefore enables Add but calls nothing: "  "
                    // trims to "" and onResult is skipped.
                    if (TextUtils.isEmpty(label).not()) {
                        onResult(label)
                    }
                    // The keyboard is hidden on both buttons, whether or not a label was accepted.
                    UiUtils.hideSoftInputView(this@ReassignMemberActivity, etLabel)
                }
                .setNegativeButton(StringRes.cancel) { _, _ ->
                    UiUtils.hideSoftInputView(this@ReassignMemberActivity, etLabel)
                }
                .show()
        etLabel.addTextChangedListener(ReassignTextWatcher(dialog))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .apply { isEnabled = etLabel.text.isNullOrEmpty().not() }
    }

    /**
     * Called from the search item's expand and collapse listeners. Clearing searchText first means
     * expanding shows the blank-query state and collapsing restores the full list.
     */
    protected fun setSearchExpanded(expanded: Boolean) {
        isSearching = expanded
        searchText = ""
        filterMembers()
    }

    /**
     * While searching, only matches are counted; otherwise adapter.itemCount is used, which would
     * include a footer slot if canAddRole were true. An empty result shows the no-data view, with
     * a no-results message only while searching, and hides the list.
     */
    private fun updateEmptyState() {
        val itemCount = if (isSearching) adapter.getUsers().size else adapter.itemCount
        if (itemCount == 0) {
            emptyView.visibility = View.VISIBLE
            if (isSearching) {
                emptyView.setInfo(getString(StringRes.no_results))
            } else {
                emptyView.setInfo("")
            }
            // Shown only when both canAddRole and isRoleEnabled hold; because canAddRole is false,
            // the button stays hidden.
            addRoleButton.visibility = if (canAddRole.not() || isRoleEnabled.not()) View.GONE else View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            addRoleButton.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the visible window from the LinearLayoutManager; with any other manager both positions
     * stay NO_POSITION.
     */
    private fun queryPresenceForVisibleItems() {
        val layoutManager = recyclerView.layoutManager
        var firstPos = RecyclerView.NO_POSITION
        var lastPos = RecyclerView.NO_POSITION
        if (layoutManager is LinearLayoutManager) {
            firstPos = layoutManager.findFirstVisibleItemPosition()
            lastPos = layoutManager.findLastVisibleItemPosition()
        }
        // Returns unless the first visible row is past position 200, so near the top of the list,
        // or with NO_POSITION (-1), no presence request is made here.
        if (firstPos <= 200) return
        val listPos: Int = if (firstPos >= 0) firstPos else 0
        // When lastPos + 1 fits within the list, only the BoardUsers in the visible window are
        // sent. Example: first 205, last 214 and 300 users give subList(205, 215), ten rows, with
        // roles filtered out. If the end index is out of range, the view model's general
        // queryPresence runs instead.
        if (lastPos + 1 > 0 && lastPos + 1 <= adapter.visibleUsers.size) {
            Log.d("ReassignMemberActivity", "queryPresence firstPos = {} lastPos = {}", listPos, lastPos + 1)
            val userList = adapter.visibleUsers.subList(listPos, lastPos + 1)
                .filterIsInstance<BoardUser>()
            viewModel.sendMembers(userList)
        } else {
            viewModel.queryPresence()
        }
    }

    /**
     * Does nothing when no user is selected. The result intent carries the contact, a copied
     * "signer_id" if the caller passed one, and whether the pick is a BoardUser and whether it
     * comes from a team.
     */
    private fun finishWithResult() {
        selectedUser?.let { contact ->
            val boardUser = contact as? BoardUser
            val intent = Intent()
            intent.putExtra("contact", ContactInfo.fromUser(contact))
            // Uses extras!!, so the launching intent must have extras.
            if (this.intent.extras!!.containsKey("signer_id")) {
                intent.putExtra("signer_id", this.intent.extras!!.getString("signer_id"))
            }
            intent.putExtra("is_board_member", boardUser != null)
            intent.putExtra("is_team_board_member", boardUser?.isFromTeam)
            // From a signature, an individual BoardUser is first checked asynchronously. The
            // result is set and the screen closed in onSuccess, while onError shows an alert and
            // leaves the screen open. Teams, roles and picks outside the signature flow finish at
            // once.
            if (isFromSignature && boardUser != null && boardUser.isBoardMemberType.not()) {
                BinderActionUtil.checkUserCanBeAssigned(this, boardUser, object : Callback<Boolean> {
                    override fun onError(errorCode: Int, error: String?) {
                        AndroidUtils.showCallbackAlert(this@ReassignMemberActivity, null)
                    }

                    override fun onSuccess(b: Boolean?) {
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                })
            } else {
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Stores the pick and redraws so the tick moves. For internal-only requests, a guest, or a
     * team whose userGroup.isAcdGroupType is true, is refused with an info dialog and Reassign is
     * disabled, yet the selection stays stored. In create/edit mode any other pick finishes
     * immediately; otherwise a team-member pick shows a status dialog and Reassign is enabled.
     */
    private fun selectUser(user: User2?) {
        selectedUser = user
        adapter.notifyDataSetChanged()
        val boardUser = user as? BoardUser
        if (isInternalOnly && ((boardUser != null && boardUser.isGuest) || (boardUser != null && boardUser.isBoardMemberType && boardUser.userGroup.isAcdGroupType))) {
            // Guarded because reassignMenuItem exists only outside create/edit mode.
            if (!isCreateEdit) setReassignEnabled(false)
            AndroidUtils.showInfoDialog(this)
        } else if (isCreateEdit) {
            finishWithResult()
        } else {
            if (boardUser != null && boardUser.isFromTeam) {
                AndroidUtils.showStatusDialog(this, boardUser.isGuest)
            }
            setReassignEnabled(true)
        }
    }

    /**
     * Shown when a role row or the footer is tapped while viewModel.isLoadEnabled is false.
     */
    private fun showCannotReassignDialog() {
        AlertDialogBuilder(this).setMessage(StringRes.cannot_assign_role).setNegativeButton(StringRes.ok, null).show()
    }

    /**
     * Keeps two lists: displayedUsers is the full list from the view model, and allUsers is the
     * filtered subset that rows are bound from. getUsers and visibleUsers both expose allUsers.
     */
    inner class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_TYPE_MEMBER = 10
        private val VIEW_TYPE_FOOTER = 20
        private val allUsers = mutableListOf<User2>()
        /**
         * Replaced as a whole by setUsers and never mutated in place.
         */
        private var displayedUsers: List<User2> = ArrayList()

        fun getUsers(): List<User2> {
            return allUsers
        }

        val visibleUsers: List<User2>
            get() = allUsers

        /**
         * Counts allUsers plus one slot when canAddRole is true.
         */
        override fun getItemCount(): Int {
            return allUsers.size + (if (canAddRole) 1 else 0)
        }

        /**
         * The footer type is returned only for position allUsers.size, which getItemCount covers
         * only when canAddRole is true; otherwise every position is a member row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (viewModel.isAllowSelection && isCreateEdit &&
                position == allUsers.size
            ) {
                VIEW_TYPE_FOOTER
            } else {
                VIEW_TYPE_MEMBER
            }
        }

        /**
         * Searching with a blank query hides the list, the empty view and the button but leaves
         * allUsers as it was. The notifyDataSetChanged at the end runs in every branch.
         */
        fun filterUsers() {
            if (isSearching) {
                if (TextUtils.isEmpty(searchText)) {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                    addRoleButton.visibility = View.GONE
                } else {
                    // Matching is a case-insensitive substring test. Board users match on display
                    // name, display email, email or phone, so "ann" matches "Joanne". Roles match
                    // on roleLabel. Any other User2 type is left out while searching.
                    allUsers.clear()
                    // Each pass rebuilds allUsers from displayedUsers, so a new query is never
                    // limited to an earlier query's result.
                    for (user in displayedUsers) {
                        if (user is BoardUser) {
                            // Both sides are lowercased with the default locale before contains,
                            // and empty email and phone fields are skipped.
                            if (ActorNames.getDisplayName(user).lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault())) ||
                                (TextUtils.isEmpty(user.displayEmail).not() &&
                                        user.displayEmail.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) ||
                                (TextUtils.isEmpty(user.email).not() &&
                                        user.email.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) ||
                                (TextUtils.isEmpty(user.phoneNumber).not() &&
                                        user.phoneNumber.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault())))
                            ) {
                                allUsers.add(user)
                            }
                        } else if (user is WorkflowRole) {
                            if (user.roleLabel.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) {
                                allUsers.add(user)
                            }
                        }
                    }
                    updateEmptyState()
                }
            } else {
                // Outside search the full list is copied back, so ending a search restores every
                // row.
                allUsers.clear()
                allUsers.addAll(displayedUsers)
                updateEmptyState()
            }
            notifyDataSetChanged()
        }

        /**
         * Receives new data from membersLiveData and applies the current search state at once.
         */
        fun setUsers(dataList: List<User2>) {
            displayedUsers = dataList
            filterUsers()
        }

        /**
         * Footer rows use item_add_role and all others use item_reassign_member.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_FOOTER) {
                val footerView =
                    LayoutInflater.from(this@ReassignMemberActivity).inflate(LayoutRes.item_add_role, parent, false)
                FooterViewHolder(footerView)
            } else {
                val view =
                    LayoutInflater.from(this@ReassignMemberActivity).inflate(LayoutRes.item_reassign_member, parent, false)
                MemberViewHolder(view)
            }
        }

        /**
         * Member rows take their item from allUsers at the same position. The subtitle is made
         * visible on every bind because views are recycled.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MemberViewHolder) {
                val contact = allUsers[position]
                holder.subtitleView.visibility = View.VISIBLE
                val boardUser = contact as? BoardUser
                if (boardUser != null) {
                    // Team entries show the team name and a member count, and isAcdGroupType picks
                    // the limited_members plural. userGroupCount is passed both to choose the
                    // plural form and as its format argument.
                    if (boardUser.isBoardMemberType) {
                        holder.titleView.text = boardUser.teamName
                        val quantStrRes = if (boardUser.userGroup.isAcdGroupType)
                            PluralRes.limited_members
                        else
                            PluralRes.members
                        val quantStr = resources.getQuantityString(quantStrRes, boardUser.userGroupCount, boardUser.userGroupCount)
                        holder.subtitleView.text = quantStr
                        holder.externalIndicator.visibility = if (MepUiUtil.isRestrictedItem(boardUser.userGroup)) View.VISIBLE else View.GONE
                        CoverViews.showEntityCover(holder.avatarView, boardUser.userGroup)
                    } else {
                        val name = ActorNames.getDisplayNameForActor(boardUser, this@ReassignMemberActivity.binderObject)
                        holder.titleView.text = name
                        holder.subtitleView.text = MepUiUtil.getFullDisplayName(contact)
                        // The presence indicator is passed to the avatar only when presence is
                        // supported, not hidden, and the user is not the current user.
                        val isGRId = FeatureFlags.isPresenceSupported()
                        val showGRIdIcon = FeatureFlags.isPresenceHidden()
                        CoverViews.showMemberAvatarOrSelf(holder.avatarView, contact, isGRId && showGRIdIcon.not() && boardUser.isMyself.not())
                        holder.externalIndicator.visibility = if (MepUiUtil.isExternalRestricted(contact)) View.VISIBLE else View.GONE
                    }
                    // Alpha is reset on each bind because a recycled view may come from a dimmed
                    // role row.
                    holder.itemView.alpha = 1f
                } else if (contact is WorkflowRole) {
                    holder.titleView.text = contact.roleLabel
                    holder.subtitleView.text = getString(StringRes.role)
                    holder.externalIndicator.visibility = View.GONE
                    CoverViews.showMemberCover(holder.avatarView, contact)
                    // Roles are dimmed to 0.5 while isLoadEnabled is false, matching the click
                    // handler below, which refuses them.
                    holder.itemView.alpha = if (viewModel.isLoadEnabled) 1f else 0.5f
                }
                // Selection uses equality with selectedUser, so after a new list arrives a pick
                // stays marked only if an equal item is still present.
                val isSelected = this@ReassignMemberActivity.selectedUser == contact
                holder.tickView.visibility = if (isSelected) View.VISIBLE else View.GONE
                if (isSelected) {
                    holder.itemView.setBackgroundColor(
                        ThemeColors.getColorFromView(
                            holder.itemView,
                            ColorIds.selectedBackgroundColor
                        )
                    )
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                }
                // The tag holds the bound item and the click handler reads it back, so the
                // listener selects whatever the view currently shows.
                holder.itemView.tag = contact
                // Non-BoardUser rows cannot be picked while isLoadEnabled is false; board users
                // can always be picked.
                holder.itemView.setOnClickListener { v: View ->
                    if (!viewModel.isLoadEnabled && contact !is BoardUser) {
                        this@ReassignMemberActivity.showCannotReassignDialog()
                    } else {
                        this@ReassignMemberActivity.selectUser(v.tag as User2)
                    }
                }
            } else if (holder is FooterViewHolder) {
                // The footer follows the same isLoadEnabled rule: it opens the role dialog with
                // the last query, or refuses with the cannot-assign dialog.
                holder.itemView.setOnClickListener {
                    if (viewModel.isLoadEnabled) {
                        showRoleLabelDialog(this@ReassignMemberActivity.searchText)
                    } else {
                        showCannotReassignDialog()
                    }
                }
                holder.itemView.alpha = if (viewModel.isLoadEnabled) 1f else 0.5f
            }
        }
    }

    /**
     * Looks up its views once per inflated row, so binding does not repeat findViewById.
     */
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val subtitleView: TextView
        val externalIndicator: ImageView
        val tickView: ImageView
        val avatarView: MXCoverView

        init {
            externalIndicator = itemView.findViewById(ViewIds.external_indicator)
            titleView = itemView.findViewById(ViewIds.tv_title)
            subtitleView = itemView.findViewById(ViewIds.tv_subtitle)
            avatarView = itemView.findViewById(ViewIds.user_avatar)
            tickView = itemView.findViewById(ViewIds.iv_tick)
        }
    }

    /**
     * Holds no fields; onBindViewHolder sets only its click handler and alpha.
     */
    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Keeps the dialog's Add button enabled only while the field has text. It is a nested, not
     * inner, class, so it holds the dialog but no reference to the activity.
     */
    private class ReassignTextWatcher(private val dialog: AlertDialog) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Checks the raw, untrimmed text after every edit; the other two callbacks are required by
         * TextWatcher and do nothing.
         */
        override fun afterTextChanged(s: Editable) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .apply { isEnabled = TextUtils.isEmpty(s).not() }
        }
    }
}
