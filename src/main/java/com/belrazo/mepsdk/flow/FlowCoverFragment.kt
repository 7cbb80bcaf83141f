/*
 * Renders a read-only cover preview for a flow that is being created. It draws from three sources:
 * a CreateFlowViewModel scoped to the host activity, the current user's profile, and the current
 * date. onCreateView inflates the layout. onViewCreated then looks up every view, fills the
 * creator details, title, logo, date and link subtitle, and draws the binder cover and its first
 * three steps when a binder exists. Finally it observes uiState so the assignee and viewer avatar
 * row redraws on each state change. All lateinit views must be bound before showSteps or the
 * observer runs, which is why both come last in onViewCreated.
 */
package com.belrazo.mepsdk.flow

import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.TextPaint
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import account2.AccountManager
import branding.LogoBranding
import app.feed.CoreManager
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.members.countUniqueUsers
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

class FlowCoverFragment : BaseFragment2() {

    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance that any other
     * fragment of that activity receives.
     */
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var nameText: TextView
    private lateinit var titleText: TextView
    private lateinit var avatarView: MXCoverView
    private lateinit var welcomeMsg: TextView
    private lateinit var logo: MXCompoundedLeftLogoView
    private lateinit var cover: MXCoverView
    private lateinit var binderTitle: TextView
    private lateinit var timeTv: TextView
    private lateinit var userAvatarListView: MXCoverView
    private lateinit var stepCountTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var subtitle: TextView

    /**
     * Laid over each link span in the subtitle so links draw without an underline yet stay
     * clickable.
     */
    class NoUnderlineSpan : UnderlineSpan() {
        override fun updateDrawState(tp: TextPaint) {
            tp.isUnderlineText = false
        }
    }

