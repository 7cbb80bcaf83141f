/*
 * Builds one scrolling screen out of three sections read from ClientArchivedViewModel: team
 * conversations, flows and groups. Each section has its own adapter that shows a title row, at
 * most three item rows and a "view more" row when the list holds more than three. A ConcatAdapter
 * joins the sections, or shows a single placeholder row when all three lists are empty. The view
 * model is taken from the host activity, and two LiveData observers drive the screen. The
 * completion observer shows progress and rebuilds the list. The callState observer turns a
 * finished call request into navigation to an audio call or a vendor call screen.
 */
package com.belrazo.mepsdk.archived

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import app.chatmodel.AsyncResult
import app.feed.CoreManager
import app.resources.DimenRes
import app.resources.FeatureFlags
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.binderlist.MemberSearchFragment
import com.belrazo.mepsdk.binderlist.YourFlowsFragment
import com.belrazo.mepsdk.dashboard.DashboardFragment
import com.belrazo.mepsdk.dashboard.YourTeamFragment
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.helpers.DashboardSectionHelper
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.user.UserContactAdapter
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.ItemStatusText
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import org.parceler.Parcels

@Suppress("UNUSED_PARAMETER", "PrivatePropertyName", "SpellCheckingInspection",
          "RedundantVisibilityModifier")
/**
 * The section adapters and view holders are inner classes, so they read this fragment's viewModel,
 * resources and requireContext directly. The lists must therefore be current in the view model
 * whenever a row is bound.
 */
internal class ClientArchivedFragment(): BaseFragment2() {

    companion object
    {
        // Used as the log tag for most log calls here, though the debug line in
        // navigateToVendorCall logs under DashboardFragment.TAG.
        private const val TAG = "ClientArchivedFragment"
    }

    /**
     * Every lateinit field below is assigned in onViewCreated (toolbar in setupToolbar); touching
     * one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: MaterialToolbar

    private lateinit var archivedRecycler: RecyclerView
    /**
     * Starts with no children; only refreshAdapterLists decides which child adapters it holds and
     * in what order.
     */
    private lateinit var adapter: ConcatAdapter

    /**
     * Placeholder adapter that always reports exactly one row; it is used only when team, flow and
     * groups are all empty.
     */
    private lateinit var emptyAdapter: EmptyAdapter

    private lateinit var teamAdapter: TeamAdapter

    private lateinit var flowsAdapter: FlowsAdapter

    private lateinit var groupsAdapter: GroupsAdapter

    /**
     * Obtained with the activity as owner, so every fragment in the same activity that asks for
     * this class gets the same instance and the same lists.
     */
    private lateinit var viewModel: ClientArchivedViewModel

    /**
     * Rebuilds the child list of the ConcatAdapter from the current view model lists. It is called
     * each time a load reports COMPLETED.
     */
    private fun refreshAdapterLists()
    {
        // Removing all four children first makes the outcome independent of the previous layout,
        // and it puts the sections back in the fixed order team, flows, groups when they are
        // re-added.
        adapter.removeAdapter(teamAdapter)
        adapter.removeAdapter(flowsAdapter)
        adapter.removeAdapter(groupsAdapter)
        adapter.removeAdapter(emptyAdapter)

        // The placeholder appears only when all three lists are empty. Otherwise all three section
        // adapters are added, and an empty section contributes zero rows through its getItemCount.
        // Example: team 0, flow 2, groups 0 gives 0 + 3 + 0 = 3 rows, a flow title and two flows.
        if (viewModel.team.isEmpty() && viewModel.flow.isEmpty() && viewModel.groups.isEmpty())
        {
            adapter.addAdapter(emptyAdapter)
        }
        else
        {
            adapter.addAdapter(teamAdapter)
            adapter.addAdapter(flowsAdapter)
            adapter.addAdapter(groupsAdapter)
        }

        // The section adapters get no change events of their own when the view model lists change,
        // so this full refresh makes every row rebind against the new lists.
        adapter.notifyDataSetChanged()
    }

