/*
 * Previews a flow before it is created, and lets the user commit it from a Create action in the
 * options menu. A two-page pager holds a combined header-and-steps page and a cover page, with
 * tabs taken from the host activity's TabLayout. Every page reads the activity-scoped
 * CreateFlowViewModel. This fragment observes that model's conversation id, error and commit
 * status to open the chat, show error dialogs, swap the menu's action view and finish the
 * activity. Selected members are copied into a MembersCountViewModel first, so the member-cap
 * check can read the total.
 */
package com.belrazo.binder.ui.flowlibrary

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.feed.model.ActionResult
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.MepClient
import app.resources.StringRes
import app.resources.ViewIds
import app.theme.ThemeColors
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.flow.APIError
import com.belrazo.mepsdk.flow.CreateFlowViewModel
import com.belrazo.mepsdk.flow.FlowCommitState
import com.belrazo.mepsdk.flow.FlowCoverFragment
import com.belrazo.mepsdk.header.ProjectHeaderViewHelper
import com.belrazo.mepsdk.helpers.MembersCountViewModel
import com.belrazo.mepsdk.util2.SignViewModelFactory
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.mepsdk.workflow.WorkflowFragment
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.parceler.Parcels

class FlowPreviewFragment : BaseFragment2() {
    private var createMenuItem: MenuItem? = null
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var membersCountViewModel: MembersCountViewModel
    private lateinit var combinedPreviewTab: CombinedPreviewFragment

    /**
     * Needs onViewCreated to have run here and in the combined page, because the lateinit fields
     * and previewTab are set there. With flows enabled, creation goes through the preview tab,
     * which calls createFlowConversation without the member-cap check below.
     */
    private fun performCreate() {
        if (viewModel.isFlowEnabled) {
            combinedPreviewTab.previewTab.onCreateAction()
            return
        }
        
        val attendeeNum = membersCountViewModel.totalUsers
        Log.d("FlowPreviewFragment", "performCreate: attendeesNum=$attendeeNum")
        // A true result means the cap is exceeded, so nothing is created; the message resource for
        // that case goes to the check.
        if (UserCapUtil.checkBoardUsersExceeded(requireContext(), attendeeNum, StringRes.exceed_max_members)) {
            Log.w("FlowPreviewFragment", "performCreate: exceed max limit: $attendeeNum")
            return
        }
        viewModel.createFlowConversation()
    }

    /**
     * A null emission is ignored. Codes 403 and 404 get no retry, 120 shows the user-limit dialog,
     * 3000 gets its own text, and any other code gets the generic text; only the last two offer a
     * retry.
     */
    private fun handleCreateError(error: APIError?) {
        if (error == null) return
        when {
            // 403 and 404 are reported as failures with the generic text and no retry.
            error.code == 403 || error.code == 404 -> AlertDialogBuilder(requireContext()).apply {
                title(StringRes.create_failed_title)
                message(StringRes.create_failed_message)
                setNegativeButton(StringRes.cancel, null)
                showDialog()
            }
            // Passes the current total and the board maximum, so the dialog can show both numbers.
            error.code == 120 -> UserCapUtil.showUserLimitDialog(
                requireContext(), membersCountViewModel.totalUsers, UserCapUtil.getBoardUsersMax(), 0
            )
            else -> {
                AlertDialogBuilder(requireContext()).apply {
                    if (error.code == 3000) {
                        title(StringRes.error_3000_title)
                        message(StringRes.error_3000_message)
                    } else {
                        title(StringRes.create_failed_title)
                        message(StringRes.create_failed_message)
                    }
                    setNegativeButton(StringRes.cancel, null)
                    // Retry runs performCreate again, so the flow-enabled branch and the
                    // member-cap check are evaluated anew.
                    setPositiveButton(StringRes.retry) { _: DialogInterface?, _: Int -> performCreate() }
                    showDialog()
                }
            }
        }
    }

    /**
     * The ActionResult is posted before the activity is finished, with this fragment as its
     * source.
     */
    private fun handleWorkspaceCreateSuccess() {
        Log.d("FlowPreviewFragment", "onWorkspaceCreateSuccess: ")
        EventBus.getDefault().post(ActionResult(this, 235))
        requireActivity().finish()
    }

    private fun updateCreateMenu(enabled: Boolean) {
        Log.d("FlowPreviewFragment", "updateCreateMenu: enabled=$enabled")
        // Before the menu exists, or after FAILED has removed the action view, this does nothing.
        createMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * The menu is cleared so Create is its only item. Group 2 and id 1001 must match the test in
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        createMenuItem = menu.add(2, 1001, 0, StringRes.Create)
        createMenuItem?.let { item ->
            val actionView = ActionTextView(requireContext())
            actionView.text = getString(StringRes.Create)
            // While this custom view is attached, taps go to its listener rather than to
            // onOptionsItemSelected.
            actionView.setOnClickListener { performCreate() }
            item.actionView = actionView
        }
        createMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateCreateMenu(true)
    }

