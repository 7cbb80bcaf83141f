/*
 * Shows a welcome screen for a workflow conversation before the user moves on. createIntent copies
 * a UserBinder into a UserBinderVO, wraps it with Parcels and stores it in the extras, optionally
 * with a follow-up intent. onCreate reads both extras back, binds the views and chooses the button
 * layout based on whether a follow-up intent exists. It then hands the binder to WelcomePresenter
 * and registers itself as its WelcomeView, so the presenter drives showWorkflow, showLoading and
 * showError. Both the toolbar navigation and the jump button go through jumpAndFinish, and
 * onDestroy releases the presenter.
 */
package com.belrazo.mepsdk.chat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.feed.TeamAccess
import app.resources.LayoutRes
import app.resources.PluralRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.workflow.WelcomePresenter
import com.belrazo.mepsdk.workflow.WelcomeView
import com.belrazo.util.Log
import org.parceler.Parcels
import util.ordering.compareNullable

class FlowWelcomeActivity : BaseActivity(), WelcomeView {

    private lateinit var mPresenter: WelcomePresenter
    private lateinit var stepCountTv: TextView
    private lateinit var noStepsAssigneeTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var turnOnOffInfoTv: TextView

    private lateinit var cover: MXCoverView
    private lateinit var title: TextView
    private lateinit var avatar: MXCoverView
    private lateinit var nameView: TextView
    private lateinit var userTitle: TextView
    private lateinit var welcomeMsg: TextView

    private lateinit var mUserBinder: UserBinder

    /**
     * Set in both branches of onCreate before the presenter is attached, so the default true is
     * always overwritten; renderSteps reads it to decide whether any step rows are drawn.
     */
    private var hasJumpIntent = true

    companion object {
        @JvmStatic
        fun createIntent(context: Context, binder: UserBinder, jumpIntent: Intent?): Intent {
            val intent = Intent(context, FlowWelcomeActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val vo = UserBinderVO()
            vo.copyFrom(binder)
            // The keys "UserBinderVO" and "jump_intent" must match the ones read by
            // intentUserBinder and jumpIntent below.
            intent.putExtra("UserBinderVO", Parcels.wrap(vo))
            if (jumpIntent != null) {
                intent.putExtra("jump_intent", jumpIntent)
            }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_flow_welcome)

        val toolbar: MaterialToolbar = findViewById(ViewIds.toolbar)
        toolbar.setNavigationIcon(ResourceIdsMain.ic_toolbar_navigation)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(this@FlowWelcomeActivity, view) }

        // The binder is read before the presenter is created because initialize receives
        // mUserBinder.
        mUserBinder = intentUserBinder
        cover = findViewById(ViewIds.cover)
        title = findViewById(ViewIds.title)
        avatar = findViewById(ViewIds.user_avatar)
        nameView = findViewById(ViewIds.name)
        userTitle = findViewById(ViewIds.user_title)
        welcomeMsg = findViewById(ViewIds.tv_welcome_msg)
        stepCountTv = findViewById(ViewIds.tv_step_count)
        noStepsAssigneeTv = findViewById(ViewIds.no_steps_assign_to_you)
        moreCountTv = findViewById(ViewIds.tv_more_count)
        stepsLayout = findViewById(ViewIds.layout_steps)
        turnOnOffInfoTv = findViewById(ViewIds.tv_turn_off_on_info)

        val headerBackground: ImageView = findViewById(ViewIds.iv_header)
        val contentLayout: View = findViewById(ViewIds.layout_content)
        // Dark artwork is used only when the API level is at least Q and AndroidUtils.isDarkMode
        // returns true; every other case gets the light header and background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this)) {
            headerBackground.setImageResource(ResourceIdsMain.flow_welcome_header_dark)
            contentLayout.setBackgroundResource(ResourceIdsMain.flow_welcome_content_bg_dark)
        } else {
            headerBackground.setImageResource(ResourceIdsMain.flow_welcome_header)
            contentLayout.setBackgroundResource(ResourceIdsMain.flow_welcome_content_bg)
        }

        val jumpButton: Button = findViewById(ViewIds.btn_jump)
        val secondButton: Button = findViewById(ViewIds.btn_secondary)
        // The secondary button stays hidden in both branches.
        secondButton.visibility = View.GONE

        val jumpIntent = jumpIntent
        if (jumpIntent != null) {
            hasJumpIntent = true
            jumpButton.setOnClickListener { view ->
                onJumpClick(this@FlowWelcomeActivity, view)
            }
            jumpButton.visibility = View.VISIBLE
            turnOnOffInfoTv.visibility = View.GONE
        } else {
            hasJumpIntent = false
            jumpButton.visibility = View.GONE

            moreCountTv.visibility = View.GONE
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.GONE

            turnOnOffInfoTv.visibility = View.VISIBLE
        }

