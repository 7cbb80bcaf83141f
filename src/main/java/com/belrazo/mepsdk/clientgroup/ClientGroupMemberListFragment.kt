/*
 * Shows a client group's members, or its managers when the "key_is_manager" argument is true, in a
 * RecyclerView fed from an activity-scoped ClientGroupProfileViewModel. onCreate obtains the view
 * model, and onViewCreated then runs setupToolbar, setupViews (which builds the adapter and then
 * calls setupMenu and observeMembers) and a first reloadMembers. Each observer reacts to a
 * COMPLETED load state by recomputing the toolbar count and copying the view model's list into
 * MemberAdapter's own list. Long-pressing a row opens a popup whose chat, call and remove actions
 * go back through the view model. The open hooks isManager, isRemovable, canOpenClientProfile and
 * shouldObserveRemovals let subclasses change this behaviour.
 */
package com.belrazo.mepsdk.clientgroup

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.ApplicationDelegate
import app.ui.BaseFragment2
import app.feed.CoreManager
import app.meet.ui.MeetFloatingManager
import app.chatmodel.AsyncResult
import app.resources.FeatureFlags
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import kotlinx.coroutines.launch

/**
 * Lists the members, or the managers, of a client group.
 */
open class ClientGroupMemberListFragment : BaseFragment2() {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ConcatAdapter
    lateinit var memberAdapter: MemberAdapter
    protected lateinit var mEmptyView: View
    lateinit var toolbar: MaterialToolbar
    /**
     * Assigned in onCreateMenu only when setupMenu installs the edit menu, so it stays
     * uninitialized for manager lists or when members cannot be added.
     */
    lateinit var menuItem: MenuItem
    lateinit var viewModel: ClientGroupProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the host activity, so the instance outlives this fragment's view and is shared
        // with anything else that asks the same activity for this class.
        viewModel = ViewModelProvider(requireActivity())[ClientGroupProfileViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_client_group_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupToolbar must run first because the observers that setupViews registers write
        // toolbar.title, and setupViews creates memberAdapter, which the reloadMembers call below
        // needs; reordering these would hit an uninitialized lateinit.
        setupToolbar(view)
        setupViews(view)
        memberAdapter.reloadMembers()

        // The same hook also decides, in bindMember, whether a long press opens the member popup.
        if (shouldObserveRemovals()) {
            viewModel.addMemberState.observe(viewLifecycleOwner) { asyncResult ->
                when (asyncResult.state) {
                    AsyncResult.RequestState.REQUESTING -> super@ClientGroupMemberListFragment.showProgress()
                    AsyncResult.RequestState.COMPLETED -> {
                        super@ClientGroupMemberListFragment.hideProgress()
                        if (isManager()) {
                            // The counts are read again here because the view model's lists may
                            // have changed since the toolbar was first set up.
                            toolbar.title = getString(StringRes.managers_count_title, viewModel.managers.size)
                        } else {
                            toolbar.title = getString(StringRes.members_count_title, viewModel.members.size)
                        }
                        memberAdapter.reloadMembers()
                    }
                    AsyncResult.RequestState.FAILED -> {
                        super@ClientGroupMemberListFragment.hideProgress()
                        AndroidUtils.showCallbackAlert(requireContext(), null)
                    }
                    else -> Log.d("LOG_TAG", "removeMembersStatusObserve: handle ${asyncResult.state}")
                }
            }
        }
    }

    open fun isManager(): Boolean {
        // A missing arguments bundle yields null, which the == true check turns into false.
        return arguments?.getBoolean("key_is_manager", false) == true
    }

    open fun isRemovable(): Boolean {
        // The base class never shows the per-row remove button, and subclasses override this to
        // enable it.
        return false
    }

    open fun canOpenClientProfile(): Boolean {
        return arguments?.getBoolean("key_can_open_client_profile", false) == true
    }

