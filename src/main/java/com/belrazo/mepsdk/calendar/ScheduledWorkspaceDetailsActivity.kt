/*
 * Shows the details of one scheduled workspace: its cover, name, sequence info, start date and
 * time, repeat rule, and two member lists (assignees and viewers). onCreate reads a UserBinder
 * from the "UserBinderVO" extra that createIntent writes. It then finds the views, builds both
 * adapters with a shared click listener and hands the binder to ScheduledWorkspaceViewModel. The
 * view model's LiveData streams then fill the views. App bar scrolling fades two cover masks in
 * opposite directions. An EventBus ActionResult with code 239 that lists this binder closes the
 * screen.
 */
package com.belrazo.mepsdk.calendar

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import app.feed.model.ActionResult
import app.flags.FlagManager
import app.resources.ChatFeature
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.schedule.ScheduledWorkspaceViewModel
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

/**
 * Implements OnOffsetChangedListener itself, so the app bar reports every collapse offset straight
 * to onOffsetChanged.
 */
class ScheduledWorkspaceDetailsActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapseCoverGroup: View
    private lateinit var expandCoverMask: View
    private lateinit var collapseCoverMask: View
    private lateinit var backView: AppCompatImageView
    private lateinit var coverView: MXCoverView
    private lateinit var assigneesLayout: View
    private lateinit var assigneesCountView: TextView
    private lateinit var viewersLayout: View
    private lateinit var viewersView: RecyclerView
    private lateinit var viewersCountView: TextView
    private lateinit var nameView: TextView
    private lateinit var infoView: TextView
    private lateinit var dateView: TextView
    private lateinit var timeView: TextView
    private lateinit var repeatRuleLayout: View
    private lateinit var repeatRuleView: TextView
    private lateinit var assigneesView: RecyclerView
    private lateinit var toolbarCoverView: MXCoverView

    /**
     * Loaded once in onCreate; onOffsetChanged reuses only its red, green and blue channels and
     * supplies its own alpha each time.
     */
    private var themeColor: Int = 0

    private lateinit var userBinder: UserBinder
    private lateinit var viewModel: ScheduledWorkspaceViewModel

    /**
     * Both adapters are created in onCreate before any LiveData callback can arrive, so the safe
     * calls on them only matter before that point.
     */
    private var assigneesAdapter: CalendarItemAdapter? = null
    private var viewersAdapter: CalendarItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_scheduled_workspace_details)

        // Registration here is paired with unregister in onDestroy, so onSubscribeEvent is called
        // only while the activity exists.
        EventBus.getDefault().register(this)
        viewModel = ViewModelProvider(this).get(ScheduledWorkspaceViewModel::class.java)
        // Observers are attached before the views below are found, which works because LiveData
        // delivers values only once the lifecycle is STARTED, after onCreate has finished.
        observeViewModel()
        val args = intent.extras
        // Precondition: the intent must carry a Parceler-wrapped UserBinderVO under this key, as
        // createIntent provides; it is converted back to a UserBinder that the rest of the class
        // reads.
        userBinder = Parcels.unwrap<UserBinderVO>(args?.getParcelable("UserBinderVO")).toUserBinder()

        val toolbar = findViewById<Toolbar>(ViewIds.scheduled_workspace_details_toolbar)
        toolbar.title = null
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        collapseCoverGroup = findViewById(ViewIds.fl_scheduled_workspace_collapse_group)
        backView = findViewById(ViewIds.iv_scheduled_workspace_toolbar_back)
        // The toolbar's home and title display are turned off above, so this custom back icon is
        // the toolbar's only way to close the screen.
        backView.setOnClickListener(View.OnClickListener { _: View? -> finish() })

        appBarLayout = findViewById(ViewIds.abl_scheduled_workspace)
        appBarLayout.addOnOffsetChangedListener(this)

        coverView = findViewById(ViewIds.scheduled_workspace_cover)
        expandCoverMask = findViewById(ViewIds.v_scheduled_workspace_expand_cover_mask)
        toolbarCoverView = findViewById(ViewIds.cover_scheduled_workspace_toolbar)
        collapseCoverMask = findViewById(ViewIds.v_scheduled_workspace_collapse_cover_mask)

        themeColor = resources.getColor(ColorRes.scheduled_workspace_cover_mask)

        assigneesAdapter = CalendarItemAdapter(this, userBinder)
        viewersAdapter = CalendarItemAdapter(this, userBinder)
        // One listener serves both lists, so assignees and viewers open profiles in exactly the
        // same way; long clicks do nothing.
        val listener: CalendarItemAdapter.ItemListener = object : CalendarItemAdapter.ItemListener {
            override fun onItemLongClick(view: View?, item: BoardUser?) {
                // ignore
            }

            override fun onItemClick(item: BoardUser?) {
                // The non-null assertion assumes the adapter never passes a null item.
                // Board-member-type entries open a team profile; any other entry opens a personal
                // profile only if it is neither disabled nor deleted.
                if (item!!.isBoardMemberType) {
                    startActivity(
                        TeamProfileDetailsActivity.newBinderIntent(
                            this@ScheduledWorkspaceDetailsActivity,
                            item.userGroup,
                            viewModel.currentBinder,
                            true
                        )
                    )
                } else if (!item.isDisabled && !item.isBoardUserDeleted) {
                    // Profile details are gated by a feature flag; when the flag is off, clicking
                    // a non-team member does nothing.
                    if (!FlagManager.getInstance().isEnabled(ChatFeature.show_profile_details)) {
                        return
                    }
                    // In an inbox binder, active guests get no profile screen.
                    if (userBinder.isInbox && item.isActiveGuest) {
                        return
                    }

                    val intent = ProfileDetailsActivity.createBinderObjectIntent(
                        this@ScheduledWorkspaceDetailsActivity,
                        item,
                        viewModel.currentBinder,
                        true,
                        true
                    )
                    this@ScheduledWorkspaceDetailsActivity.startActivity(intent)
                }
            }
        }
        assigneesAdapter!!.setListener(listener)
        viewersAdapter!!.setListener(listener)

        assigneesCountView = findViewById(ViewIds.scw_assignees_count)
        assigneesView = findViewById(ViewIds.scw_assignees_recyclerView)
        assigneesView.setLayoutManager(FixedLinearLayoutManager(this))
        // Nested scrolling is disabled so that each list scrolls with the surrounding page rather
        // than on its own.
        assigneesView.setNestedScrollingEnabled(false)
        assigneesView.setAdapter(assigneesAdapter)

        viewersCountView = findViewById(ViewIds.scw_viewers_count)
        viewersView = findViewById(ViewIds.scw_viewers_recyclerView)
        viewersView.setLayoutManager(FixedLinearLayoutManager(this))
        viewersView.setNestedScrollingEnabled(false)
        viewersView.setAdapter(viewersAdapter)

        nameView = findViewById(ViewIds.sc_workspace_name)
        infoView = findViewById(ViewIds.sc_workspace_info)
        dateView = findViewById(ViewIds.tv_sc_date)
        timeView = findViewById(ViewIds.tv_sc_time)
        repeatRuleView = findViewById(ViewIds.tv_sc_rrule)
        repeatRuleLayout = findViewById(ViewIds.layout_rrule)

        assigneesLayout = findViewById(ViewIds.layout_assignees)
        viewersLayout = findViewById(ViewIds.layout_viewers)

        // Called last, once every view and adapter above is in place.
        viewModel.initialize(userBinder)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Releases the view model's resources after unsubscribing, matching initialize in
        // onCreate.
        viewModel.dispose()
    }

    private fun observeViewModel() {
        viewModel.binderData.observe(this, Observer<BinderEntity> { binder: BinderEntity ->
            bindWorkspace(binder)
        })
        viewModel.teamMembers.observe(this, Observer<List<BoardUser>> { members: List<BoardUser> ->
            updateAssignees(members)
        })
        viewModel.otherMembers.observe(this, Observer<List<BoardUser>> { members: List<BoardUser> ->
            updateViewers(members)
        })
        viewModel.membersCount.observe(this, Observer<Int> { count: Int ->
            setViewersCount(count)
        })
        // Presence data changes how rows are drawn, not which rows exist, so both adapters are
        // simply redrawn.
        viewModel.presenceReady.observe(this, Observer<Boolean> {
            viewersAdapter?.notifyDataSetChanged()
            assigneesAdapter?.notifyDataSetChanged()
        })
    }

    /**
     * With an empty list the whole section is hidden and the adapter keeps its previous items.
     * With three users, the plural resource is picked with quantity 3 and formatted with 3.
     */
    private fun updateAssignees(users: List<BoardUser>) {
        val size = users.size
        if (size > 0) {
            assigneesLayout.visibility = View.VISIBLE
            assigneesCountView.text = ApplicationDelegate.getQuantityString2(
                PluralRes.assignee_count,
                size,
                size
            )
            assigneesAdapter?.setItems(users)
        } else {
            assigneesLayout.visibility = View.GONE
        }
    }

    /**
     * Same rules as updateAssignees, applied to the viewers section with the viewer plural.
     */
    private fun updateViewers(users: List<BoardUser>) {
        val size = users.size
        if (size > 0) {
            viewersLayout.visibility = View.VISIBLE
            viewersCountView.text = ApplicationDelegate.getQuantityString2(
                PluralRes.viewer_count,
                size,
                size
            )
            viewersAdapter?.setItems(users)
        } else {
            viewersLayout.visibility = View.GONE
        }
    }

    /**
     * Overwrites the count text that updateViewers set from the list size, using the view model's
     * membersCount instead, so the header shows whichever value arrived last. It does not change
     * the section's visibility.
     */
    private fun setViewersCount(count: Int) {
        viewersCountView.text = ApplicationDelegate.getQuantityString2(
            PluralRes.viewer_count,
            count,
            count
        )
    }

    /**
     * The cover, name and sequence come from the BinderEntity, while the start time and repeat
     * rule come from the UserBinder unwrapped in onCreate.
     */
    private fun bindWorkspace(binder: BinderEntity) {
        CoverViews.showConversationCover(coverView, binder)
        CoverViews.showConversationCover(toolbarCoverView, binder)
        nameView.text = BinderUtil.getEntityDisplayName(binder)
        infoView.text = getString(
            StringRes.scheduled_workspace_info,
            binder.lastWorkflow.sequence
        )
        val startTime = BinderUtil.getStartTime(userBinder)
        dateView.text = CountFormatter.formatDate(startTime)
        // The time uses the device's time format flag, combined with FORMAT_SHOW_TIME.
        timeView.text = DateUtils.formatDateTime(
            this,
            startTime,
            AndroidUtils.getTimeFormatFlag(this) or DateUtils.FORMAT_SHOW_TIME
        )

        // A null or empty rrule hides the repeat section. Otherwise the section is shown before
        // parsing, so if any later check fails it stays visible with its previous text.
        if (!userBinder.rrule.isNullOrEmpty()) {
            repeatRuleLayout.visibility = View.VISIBLE
            // show repeat rule
            val repeatManager = ApplicationDelegate.getInstance().uiHost
            if (repeatManager != null) {
                val parser = repeatManager.recurrenceRule
                val repeatEntity = parser.fromRRule(userBinder.rrule)
                // Entities with freqType 0, or rules that fail to parse, leave the repeat text
                // unchanged.
                if (repeatEntity != null && repeatEntity.freqType != 0) {
                    var repeatDesc = BinderUtil.getRepeatDescription(repeatEntity)
                    var endDateStr: String?
                    if (repeatEntity.endType != 4) {
                        endDateStr = DateUtils.formatDateTime(this, repeatEntity.endDate.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
                    } else {
                        endDateStr = this.getString(StringRes.repeat_no_end)
                    }

                    // The end line is appended after a space and newline, so the rule description
                    // and its end appear on two lines.
                    repeatDesc += " \n" + this.getString(StringRes.repeat_end_format, endDateStr)
                    repeatRuleView.text = repeatDesc
                }
            }
        } else {
            repeatRuleLayout.visibility = View.GONE
        }
    }

    /**
     * Worked example with totalScrollRange 400: at offset 100, scroll is 0.25 and alpha is 63;
     * alpha2 is min(300*2, 255) = 255; and 100 <= 200 keeps the collapsed group invisible. At
     * offset 350, alpha is 223 and alpha2 is 100, and the group is shown. At offset 400, alpha is
     * 255 and alpha2 is 0.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val offset = Math.abs(verticalOffset)
        val total = appBarLayout.totalScrollRange
        val scroll = offset.toFloat() / total
        val alpha = (scroll * 255).toInt()
        Log.v("ScheduledWorkspaceDetailsActivity", "scroll={}, alpha={}", scroll, alpha)
        // the expanded cover mask darkens and the collapsed cover mask clears as the bar collapses
        val bgColor = Color.argb(alpha, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
        // Stays at 255 until fewer than 128 pixels of scroll remain, then drops by 2 per pixel to
        // 0 when the bar is fully collapsed.
        val alpha2 = Math.min(Math.max(total - offset, 0) * 2, 255)
        val bgColor2 = Color.argb(alpha2, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
        // The collapsed group appears only past half of the scroll range, and its mask colour is
        // updated only while it is visible.
        val middle = total / 2
        if (offset <= middle) {
            collapseCoverGroup.visibility = View.INVISIBLE
        } else {
            collapseCoverGroup.visibility = View.VISIBLE
            collapseCoverMask.setBackgroundColor(bgColor2)
        }
        expandCoverMask.setBackgroundColor(bgColor)
    }

    @Subscribe
    fun onSubscribeEvent(result: ActionResult) {
        // close the screen once this binder shows up in the event's binder list
        if (result.code == 239) {
            var found: UserBinder? = null
            // The payload is cast unchecked to a list of UserBinder; a null payload means nothing
            // can match.
            val binders: List<UserBinder>? = if (result.payload != null) result.payload as MutableList<UserBinder> else null
            if (binders != null) {
                for (binder in binders) {
                    // A match needs both objectId and id to equal those of the binder shown here.
                    if (binder.objectId == userBinder.objectId && binder.id == userBinder.id) {
                        found = binder
                        break
                    }
                }
            }
            if (found == null) {
                return
            }
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder): Intent {
            val intent = Intent(context, ScheduledWorkspaceDetailsActivity::class.java)
            val vo = UserBinderVO()
            vo.copyFrom(userBinder)
            intent.putExtra("UserBinderVO", Parcels.wrap<Any>(vo))
            return intent
        }
    }
}