    /**
     * Sorts steps by ascending orderNumber only; no date is compared despite the name.
     */
    class StepDateComparator : Comparator<WorkflowStep> {
        override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
            return compareValues(o1.orderNumber, o2.orderNumber)
        }
    }

    /**
     * The logo is chosen from the sync manager's board-type flag, the branding color and the
     * signed-in account email.
     */
    private fun showColoredRectLogo() {
        Log.d("FlowCoverFragment", "showColoredRectLogo: ")
        logo.setLogo(
            CoreManager.getInstance().userManager.syncManager.isBoardType700,
            LogoBranding.getLogoColor(),
            AccountManager.getInstance().email
        )
    }

    /**
     * Clears earlier rows and hides both counters first, so repeated calls do not stack rows. A
     * binder without a workflow ends with everything hidden.
     */
    private fun showSteps(binder: UserBinder) {
        stepsLayout.removeAllViews()
        moreCountTv.visibility = View.INVISIBLE
        stepCountTv.visibility = View.GONE
        val workflow = binder.workflow ?: return
        // Sorting by order number lets the three rows shown below be the earliest steps.
        val steps = workflow.activeSteps.sortedWith(StepDateComparator())
        if (steps.isEmpty()) {
            stepCountTv.visibility = View.GONE
        } else {
            stepCountTv.visibility = View.VISIBLE
            stepCountTv.text = resources.getQuantityString(
                PluralRes.flow_steps_count,
                steps.size,
                steps.size
            )
            // Only three rows are drawn, so the overflow is counted here; for example, 5 active
            // steps show a total of 5 and a "more" count of 2.
            if (steps.size > 3) {
                moreCountTv.visibility = View.VISIBLE
                moreCountTv.text = resources.getString(StringRes.more_steps_count, steps.size - 3)
            }

            steps.take(3).forEachIndexed { index, step ->
                val stepIndex = index + 1
                // Inflated without a parent, so the item's root layout parameters are dropped and
                // addView uses the default ones of stepsLayout.
                val stepView = LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.item_flow_step, null)

                // Step title
                val title = stepView.findViewById<TextView>(ViewIds.tv_title)
                title.text = step.getName()

                // step index
                val idxTitle = stepView.findViewById<TextView>(ViewIds.tv_step_index)
                val icon = stepView.findViewById<ImageView>(ViewIds.iv_step_icon)

                // Parallel workflows show the icon on every row; sequential ones show the 1-based
                // position, which runs from 1 to at most 3.
                if (workflow.isProcessInParallel) {
                    idxTitle.visibility = View.GONE
                    icon.visibility = View.VISIBLE
                } else {
                    idxTitle.visibility = View.VISIBLE
                    icon.visibility = View.GONE
                    idxTitle.text = String.format("%d", stepIndex)
                }
                stepsLayout.addView(stepView)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(LayoutRes.fragment_flow_cover, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before anything below reads title, flowTitle, binder or uiState.
        viewModel =
            ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        // Cover Logo
        logo = view.findViewById(ViewIds.logo)
        showColoredRectLogo()

        // Creator name
        nameText = view.findViewById(ViewIds.tv_name)

        // Creator title
        titleText = view.findViewById(ViewIds.tv_title)

        // Creator avatar
        avatarView = view.findViewById(ViewIds.cv_user_avatar)

        welcomeMsg = view.findViewById(ViewIds.tv_welcome_msg)
        // An empty or null title falls back to the default welcome string.
        if (!viewModel.title.isNullOrEmpty())
            welcomeMsg.text = viewModel.title
        else
            welcomeMsg.text = getString(StringRes.flow_cover_welcome_default)

        // Set creator info
        val creator =
            MyProfileInteractorImpl.getInstance().currentUser
        nameText.text = ActorNames.getNameOrEmpty(creator)
        val displayName = MepUiUtil.getFullDisplayName(creator)
        // The secondary creator line is hidden rather than left blank when no full display name
        // exists.
        if (displayName.isNullOrEmpty()) {
            titleText.visibility = View.GONE
        } else {
            titleText.visibility = View.VISIBLE
            titleText.text = displayName
        }
        CoverViews.showMemberAvatarOrSelf(avatarView, creator, false)

        // Binder Cover
        cover = view.findViewById(ViewIds.cover)
        // Binder title
        binderTitle = view.findViewById(ViewIds.tv_flow_title)
        binderTitle.text = viewModel.flowTitle
        // Binder Time
        timeTv = view.findViewById(ViewIds.tv_time)
        // Formats the current moment rather than any binder timestamp, so the preview always shows
        // today's date with the year.
        val date = DateUtils.formatDateTime(
            context,
            System.currentTimeMillis(),
            DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE
        )
        timeTv.text = date

        // Action Item Avatar
        userAvatarListView = view.findViewById(ViewIds.action_items_cover)
        // Steps count title
        stepCountTv = view.findViewById(ViewIds.tv_step_count)
        // More items count
        moreCountTv = view.findViewById(ViewIds.tv_more_count)
        // Steps Layout
        stepsLayout = view.findViewById(ViewIds.layout_steps)
        // Subtitle
        subtitle = view.findViewById(ViewIds.subtitle)
        // The cast relies on fromHtml returning mutable span text, because setSpan below needs a
        // Spannable.
        val text = Html.fromHtml(getString(StringRes.flow_cover_subtitle)) as Spannable

        // Each URLSpan gets a NoUnderlineSpan over the same start and end, with no span flags.
        val spans = text.getSpans(0, text.length, URLSpan::class.java)
        spans.forEach {
            text.setSpan(
                NoUnderlineSpan(),
                text.getSpanStart(it),
                text.getSpanEnd(it),
                0
            )
        }

        subtitle.text = text
        // Without LinkMovementMethod, the TextView would not dispatch taps to the URL spans.
        subtitle.movementMethod = LinkMovementMethod.getInstance()

        // A null binder leaves the subtitle visible; only a binder whose meeting has started hides
        // it.
        if (viewModel.binder?.isMeetStarted == true)
            subtitle.visibility = View.GONE
        else
            subtitle.visibility = View.VISIBLE

        // Update binder cover
        viewModel.binder?.let {
            CoverViews.showBinderDefault(cover, it)
            showSteps(viewModel.binder!!)
        }

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        viewModel.uiState.observe(viewLifecycleOwner, LiveDataObserver {
            // Display the action item avatars
            var actionItems = it.assignees + it.viewers
            // Beyond four entries, the rest are replaced by blank User2 placeholders, one per user
            // that countUniqueUsers counts with teamIdToUserIds. For example, 6 entries whose last
            // 2 count as 3 users become 4 real entries plus 3 placeholders.
            if (actionItems.size > 4) {
                val otherNum = actionItems.drop(4).countUniqueUsers(it.teamIdToUserIds)
                val newItems = mutableListOf<EntityBase>()
                newItems.addAll(actionItems.take(4))
                // Add empty contact
                (0 until otherNum).forEach { _ ->
                    newItems.add(User2("", ""))
                }
                actionItems = newItems
            }
            // The member list receives a limit of 4 alongside the padded list.
            CoverViews.showMemberList(userAvatarListView, actionItems, 4)
        })
    }
}