    open fun shouldObserveRemovals(): Boolean {
        return true
    }

    open fun setupToolbar(view: View) {
        toolbar = view.findViewById(ViewIds.toolbar)
        (requireActivity() as? AppCompatActivity)?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (isManager()) {
            toolbar.title = getString(StringRes.managers_count_title, viewModel.managers.size)
        } else {
            toolbar.title = getString(StringRes.members_count_title, viewModel.members.size)
        }
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
    }

    open fun setupViews(view: View) {
        mEmptyView = view.findViewById(ViewIds.layout_empty)
        view.findViewById<TextView>(ViewIds.tv_empty_message).text = getString(StringRes.no_members)
        recyclerView = view.findViewById(ViewIds.recycler_client_group_members)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        memberAdapter = MemberAdapter()
        adapter = ConcatAdapter(memberAdapter)
        recyclerView.adapter = adapter

        setupMenu()
        observeMembers()
    }

    open fun setupMenu() {
        // The edit action exists only for the member list, never for managers, and only when the
        // view model allows adding members.
        if (isManager() || !viewModel.canAddMembers()) {
            return
        }

        // Tied to the view lifecycle with state RESUMED, so the menu appears only while the view
        // is resumed and is dropped when the view is destroyed.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(MenuRes.menu_edit, menu)
                    menuItem = menu.findItem(ViewIds.menu_item_edit)
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    if (menuItem.itemId == ViewIds.menu_item_edit) {
                        // An existing fragment tagged "EditClientFragment" is reused, otherwise a
                        // new AddMembersFragment is created. It receives this fragment's arguments
                        // and is added over fragment_container with a back-stack entry, so Back
                        // returns to this list.
                        val fragment = parentFragmentManager.findFragmentByTag("EditClientFragment")
                            ?: AddMembersFragment.newInstance()
                        fragment.arguments = arguments
                        val trans = parentFragmentManager.beginTransaction()
                        trans.add(ViewIds.fragment_container, fragment, "EditClientFragment").addToBackStack(null).commit()
                    }
                    return true
                }
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )

        // LiveData replays its latest value to a new observer. Resetting to IDLE first means a
        // COMPLETED left from an earlier edit only reaches the logging branch instead of reloading
        // again and repeating the "members updated" snackbar.
        viewModel.membersLoadState.setValue(AsyncResult<Boolean>(AsyncResult.RequestState.IDLE))
        viewModel.membersLoadState.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                AsyncResult.RequestState.REQUESTING -> super@ClientGroupMemberListFragment.showProgress()
                AsyncResult.RequestState.COMPLETED -> {
                    // The members title is used unconditionally because this observer is only
                    // registered for the non-manager list.
                    toolbar.title = getString(StringRes.members_count_title, viewModel.members.size)
                    memberAdapter.reloadMembers()
                    view?.let {
                        SnackbarUtils.makeFloatingSnackbar(it, getString(StringRes.members_updated), 0).show()
                    }
                    super@ClientGroupMemberListFragment.hideProgress()
                }
                AsyncResult.RequestState.FAILED -> super@ClientGroupMemberListFragment.hideProgress()
                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle " + result.state)
                }
            }
        }
    }

    open fun observeMembers() {
        viewModel.loadState.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                AsyncResult.RequestState.COMPLETED -> {
                    toolbar.title = if (isManager()) getString(StringRes.managers_count_title, viewModel.managers.size) else getString(StringRes.members_count_title, viewModel.members.size)
                    // The list shown is chosen by isManager(). For example, if managers is empty,
                    // the RecyclerView is hidden and the empty view shown, and the adapter is not
                    // reloaded in that case.
                    if ((if (isManager()) viewModel.managers else viewModel.members).isEmpty()) {
                        recyclerView.visibility = View.GONE
                        mEmptyView.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        mEmptyView.visibility = View.GONE
                        memberAdapter.reloadMembers()
                    }
                    super@ClientGroupMemberListFragment.hideProgress()
                }
                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle " + result.state)
                }
            }
        }
    }

    /**
     * This is an open hook; the base version only drops the row from the adapter and does not
     * touch the view model.
     */
    open fun removeMember(member: User2, position: Int) {
        memberAdapter.removeMemberAt(member, position)
    }

    // Menu item ids: 0 starts a chat, 1 starts a call, 2 removes the member.
    private fun showMemberMenu(view: View, member: User2, isCallable: Boolean) {
        // The popup is anchored to the long-pressed row. Chat requires both canShowCallButton and
        // isCallable, call requires canShowCallButton and canCallUser, and remove requires
        // canAddMembers on a member whose isBot is true.
        val popupMenu = PopupMenu(view.context, view)
        popupMenu.setGravity(Gravity.END)
        if (viewModel.canShowCallButton(member)) {
            if (isCallable) {
                popupMenu.menu.add(0, 0, 0, StringRes.chat)
            }
            if (viewModel.canCallUser(member)) {
                popupMenu.menu.add(0, 1, 0, StringRes.call)
            }
        }
        if (viewModel.canAddMembers()) {
            if (member.isBot) {
                popupMenu.menu.add(0, 2, 0, StringRes.remove)
            }
        }
        popupMenu.setOnMenuItemClickListener { item -> onMemberMenuItemSelected(member, item) }
        popupMenu.show()
    }

    /**
     * This always returns true, so every popup click counts as handled, including unknown ids.
     */
    private fun onMemberMenuItemSelected(member: User2, item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> viewModel.startChat(member)
            1 -> {
                // While a meeting is running, the existing meeting is brought to full screen
                // instead of starting a new call.
                if (LiveMeetManager.isMeetInProgress()) {
                    MeetFloatingManager.getInstance().switchToFullScreen()
                } else {
                    // A true result means the view model took over the call click, so no call is
                    // started here.
                    if (viewModel?.notifyCallButtonClicked(member) == true) return true
                    CoreManager.getInstance().binderManager.refreshUserBoard()
                    // The topic argument joins the two first names with "+", for example "Ann+Bob"
                    // for user Ann calling member Bob, and is formatted into call_topic.
                    val topic = ApplicationDelegate.getStringWithArgs(
                        StringRes.call_topic, MyProfileInteractorImpl.getInstance().settings.firstName + "+" + member.firstName)
                    viewModel.startCall(member, topic)
                }
            }
            2 -> {
                // Removal applies only to the member list. The member is dropped from the view
                // model's collection locally before the view model is asked to remove it.
                if (!isManager()) {
                    (viewModel.members as MutableCollection<User2>).remove(member)
                    viewModel.removeMember(member)
                }
            }
        }
        return true
    }

    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {

        /**
         * This is the adapter's own copy of the list, replaced wholesale from the view model by
         * reloadMembers.
         */
        val members: MutableList<User2> = mutableListOf()

        /**
         * The member is removed by equality, and the index is used only for notification. All
         * remaining rows are then rebound because each row's remove listener captured its position
         * at bind time and would otherwise keep a stale index.
         */
        fun removeMemberAt(member: User2, index: Int) {
            members.remove(member)
            notifyItemRemoved(index)
            notifyItemRangeChanged(0, itemCount)
        }

        fun addMembers(addedMembers: List<User2>) {
            // The new members are prepended. For example, with 3 existing rows, adding 2 puts them
            // at positions 0 and 1 and shifts the old rows to 2 to 4.
            members.addAll(0, addedMembers)
            notifyItemRangeInserted(0, addedMembers.size)
        }

        fun reloadMembers() {
            // The list is fully replaced from managers or members according to isManager(),
            // followed by a whole-list refresh.
            members.clear()
            if (isManager()) {
                members.addAll(viewModel.managers)
            } else {
                members.addAll(viewModel.members)
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = members.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_client_group_member, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            // The hook value and the bind position are passed along so the row's long-press and
            // remove listeners can use them.
            members[position].let { holder.bindMember(it, shouldObserveRemovals(), position) }
        }
    }

    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: ConstraintLayout = itemView.findViewById(ViewIds.rootview)
        private val externalIndicator: ImageView = itemView.findViewById(ViewIds.external_indicator)
        private val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
        private val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)
        private val avatarView: MXCoverView = itemView.findViewById(ViewIds.user_avatar)
        private val removeButton: AppCompatImageView = itemView.findViewById(ViewIds.iv_remove)

        /**
         * Alpha and the indicator, subtitle and remove-button visibilities are set in both
         * branches because holders are recycled and would otherwise keep a previous member's
         * state.
         */
        fun bindMember(member: User2, observeRemovals: Boolean, position: Int) {
            titleView.text = ActorNames.getNameOrEmpty(member)
            externalIndicator.visibility = if (MepUiUtil.isExternalRestricted(member)) View.VISIBLE else View.GONE
            val isShowAvatar = FeatureFlags.isAvatarEnabled()
            val isHiddenOthersAvatar = FeatureFlags.isOthersAvatarHidden()
            // The avatar is shown only when avatars are enabled, others' avatars are not hidden,
            // and the member is not a guest. For a guest, false is passed even with both flags
            // favourable.
            CoverViews.showMemberAvatarOrSelf(avatarView, member, isShowAvatar && !isHiddenOthersAvatar && !member.isGuest)
            subtitleView.visibility = View.VISIBLE
            if (member.isMyself2) {
                subtitleView.text = ApplicationDelegate.getStringById(StringRes.you)
            } else {
                subtitleView.text = MepUiUtil.getFullDisplayName(member)
            }
            // For a deactivated member, this subtitle replaces the "you" or display-name text set
            // above, and the row is dimmed to half opacity.
            if (member.isDisabled) {
                subtitleView.text = ApplicationDelegate.getStringById(StringRes.deactivated)
                rootView.alpha = 0.5f
            } else {
                rootView.alpha = 1f
            }
            if (isRemovable()) {
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener { removeMember(member, position) }
            } else {
                removeButton.visibility = View.GONE
            }
            if (canOpenClientProfile()) {
                itemView.setOnClickListener {
                    // The sync manager's record for the same userId is preferred, and the bound
                    // member is the fallback when none is found.
                    val contact = CoreManager.getInstance().syncManager.getMember(member.userId) ?: member
                    startActivity(ProfileDetailsActivity.createIntent(activity, contact))
                }
            }
            // The long press is always consumed, even when observeRemovals is false and no menu
            // opens.
            itemView.setOnLongClickListener {
                if (observeRemovals) {
                    // isCallable runs in the fragment's lifecycle scope, so the coroutine is
                    // cancelled, and no popup appears, if the fragment is destroyed first.
                    this@ClientGroupMemberListFragment.lifecycleScope.launch {
                        val callable = viewModel.isCallable(member)
                        showMemberMenu(it, member, callable)
                    }
                }
                true
            }
        }
    }

    companion object Factory {

        fun createFragment(): ClientGroupMemberListFragment {
            // With an empty bundle, isManager and canOpenClientProfile both evaluate to false, so
            // the result is a plain member list.
            val arguments = Bundle()
            val fragment = ClientGroupMemberListFragment()
            fragment.arguments = arguments
            return fragment
        }

        fun createManagerFragment(args: Bundle?): ClientGroupMemberListFragment {
            val arguments = Bundle().apply { putAll(args) }
            val fragment = ClientGroupMemberListFragment()
            // The flag is written after the caller's arguments are copied, so it overrides any
            // "key_is_manager" value those arguments carried.
            arguments.putBoolean("key_is_manager", true)
            fragment.arguments = arguments
            return fragment
        }
    }
}