    /**
     * Only reached when the item has no action view, for example after FAILED cleared it. The
     * result always comes from super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != 2) {
            return super.onOptionsItemSelected(item)
        }
        if (item.itemId == 1001) {
            performCreate()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_flow_preview, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and no Create action appears.
        setHasOptionsMenu(true)
        
        // Activity-scoped ViewModel to share state across the activity's fragments
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        
        // Activity scope, together with this factory, gives the same instance as other fragments
        // of the activity that ask for it the same way.
        membersCountViewModel = ViewModelProvider(
            requireActivity(), 
            SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().application)
        ).get(MembersCountViewModel::class.java)

        // Update shared membersCountViewModel with current selection
        val attendees = ArrayList<Any>()
        // Only the map's values are counted. Any selectedItems are appended after them, so the
        // total covers both kinds of selection.
        viewModel.selectedMembers.forEach { (_, v) -> attendees.add(v) }
        viewModel.selectedItems?.let { attendees.addAll(it) }
        membersCountViewModel.setInitialMemberList(attendees, null)

        val pager = view.findViewById<ViewPager2>(ViewIds.view_pager)
        val fragments = ArrayList<Fragment>()
        
        // Add Combined Preview (Header + Steps)
        // A fragment restored by the pager after recreation is reused.
        val restoredPreview = childFragmentManager.fragments.filterIsInstance<CombinedPreviewFragment>().firstOrNull()
        // The pager hosts pages in this fragment's child manager, so a recreated page is found
        // there. A reused page keeps its own arguments.
        combinedPreviewTab = restoredPreview ?: CombinedPreviewFragment()
        // The same Bundle object is shared, not copied, so later writes by the child are visible
        // through this fragment's arguments too.
        if (restoredPreview == null) combinedPreviewTab.arguments = arguments
        fragments.add(combinedPreviewTab)
        
        // The cover page is always a new instance.
        fragments.add(FlowCoverFragment())
        
        // The adapter returns these prebuilt instances by position. Their order must match
        // configureTab: 0 is preview, 1 is cover.
        pager.adapter = PreviewPagerAdapter(fragments, this)
        
        var tabs = requireActivity().findViewById<TabLayout?>(ViewIds.tab_layout)
        if (tabs == null) {
            // When the stub inflates to something other than a TabLayout, tabs stays null and the
            // pager shows no tabs.
            val view = requireActivity().findViewById<ViewStub>(ViewIds.tab_layout_stub).inflate()
            if (view is TabLayout) {
                tabs = view
            }
        }
        if (tabs != null) {
            tabs.visibility = android.view.View.VISIBLE
            tabs.setSelectedTabIndicatorColor(ThemeColors.getColor(tabs, ColorIds.tab_indicator))
            
            TabLayoutMediator(tabs, pager) { tab, position ->
                configureTab(tab, position)
            }.attach()
        }
        
        // Each emitted id opens that conversation and then finishes the activity.
        viewModel.conversationIdLive.observe(viewLifecycleOwner) { conversationId ->
            MepClient.openChat(conversationId, 0L, null)
            handleWorkspaceCreateSuccess()
        }

        viewModel.errorLive.observe(viewLifecycleOwner) { error ->
            handleCreateError(error)
        }

        viewModel.statusLive.observe(viewLifecycleOwner) { state ->
            when (state) {
                // The progress layout replaces the Create text view while committing.
                FlowCommitState.COMMITTING -> {
                    createMenuItem?.setActionView(LayoutRes.menu_action_progress)
                }
                FlowCommitState.FAILED -> {
                    // Removing the action view leaves a plain menu item, whose taps are routed
                    // through onOptionsItemSelected.
                    createMenuItem?.setActionView(null)
                }
                FlowCommitState.SWITCHING_TEMPLATE -> {
                    // A sticky post stays available to subscribers that register after this
                    // activity finishes.
                    EventBus.getDefault().postSticky(ActionResult(this, 237))
                    handleWorkspaceCreateSuccess()
                }
                else -> {}
            }
        }
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Any position other than 0 or 1 leaves the tab text unset.
        when (position) {
            0 -> tab.setText(getString(StringRes.tab_preview))
            1 -> tab.setText(getString(StringRes.tab_cover))
        }
    }

    class PreviewPagerAdapter(
        private val fragments: List<Fragment>,
        fragment: Fragment
    ) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int = fragments.size
        override fun createFragment(position: Int): Fragment = fragments[position]
    }

    /**
     * Shows the project header above a PreviewTabFragment placed in preview_container. Both read
     * the activity-scoped CreateFlowViewModel.
     */
    class CombinedPreviewFragment : BaseFragment2() {
        lateinit var previewTab: PreviewTabFragment
        private var headerPresenter: ProjectHeaderViewHelper? = null
        private lateinit var viewModel: CreateFlowViewModel

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            rootView = inflater.inflate(LayoutRes.fragment_combined_preview, container, false)
            return rootView
        }