    /**
     * Packs the optional peer and binder into a bundle and opens a vendor meeting screen. Only
     * "SERVICE_ZOOM" leads anywhere; any other value, null included, only logs a warning. A null
     * boardUser or userBinder simply leaves its key out of the bundle.
     */
    private fun navigateToVendorCall(
        serviceType: String?, userBinder: UserBinder?,
        boardUser: BoardUser?,
    )
    {
        com.belrazo.util.Log.d(DashboardFragment.TAG, "navigateToVendorCall: ")
        val bundle = android.os.Bundle()
        if (boardUser != null)
        {
            bundle.putParcelable(
                "call_peer_user",
                com.belrazo.mepsdk.user.UserContactAdapter(boardUser)
            )
        }

        if (userBinder != null)
        {
            // The binder is copied into a UserBinderVO and wrapped with Parceler's Parcels.wrap,
            // because putParcelable needs a Parcelable.
            val userBinderVO = com.belrazo.binder.ui.vo.UserBinderVO()
            userBinderVO.copyFrom(userBinder)
            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO))
        }

        when (serviceType)
        {
            "SERVICE_ZOOM" ->
            {
                Navigator.navigateToZoomInstantMeet(requireContext(), bundle)
            }
            else ->
            {
                com.belrazo.util.Log.w(
                    TAG, "navigateToVendorCall: {} unsupported!", serviceType
                )
            }
        }
    }

    /**
     * Binds the toolbar as the support action bar with an up arrow. The cast requires the host
     * activity to be an AppCompatActivity. supportActionBar is non-null right after
     * setSupportActionBar.
     */
    private fun setupToolbar(view: View)
    {
        toolbar = view.findViewById(ViewIds.toolbar)

        val act = activity

        if (act != null)
        {
            (act as AppCompatActivity).setSupportActionBar(toolbar)
            (act as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Tapping the navigation icon finishes the whole host activity rather than popping this
        // fragment.
        toolbar.setNavigationOnClickListener { activity?.finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutRes.fragment_client_archived, container, false)

    /**
     * The order of steps matters: the view model must exist before the observers are registered,
     * and the adapters must exist before any completion value reaches refreshAdapterLists.
     * LiveData delivers to an observer only once viewLifecycleOwner is at least STARTED, which is
     * after this method returns, so the adapter fields are set in time.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(view)

        viewModel = ViewModelProvider(requireActivity()).get(ClientArchivedViewModel::class.java)

        // Load states map as follows: REQUESTING shows the base progress, COMPLETED hides it and
        // rebuilds the sections, FAILED hides it and shows an alert with no callback. Any other
        // state is only logged.
        viewModel.completion.observe(viewLifecycleOwner) { status: AsyncResult<Boolean> ->
            when (status.state)
            {
                AsyncResult.RequestState.REQUESTING ->
                {
                    super.showProgress()
                }
                AsyncResult.RequestState.COMPLETED ->
                {
                    super.hideProgress()
                    refreshAdapterLists()
                }
                AsyncResult.RequestState.FAILED ->
                {
                    super.hideProgress()
                    AndroidUtils.showCallbackAlert(requireContext(), null)
                }
                else ->
                {
                    Log.d("LOG_TAG", "onViewCreated: handle ${status.state}")
                }
            }
        }

        // Reports the state of a call started from a team row's call button through
        // viewModel.startAudioCall. REQUESTING shows a progress dialog with the "Starting call"
        // text through ProgressHelper.
        viewModel.callState.observe(viewLifecycleOwner) { status ->
            when (status.state)
            {
                AsyncResult.RequestState.REQUESTING ->
                {
                    ProgressHelper.show(activity, getString(StringRes.Starting_Call))
                }
                AsyncResult.RequestState.COMPLETED ->
                {
                    super.hideProgress()

                    // The service type is read from the sync manager at the moment the request
                    // completes, not when the button was tapped.
                    val serviceType = CoreManager.getInstance().getUserManager()
                        .syncManager
                        .sessionServiceType
                    com.belrazo.util.Log.d(
                        com.belrazo.mepsdk.archived.ClientArchivedFragment.TAG,
                        "doStartAudioCall: meetServiceType={}", serviceType
                    )

                    // "SERVICE_DEFAULT" opens the built-in audio call with only the peer user in
                    // the bundle. Every other value, null included, goes to navigateToVendorCall
                    // with both the binder and its board user, and there only "SERVICE_ZOOM"
                    // navigates.
                    if ("SERVICE_DEFAULT" == serviceType)
                    {
                        val bundle = android.os.Bundle()
                        bundle.putParcelable(
                            "call_peer_user",
                            com.belrazo.mepsdk.user.UserContactAdapter(
                                status.data.boardItem
                            )
                        )
                        com.belrazo.mepsdk.alerts.Navigator.navigateToAudioCall(
                            context, null,
                            bundle
                        )
                    }
                    else
                    {
                        navigateToVendorCall(
                            serviceType, status.data,
                            status.data.boardItem
                        )
                    }
                }
                AsyncResult.RequestState.FAILED ->
                {
                    super.hideProgress()
                    // A failed call request hides progress and shows a confirm dialog built only
                    // from the context.
                    com.belrazo.binder.ui.util.UiUtils.showConfirmDialog(context)
                }
                else ->
                {
                    Log.d("LOG_TAG", "onViewCreated: handle ${status.state}")
                }
            }
        }

        archivedRecycler = view.findViewById(ViewIds.client_archived_recycler)
        archivedRecycler.layoutManager = LinearLayoutManager(requireContext())

        emptyAdapter = EmptyAdapter()

        teamAdapter = TeamAdapter()
        flowsAdapter = FlowsAdapter()
        groupsAdapter = GroupsAdapter()

        // Created empty and attached at once; its content first appears when the completion
        // observer calls refreshAdapterLists.
        adapter = ConcatAdapter()

        archivedRecycler.adapter = adapter

        // Called last, after every adapter field has been assigned, because the completion
        // observer reads those fields.
        viewModel.startObserving()
    }

    /**
     * Always reports one row, so the placeholder fills the list whenever it is the only child of
     * the ConcatAdapter.
     */
    internal inner class EmptyAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        internal inner class EmptyViewHolder(itemView: View):
            RecyclerView.ViewHolder(itemView)
        {
            private val title =
                itemView.findViewById(ViewIds.archived_empty_title) as TextView

            private val subtitle =
                itemView.findViewById(ViewIds.archived_empty_subtitle) as TextView

            /**
             * Sets visibility and the title's 105dp top margin on every bind, so a recycled view
             * always ends up in the same state.
             */
            fun bind()
            {
                itemView.visibility = View.VISIBLE

                val params = title.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = UiUtils.dpToPx(requireContext(), 105f)
                title.layoutParams = params

                title.setText(StringRes.Archived_Empty_Title)
                subtitle.setText(StringRes.Archived_Empty_Subtitle)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            val view =
                LayoutInflater.from(parent.context).inflate(LayoutRes.archived_empty_view, parent, false)

            return EmptyViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            val emptyViewHolder = holder as EmptyViewHolder

            emptyViewHolder.bind()
        }

        override fun getItemCount(): Int = 1
    }

    /**
     * Shared by all three section adapters for the row at position 0. The text comes from each
     * adapter's onBindViewHolder.
     */
    internal inner class SectionTitleViewHolder(itemView: View):
        RecyclerView.ViewHolder(itemView)
    {
        private val title = itemView.findViewById(ViewIds.archived_workspace_title) as AppCompatTextView

        fun bind(text: String)
        {
            title.text = text
        }
    }

    /**
     * Shared by all three section adapters for the fifth row, shown only when a section has more
     * than three items. It shows a label and an unread count badge.
     */
    internal inner class ViewMoreViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    {
        private val title = itemView.findViewById(ViewIds.tv_view_more_label) as AppCompatTextView

        private val unread = itemView.findViewById(ViewIds.tv_view_more_unread_badge) as ExUnreadBadgeTextView

        /**
         * The count passed in is the view model's per-section sum (teamSizeSum, flowSizeSum or
         * groupSizeSum), not the number of hidden rows.
         */
        fun bind(text: String, count: Int)
        {
            title.text = text
            unread.setUnreadCount(count)
        }
    }

    /**
     * Layout of rows: position 0 is the title, positions 1 to 3 map to team[0] to team[2], and
     * position 4 is "view more" only when team has more than three entries. View types are 0 for
     * the title, 1 for a member and 2 for "view more".
     */
    internal inner class TeamAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        internal inner class TeamMemberViewHolder(itemView: View):
            RecyclerView.ViewHolder(itemView)
        {
            private val cover = itemView.findViewById(ViewIds.iv_chat_cover) as MXCoverView

            private val chatIcon = itemView.findViewById(ViewIds.iv_chat) as ImageView

            private val title =
                itemView.findViewById(ViewIds.tv_title) as TextView

            private val info = itemView.findViewById(ViewIds.tv_info) as TextView

            private val unread = itemView.findViewById(ViewIds.tv_unread_count) as ExUnreadBadgeTextView

            private val callButton = itemView.findViewById(ViewIds.btn_item_team_member_call) as ImageButton

            private val callContainer = itemView.findViewById<View>(ViewIds.layout_item_team_member_call)

            private val infoLayout = itemView.findViewById<View>(ViewIds.layout_item_team_member_info)

            /**
             * Binds one direct conversation. A blocked binder is dimmed to half opacity, shows the
             * blocked text and hides the badge and chat icon. Any other binder shows the peer's
             * full name and its unread count.
             */
            fun bind(userBinder: UserBinder)
            {
                val bi: BoardUser? = userBinder.boardItem

                title.text = BinderUtil.getBinderTitle(userBinder)

                val isBlocked = BinderUtil.isBlockedBinder(userBinder)
                val showChatBadge: Boolean

                if (isBlocked)
                {
                    info.text = ApplicationDelegate.getStringById(StringRes.Account_Blocked)
                    itemView.alpha = 0.5f
                    unread.visibility = View.GONE
                    chatIcon.visibility = View.GONE
                    showChatBadge = false
                }
                else
                {
                    // The non-blocked branch needs boardItem to be non-null; the !! throws a
                    // NullPointerException otherwise.
                    info.text = MepUiUtil.getFullDisplayName(bi!!)
                    itemView.alpha = 1.0f
                    unread.visibility = View.VISIBLE
                    chatIcon.visibility = View.VISIBLE
                    unread.setUnreadCount(userBinder.feedUnreadCount)
                    showChatBadge = true
                }

                // The peer is passed to the cover only when the member cover flag is on, the
                // binder is not blocked and the team feature flag is off. For example, cover on,
                // not blocked and team off passes bi; turning the team flag on passes null.
                val needToShowCover = FeatureFlags.isMemberCoverEnabled() && showChatBadge
                val useTeamMatesInGroup = FeatureFlags.isTeamFeatureEnabled()
                val p = if (needToShowCover && !useTeamMatesInGroup) bi else null

                CoverViews.showBinderCoverFor(cover, userBinder, p)

                val itemViewLp = itemView.layoutParams as RecyclerView.LayoutParams

                // Start and end margins are reset from the same dimension on every bind, so
                // recycled rows never keep other margins.
                itemViewLp.marginStart =
                    resources.getDimension(DimenRes.team_member_item_margin).toInt()
                itemViewLp.marginEnd =
                    resources.getDimension(DimenRes.team_member_item_margin).toInt()

                itemView.layoutParams = itemViewLp

                itemView.setOnClickListener {
                    val openChat = OpenChat(requireContext(), null)
                    openChat.openChat(userBinder)
                }

                // && binds tighter than ||, so this reads as not inactive, or else a conversation
                // that is not blocked. An inactive conversation that is not blocked stays enabled;
                // an inactive binder that is not a conversation does not.
                val shouldEnable = !userBinder.isInactive ||
                        userBinder.isConversation && !BinderUtil.isBlockedBinder(userBinder)

                // Calls are offered only when the sync manager has calls enabled and the binder
                // manager allows creating a meet. The same check hides the call container and
                // shrinks the info end margin from 40dp to 0.
                val startCall = CoreManager.getInstance().getUserManager().getSyncManager()
                    .isCallEnabled() && CoreManager.getInstance().getBinderManager().canCreateMeet()

                callContainer.visibility = if (startCall) View.VISIBLE else View.GONE

                val infoLayoutLp = infoLayout.layoutParams

                if (infoLayoutLp is ConstraintLayout.LayoutParams)
                {
                    infoLayoutLp.marginEnd =
                        UiUtils.dpToPx(requireContext(), if (startCall) 40f else 0f)
                            .toInt()
                    infoLayout.layoutParams = infoLayoutLp
                }

                // The enabled flag is updated only while the button is visible; a hidden button
                // keeps the flag of the row it was recycled from.
                if (startCall)
                {
                    callButton.isEnabled = shouldEnable
                }

                // The request goes through the shared view model, and its progress and result come
                // back through the callState observer in onViewCreated.
                callButton.setOnClickListener { viewModel.startAudioCall(userBinder) }
            }
        }

        /**
         * Example: with 5 members, position 4 is type 2 ("view more"); with 3 members there is no
         * position 4 and positions 1 to 3 are members.
         */
        override fun getItemViewType(position: Int): Int
        {
            if (position == 0)
            {
                return 0
            }
            else if ((viewModel.team.size > 3) && (position == 4))
            {
                return 2
            }

            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            val viewHolder: RecyclerView.ViewHolder

            when (viewType)
            {

                0 ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.archived_section_title, parent, false)

                    viewHolder = SectionTitleViewHolder(view)
                }

                2 ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.archived_view_more, parent, false)

                    viewHolder = ViewMoreViewHolder(view)
                }

                else ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_team_member, parent, false)

                    viewHolder = TeamMemberViewHolder(view)
                }

            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            if (holder is SectionTitleViewHolder)
            {
                // A non-empty label from DashboardSectionHelper wins. Otherwise the sync manager
                // setting picks the title: "your_rm" gives Your_RM, and any other value gives
                // Your_Team.
                val titleFromSettings = DashboardSectionHelper.getSectionLabel("team")

                if (titleFromSettings.isNotEmpty())
                {
                    holder.bind(titleFromSettings)
                }
                else
                {
                    val teamLabelType = CoreManager.getInstance().getUserManager()
                        .syncManager
                        .clientPortalDirectConversationSectionTitle

                    if ("your_rm" == teamLabelType)
                    {
                        holder.bind(getString(StringRes.Your_RM))
                    }
                    else
                    {
                        holder.bind(getString(StringRes.Your_Team))
                    }
                }
            }
            else if (holder is ViewMoreViewHolder)
            {
                holder.bind(this@ClientArchivedFragment.getString(StringRes.View_More),
                    viewModel.teamSizeSum)

                // Opens YourTeamFragment in a stack activity with the boolean flag set under
                // "arg_ket_is_archived_model".
                holder.itemView.setOnClickListener {
                    val bundle = android.os.Bundle()
                    bundle.putBoolean("arg_ket_is_archived_model", true)

                    UiUtils.startStackActivityWithArg(activity,
                        MXStackActivity::class.java,
                        YourTeamFragment::class.java.name, bundle,
                        "YourTeamFragment")
                }
            }
            else
            {
                (holder as TeamMemberViewHolder).bind(
                    viewModel.team[position - 1])
            }
        }

        /**
         * Row counts: 0 for an empty list, size + 1 for 1 to 3 members, and 5 for more. Example: 7
         * members give title, team[0..2] and "view more".
         */
        override fun getItemCount(): Int =
            if (viewModel.team.size <= 0)
            {
                0
            }
            else if (viewModel.team.size > 3)
            {
                5
            }
            else
            {
                viewModel.team.size + 1
            }
    }

    /**
     * Same row layout as TeamAdapter, read from viewModel.flow. Its "view more" opens
     * YourFlowsFragment through startFragmentActivity instead of by class name and tag.
     */
    internal inner class FlowsAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        internal inner class FlowViewHolder(itemView: View):
            RecyclerView.ViewHolder(itemView)
        {
            private val cover = itemView.findViewById(
                ViewIds.iv_flow_cover
            ) as MXCoverView

            private val title = itemView.findViewById(
                ViewIds.tv_flow_title
            ) as TextView

            private val tag = itemView.findViewById(
                ViewIds.tv_flow_tag
            ) as FlowTagTextView

            private val subtitle = itemView.findViewById(
                ViewIds.tv_flow_subtitle
            ) as TextView

            private val unread = itemView.findViewById(
                ViewIds.tv_flow_unread_badge
            ) as ExUnreadBadgeTextView


            /**
             * Sets cover initials, title, unread badge and status subtitle, then chooses at most
             * one tag from the earliest due date of the workflow. A binder without a workflow
             * shows no tag.
             */
            fun bind(userBinder: UserBinder)
            {
                CoverViews.showBinderPreviewInitials(cover, userBinder)

                title.text = BinderUtil.getBinderTitle(userBinder)

                unread.setUnreadCount(userBinder.feedUnreadCount)

                val workflow = userBinder.workflow

                if (workflow == null)
                {
                    tag.visibility = View.GONE
                }
                else
                {
                    // A due date of 0 or less counts as none, and only the your-turn check can
                    // then show a tag.
                    val dueDate = WorkflowUtil.getEarliestDueDate(workflow)

                    val isDueToday = dueDate > 0 && DateFormatter.isToday(dueDate)

                    // The tests run in order. A past date not on today shows the pending tag. A
                    // date on today, whether earlier or later, shows the approved tag. Otherwise a
                    // step that is the user's turn shows the warning tag. Example: yesterday gives
                    // pending, this morning gives approved, next week with the user's turn gives
                    // warning.
                    if (dueDate > 0 && dueDate <= System.currentTimeMillis() && !isDueToday)
                    {
                        tag.visibility = View.VISIBLE
                        tag.showPendingTag()
                    }
                    else if (isDueToday)
                    {
                        tag.visibility = View.VISIBLE
                        tag.showApprovedTag()
                    }
                    else if (WorkflowUtil.hasStepYourTurn(workflow))
                    {
                        tag.visibility = View.VISIBLE
                        tag.showWarningTag()
                    }
                    else
                    {
                        tag.visibility = View.GONE
                    }
                }

                subtitle.text = ItemStatusText.getBinderStatusMessage(userBinder)

                itemView.setOnClickListener {
                    val openChat = OpenChat(context, null)
                    openChat.openChat(userBinder)
                }
            }
        }

        /**
         * Same mapping as TeamAdapter.getItemViewType, using the size of viewModel.flow.
         */
        override fun getItemViewType(position: Int): Int
        {
            if (position == 0)
            {
                return 0
            }
            else if ((viewModel.flow.size > 3) && (position == 4))
            {
                return 2
            }

            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            val viewHolder: RecyclerView.ViewHolder

            when (viewType)
            {

                0 ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.archived_section_title, parent, false)

                    viewHolder = SectionTitleViewHolder(view)
                }

                2 ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.archived_view_more, parent, false)

                    viewHolder = ViewMoreViewHolder(view)
                }

                else ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_flow, parent, false)

                    viewHolder = FlowViewHolder(view)
                }

            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                      position: Int)
        {
            if (holder is SectionTitleViewHolder)
            {
                // A non-empty label from DashboardSectionHelper for "flow" wins; otherwise the
                // title is Your_Flows.
                val titleFromSettings =
                    DashboardSectionHelper.getSectionLabel("flow")

                if (titleFromSettings.isNotEmpty())
                {
                    holder.bind(titleFromSettings)
                }
                else
                {
                    holder.bind(this@ClientArchivedFragment.getString(StringRes.Your_Flows))
                }
            }
            else if (holder is ViewMoreViewHolder)
            {
                holder.bind(this@ClientArchivedFragment.getString(StringRes.View_More),
                    viewModel.flowSizeSum)

                holder.itemView.setOnClickListener {
                    val bundle = android.os.Bundle()
                    bundle.putBoolean("arg_ket_is_archived_model", true)
                    UiUtils.startFragmentActivity(activity,
                        MXStackActivity::class.java,
                        YourFlowsFragment::class.java, bundle)
                }
            }
            else
            {
                (holder as FlowViewHolder).bind(
                    viewModel.flow[position - 1])
            }
        }

        /**
         * Row counts: 0 for no flows, size + 1 for 1 to 3 flows, and 5 for more.
         */
        override fun getItemCount(): Int =
            if (viewModel.flow.size <= 0)
            {
                0
            }
            else if (viewModel.flow.size > 3)
            {
                5
            }
            else
            {
                viewModel.flow.size + 1
            }
    }

    /**
     * Same row layout as TeamAdapter, read from viewModel.groups. Its "view more" opens
     * MemberSearchFragment in a stack activity.
     */
    internal inner class GroupsAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        internal inner class GroupViewHolder(itemView: View):
            RecyclerView.ViewHolder(itemView)
        {
            private val title = itemView.findViewById(ViewIds.tv_title) as TextView

            private val info = itemView.findViewById(ViewIds.tv_info)as TextView

            private val unread = itemView.findViewById(ViewIds.tv_unread_count) as ExUnreadBadgeTextView

            val cover = itemView.findViewById(ViewIds.conversation_settings_cover) as MXCoverView

            val membersCount = itemView.findViewById(ViewIds.tv_members_count) as TextView

            /**
             * For a meet, the time is the start time once the meet has started and the creation
             * time before that. Otherwise the last feed timestamp is used, falling back to the
             * inner board's updated time when that timestamp is 0 or less.
             */
            private fun activityTime(userBinder: UserBinder): Long
            {
                if (userBinder.isMeet)
                {
                    return if (userBinder.isMeetStarted)
                    {
                        userBinder.meetStartTime
                    }
                    else
                    {
                        userBinder.createdTime
                    }
                }

                var activityTime = userBinder.lastFeedTimestamp

                if (activityTime <= 0)
                {
                    activityTime = userBinder.innerBoard.updatedTime
                }

                return activityTime
            }

            /**
             * Shows a "+N" label for members beyond three. Example: 8 members gives N = 5, and 3
             * or fewer hide the label. A binder without its own cover gets a member grid; one with
             * a cover gets the default cover view.
             */
            private fun bindMembers(holder: GroupViewHolder, userBinder: UserBinder)
            {
                val memberCount = userBinder.totalMembers

                if (memberCount > 3)
                {
                    val argFormat = memberCount - 3

                    holder.membersCount.text =
                        ApplicationDelegate.getStringWithArgs(StringRes.Plus_Count, argFormat)
                    holder.membersCount.visibility = View.VISIBLE
                }
                else
                {
                    holder.membersCount.visibility = View.GONE
                }

                holder.cover.visibility = View.VISIBLE

                if (!userBinder.hasCover())
                {
                    CoverViews.showBinderGrid(holder.cover, userBinder, false)
                }
                else
                {
                    CoverViews.showBinderDefault(holder.cover, userBinder)
                }
            }

            fun bind(userBinder: UserBinder)
            {
                title.text = BinderUtil.getBinderTitle(userBinder)

                // The activity time is formatted by CountFormatter and inserted into the
                // Last_Activity_Time string.
                info.text = ApplicationDelegate.getStringWithArgs(StringRes.Last_Activity_Time,
                    CountFormatter.formatTime(
                        activityTime(userBinder),
                        false))

                unread.setUnreadCount(userBinder.feedUnreadCount)

                // The holder is passed in explicitly, although it is always this holder.
                bindMembers(this, userBinder)

                itemView.setOnClickListener {
                    val openChat = OpenChat(requireContext(), null)
                    openChat.openChat(userBinder)
                }
            }
        }

        /**
         * Same mapping as TeamAdapter.getItemViewType, using the size of viewModel.groups.
         */
        override fun getItemViewType(position: Int): Int
        {
            if (position == 0)
            {
                return 0
            }
            else if ((viewModel.groups.size > 3) && (position == 4))
            {
                return 2
            }

            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            val viewHolder: RecyclerView.ViewHolder

            when (viewType)
            {

                0 ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.archived_section_title, parent, false)

                    viewHolder = SectionTitleViewHolder(view)
                }

                2 ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.archived_view_more, parent, false)

                    viewHolder = ViewMoreViewHolder(view)
                }

                else ->
                {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_group, parent, false)

                    viewHolder = GroupViewHolder(view)
                }

            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            if (holder is SectionTitleViewHolder)
            {
                // A non-empty label from DashboardSectionHelper for "group" wins; otherwise the
                // title is Groups_and_Topics.
                val titleFromSettings =
                    DashboardSectionHelper.getSectionLabel("group")

                if (titleFromSettings.isNotEmpty())
                {
                    holder.bind(titleFromSettings)
                }
                else
                {
                    holder.bind(this@ClientArchivedFragment.getString(StringRes.Groups_and_Topics))
                }
            }
            else if (holder is ViewMoreViewHolder)
            {
                // The badge shows groupSizeSum from the view model.
                holder.bind(this@ClientArchivedFragment.getString(StringRes.View_More),
                    viewModel.groupSizeSum)

                holder.itemView.setOnClickListener {
                    val bundle = android.os.Bundle()
                    bundle.putBoolean("arg_ket_is_archived_model", true)

                    UiUtils.startStackActivityWithArg(activity,
                        MXStackActivity::class.java,
                        MemberSearchFragment::class.java.name, bundle,
                        MemberSearchFragment.TAG)
                }
            }
            else
            {
                (holder as GroupViewHolder).bind(
                    viewModel.groups[position - 1])
            }
        }

        /**
         * Row counts: 0 for no groups, size + 1 for 1 to 3 groups, and 5 for more.
         */
        override fun getItemCount(): Int =
            if (viewModel.groups.size <= 0)
            {
                0
            }
            else if (viewModel.groups.size > 3)
            {
                5
            }
            else
            {
                viewModel.groups.size + 1
            }
    }

}