        // The presenter is attached only after every lateinit view and hasJumpIntent are assigned,
        // because reading an unassigned lateinit field throws.
        mPresenter = WelcomePresenter()
        mPresenter.initialize(mUserBinder)
        mPresenter.attachView(this)
    }

    override fun showWorkflow(workflow: Workflow) {
        // The header is filled from a new BinderEntity holding only this board id; the workflow
        // argument is used only for the step list.
        val boardId = mUserBinder.boardId
        val board = BinderEntity()
        board.objectId = boardId

        CoverViews.showConversationCover(cover, board)
        title.text = board.name

        CoverViews.showMemberAvatarOrSelf(avatar, board.owner, false)
        nameView.text = ActorNames.getDisplayName(board.owner)
        userTitle.text = MepUiUtil.getFullDisplayName(board.owner)

        val lastWorkflow = board.lastWorkflow
        // TextUtils.isEmpty treats null as empty, so a missing lastWorkflow or a blank message
        // both fall back to the default string.
        if (!TextUtils.isEmpty(lastWorkflow?.welcomeMessage)) {
            welcomeMsg.text = board.lastWorkflow?.welcomeMessage ?: ""
        } else {
            welcomeMsg.text = getString(StringRes.flow_welcome_default_message)
        }

        renderSteps(workflow)
    }

    private fun renderSteps(workflow: Workflow) {
        // Clears old rows and hides all three count views first, so a repeated call replaces the
        // list instead of adding more rows.
        stepsLayout.removeAllViews()
        moreCountTv.visibility = View.GONE
        noStepsAssigneeTv.visibility = View.GONE
        stepCountTv.visibility = View.GONE

        if (!hasJumpIntent) {
            return
        }

        val showSteps: MutableList<WorkflowStep> = ArrayList()
        // Steps are sorted by orderNumber before filtering, so the first three shown follow that
        // order.
        val steps = workflow.activeSteps.sortedWith(WorkflowComparator())
        for (step in steps) {
            val assignees = step.getAssignees()
            // A step is kept if at least one assignee matches: board-member-type assignees through
            // TeamAccess.isTeamMember on their teamId, all others through isMyself2.
            val needStep = assignees.filter {
                if (it.isBoardMemberType) {
                    TeamAccess.isTeamMember(it.teamId)
                } else {
                    it.isMyself2
                }
            }
            if (needStep.isNotEmpty()) {
                showSteps.add(step)
            }
        }

        if (showSteps.isEmpty()) {
            noStepsAssigneeTv.visibility = View.VISIBLE
            stepCountTv.visibility = View.GONE
        } else {
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.VISIBLE

            val count = showSteps.size
            // The count selects the plural form and also fills the format argument.
            stepCountTv.text = resources.getQuantityString(PluralRes.flow_welcome_step_count, count, count)

            // Only the first three steps are listed; the rest are shown as a count
            if (count > 3) {
                moreCountTv.visibility = View.VISIBLE
                // With 5 matching steps, the count text uses 5, this label gets 5 - 3 = 2, and
                // only rows 0 to 2 are inflated below.
                moreCountTv.text = resources.getString(StringRes.flow_welcome_more_count, count - 3)
            }

            for (i in showSteps.indices) {
                if (i < 3) {
                    val step = showSteps.get(i)
                    // Inflating with a null parent ignores the root's XML layout params; addView
                    // then gives the row the LinearLayout's default params.
                    val root: View = LayoutInflater.from(this).inflate(LayoutRes.item_flow_welcome_step, null)
                    val nameView: TextView = root.findViewById(ViewIds.tv_step_name)
                    nameView.text = step.getName()

                    val iconView: ImageView = root.findViewById<ImageView>(ViewIds.iv_step_icon)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this)) {
                        iconView.setImageResource(ResourceIdsMain.ic_flow_step_dark)
                    } else {
                        iconView.setImageResource(ResourceIdsMain.ic_flow_step)
                    }
                    stepsLayout.addView(root)
                }
            }
        }
    }

    override fun showError(errorCode: Int, message: String?) {
        // Errors are only logged, and the screen is left as it is.
        Log.e("WorkflowFragment", "onBinderLoadError: code=" + errorCode + ", message=" + message)
    }

    override fun showLoading() {
        showProgress()
    }

    /**
     * Closes without starting the jump intent, unlike jumpAndFinish.
     */
    fun onFinishRequested() {
        finish()
    }

    override fun onDestroy() {
        // The view is detached before the presenter is cleaned up, and both happen before the
        // superclass teardown.
        mPresenter.detachView()
        mPresenter.cleanup()
        super.onDestroy()
    }

    private val jumpIntent: Intent?
        get() {
            val intent: Intent = getIntent()

            // API 33 and later use the type-checked overload; older versions use the untyped call
            // plus a safe cast, so a missing extra or one that is not an Intent yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return intent.getParcelableExtra(
                "jump_intent",
                Intent::class.java
            )
            else return intent.getParcelableExtra<Parcelable>("jump_intent") as? Intent
        }

    private val intentUserBinder: UserBinder
        get() {
            val intent: Intent = getIntent()

            val parcelable: Parcelable?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) parcelable = intent.getParcelableExtra(
                "UserBinderVO",
                Parcelable::class.java
            ) else parcelable = intent.getParcelableExtra<Parcelable?>("UserBinderVO")

            // Reverses the Parcels.wrap done in createIntent and converts the VO back into a
            // UserBinder.
            return Parcels.unwrap<UserBinderVO>(parcelable).toUserBinder()
        }

    private fun jumpAndFinish() {
        // Re-reads the extra from the activity's intent on each call instead of using a cached
        // value.
        val jumpIntent = jumpIntent
        if (jumpIntent != null) {
            // When there is no follow-up intent, the activity just closes.
            this@FlowWelcomeActivity.startActivity(jumpIntent)
        }
        this@FlowWelcomeActivity.finish()
    }

    /**
     * Orders steps by orderNumber through compareNullable; how null numbers are placed depends on
     * that helper.
     */
    class WorkflowComparator : Comparator<WorkflowStep> {
        override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
            return compareNullable(o1.orderNumber, o2.orderNumber)
        }
    }

    /**
     * The toolbar navigation does the same as the jump button: it starts any follow-up intent and
     * then finishes.
     */
    private fun onNavigationClick(activity: FlowWelcomeActivity, view: View) {
        activity.jumpAndFinish()
    }

    private fun onJumpClick(activity: FlowWelcomeActivity, view: View) {
        activity.jumpAndFinish()
    }
}