        override fun onDestroyView() {
            // Releases the header helper before the view hierarchy is torn down.
            headerPresenter?.release()
            super.onDestroyView()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Looking up the tag stops a second preview tab from being added when the view is
            // recreated.
            val fragment: Fragment? = childFragmentManager.findFragmentByTag("preview_tab")
            if (fragment == null) {
                previewTab = PreviewTabFragment()
                previewTab.arguments = arguments
                // The safe call skips the flag when there are no arguments. Otherwise the flag
                // also lands in the shared parent Bundle.
                previewTab.arguments?.putBoolean("in_preview_mode", true)
                childFragmentManager.beginTransaction().add(ViewIds.preview_container, previewTab, "preview_tab").commit()
            } else {
                previewTab = fragment as PreviewTabFragment
            }
            
            viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
            
            headerPresenter = ProjectHeaderViewHelper(requireActivity(), view.findViewById(ViewIds.project_header_layout))
            headerPresenter?.setCoverVisible(true)
            
            // With a binder name, the binder's own banner and cover win, each falling back on its
            // own to the template. For example, a binder with a banner but no cover gets
            // showBanner plus loadCoverTemplate. Without a name, only the template is used.
            if (viewModel.hasBinderName) {
                val binder = viewModel.binderObject
                if (binder != null && binder.hasBanner()) {
                    headerPresenter?.showBanner(binder)
                } else {
                    val selectedBinder = viewModel.binder
                    if (selectedBinder != null) {
                        headerPresenter?.showTemplateBanner(selectedBinder)
                    }
                }
                if (binder != null && binder.hasCover()) {
                    headerPresenter?.loadCover(binder)
                } else {
                    val selectedBinder = viewModel.binder
                    if (selectedBinder != null) {
                        headerPresenter?.loadCoverTemplate(selectedBinder)
                    }
                }
            } else {
                val selectedBinder = viewModel.binder
                if (selectedBinder != null) {
                    headerPresenter?.showTemplateBanner(selectedBinder)
                    headerPresenter?.loadCoverTemplate(selectedBinder)
                }
            }
            
            headerPresenter?.setTitle(viewModel.flowTitle)
            headerPresenter?.setSubtitle(viewModel.description)
            
            viewModel.uiState.observe(viewLifecycleOwner) { data ->
                headerPresenter?.bindMembers(data)
            }
            
            // The load starts after the observer is registered, so its result reaches bindMembers.
            viewModel.loadHeaderMembersData()
        }
    }

    /**
     * Step list in preview mode: no footer, and a clearState that does nothing.
     */
    class PreviewTabFragment : WorkflowFragment() {
        private lateinit var viewModel: CreateFlowViewModel

        override fun clearState() {}
        override val isFooterVisible: Boolean get() = false
        override val isPreviewEnabled: Boolean get() = true

        /**
         * For each assignee, takes the first selected member whose map key occurs inside the
         * assignee id; assignee "u_abc_1" matches key "abc". Assignees with an empty id or no
         * match add nothing. The cast throws if a matched target is not an EntityBase.
         */
        override fun getStepMembers(step: WorkflowStep): List<EntityBase> {
            val list = ArrayList<EntityBase>()
            step.getAssignees().forEach { user ->
                val userId = user.id
                // First selected member whose key is part of the assignee id
                for ((id, userInfo) in viewModel.selectedMembers) {
                    val entity = userInfo.target
                    
                    if (!TextUtils.isEmpty(userId) && userId!!.contains(id)) {
                        list.add(entity as EntityBase)
                        break
                    }
                }
            }
            return list
        }

        /**
         * Null arguments mean nothing is written. Otherwise the preview type and the wrapped
         * selected-members map go to the step preview.
         */
        override fun putPreviewArguments(step: WorkflowStep, arguments: Bundle?) {
            arguments?.putInt("workflow_preview_type", 101)
            arguments?.putParcelable("workflow_assigned_roles", Parcels.wrap(viewModel.selectedMembers))
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Resolved after super.onViewCreated, so getStepMembers and putPreviewArguments need
            // this to have run first.
            viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        }

        /** Creates the flow conversation from the previewed template with the chosen members. */
        fun onCreateAction() {
            viewModel.createFlowConversation()
        }
    }

    companion object {
        /**
         * A null binder leaves the fragment without arguments. Otherwise its data is copied into a
         * UserBinderVO and stored under "UserBinderVO".
         */
        fun newInstance(userBinder: UserBinder?): Fragment {
            val fragment = FlowPreviewFragment()
            if (userBinder != null) {
                val bundle = Bundle()
                val userBinderVO = UserBinderVO()
                userBinderVO.copyFrom(userBinder)
                bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO))
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
