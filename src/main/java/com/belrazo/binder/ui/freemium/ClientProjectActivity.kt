/*
 * A project screen that puts a timeline fragment in a navigation drawer and shows an empty-state
 * panel when the user has no projects. The base FreemiumProjectActivity drives setup through
 * hooks. onCreate here reads emptyView right after super.onCreate, so onSetupExtra must already
 * have run by then, or the lateinit access throws. onDataPending and onDataReady pick a new
 * project when the current one is missing or deleted. refreshEmptyView then shows or hides the
 * panel and locks or unlocks the drawer. Drawer clicks and new intents close the drawer, then
 * switch projects through the view model.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.feed.CoreManager
import app.resources.LayoutRes
import app.resources.MepClient
import app.resources.ViewIds
import app.settings.AppSettings
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.helpers.AvatarDrawableFactory
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.timeline.TimelineFragment
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import org.parceler.Parcels

class ClientProjectActivity : FreemiumProjectActivity(), TimelineFragment.TimelineListener {
    /**
     * Set in onSetupDrawer, either reused by tag from the fragment manager or newly created; null
     * before that hook runs.
     */
    private var timelineFragment: TimelineFragment? = null
    /**
     * Inflated from the stub in onSetupExtra; holds the company logo, name, avatar and settings
     * button used below.
     */
    private lateinit var emptyView: View
    private lateinit var companyLogoView: ShapeableImageView
    private lateinit var companyNameView : TextView
    private lateinit var orgNameView: TextView
    private lateinit var orgLogoView: ShapeableImageView
    private lateinit var avatarView: MXCoverView
    /**
     * Runs the delayed project switch on the main thread after the drawer close request.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: set LOCK_MODE_UNDEFINED")
        // Unlocks the drawer at start; refreshEmptyView locks it closed later if there turn out to
        // be no projects.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        companyLogoView = emptyView.findViewById(ViewIds.company_logo)
        refreshLogo(companyLogoView)
        companyNameView = emptyView.findViewById(ViewIds.company_name)
        // The same brand name fills both the empty panel and the header title below.
        val companyName = CoreManager.getInstance().orgManager.currentOrg.orgConfigBrandNameOrName
        companyNameView.setText(companyName)
        avatarView = emptyView.findViewById(ViewIds.profile_avatar)
        CoverViews.showMemberAvatarOrSelf(
            avatarView,
            MyProfileInteractorImpl.getInstance().currentUser,
            false
        )
        emptyView.findViewById<View>(ViewIds.btn_account_settings).setOnClickListener { v ->
            handleSettingsClick(this)
        }
        // The !! makes a layout without the header views fail right here rather than later.
        orgNameView = findViewById<TextView>(ViewIds.header_title)!!
        orgNameView.setText(companyName)
        orgLogoView = findViewById<ShapeableImageView>(ViewIds.header_logo)!!
        refreshLogo(orgLogoView)
    }

    /**
     * Keeps the timeline's selection in step with the project the base class just set up.
     */
    override fun onSetupSelected(project: UserBinder) {
        Log.d(TAG, "onSetupSelected: ")
        timelineFragment?.let {
            it.setSelectedProject(project)
        }
        updateUI()
    }

    /**
     * When isBoardType100 is true, only the empty-state check runs. Otherwise the header is reset,
     * the workspace is hidden, the drawer is unlocked, and any workflow or chat fragment is
     * removed, so no stale content stays on screen.
     */
    override fun onSetupNoop(project: UserBinder) {
        Log.d(TAG, "onSetupNoop: ")
        if (project.isBoardType100) {
            refreshEmptyView()
        } else {
            getProjectHeader().update(false, false)
            wsContainer.visibility = View.GONE
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)

            val workflowFragment = workflowFragment
            workflowFragment?.let {
                supportFragmentManager.beginTransaction()
                    .remove(it)
                    .commit()
            }

            val binderFragment = chatFragment
            binderFragment?.let {
                supportFragmentManager.beginTransaction()
                    .remove(it)
                    .commit()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: ")
        // setIntent makes later getIntent calls return this intent rather than the one that
        // started the activity.
        setIntent(intent)
        intent?.let {
            // Expects a Parcels-wrapped UserBinderVO extra; when unwrapping yields null, nothing
            // happens.
            val userBinderVO: UserBinderVO? =
                Parcels.unwrap<UserBinderVO>(it.getParcelableExtra("UserBinderVO"))
            userBinderVO?.let {
                val chat = userBinderVO.toUserBinder()
                // Reuses the drawer click path, so the switch also happens 200 ms later.
                onChatClicked(chat)
            }
        }
    }

    override fun onResume() {
        // Opens the drawer before super.onResume when the current project is empty yet other
        // projects exist.
        if (viewModel.isEmptyProject && viewModel.hasProjects()) {
            drawerLayout.openDrawer(Gravity.START)
        }
        super.onResume()
    }

    override fun onDataPending() {
        // A missing or deleted board triggers a new choice; otherwise the binder's own isDeleted
        // is checked too. Either way, refreshEmptyView runs afterwards.
        if (viewModel.board == null || viewModel.board?.isDeleted() == true) {
            Log.d(
                TAG,
                "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
            )
            viewModel.chooseProject()
        } else {
            val chat = viewModel.binder
            chat?.let {
                if (it.isDeleted) {
                    Log.d(
                        TAG,
                        "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
                    )
                    viewModel.chooseProject()
                }
            }
        }
        refreshEmptyView()
    }

    override fun onDataReady() {
        Log.d(TAG, "onChatDataReady: ")
        // Unlike onDataPending, only the board is checked here, not the binder.
        if (viewModel.board == null || viewModel.board?.isDeleted() == true) {
            Log.d(
                TAG,
                "onChatDataReady: no projects or the current project is deleted, will pick new one."
            )
            viewModel.chooseProject()
        }
        refreshEmptyView()
    }

    /**
     * The bottom system inset becomes the panel's bottom margin, so the panel ends above the bars
     * at the bottom of the screen.
     */
    override fun onApplyInsets(v: View, windowInsets: WindowInsetsCompat, insets: Insets) {
        val params = emptyView.layoutParams as CoordinatorLayout.LayoutParams
        params.bottomMargin = insets.bottom
        emptyView.layoutParams = params
    }

    override fun onSetupExtra() {
        Log.d(TAG, "initEmptyView: ")
        // A ViewStub can be inflated only once, so this hook must run a single time per activity
        // instance.
        val stub = emptyViewStub
        stub.setLayoutResource(LayoutRes.layout_empty_projects)
        val emptyView = stub.inflate()
        this.emptyView = emptyView
    }

    override fun onSetupDrawer() {
        Log.d(TAG, "addDrawerContent: show timeline as drawer content")
        // Looking up by tag first lets a recreated activity reuse the restored timeline instead of
        // adding a second copy.
        var fragment = supportFragmentManager.findFragmentByTag("fragment_timeline")
        timelineFragment = fragment as? TimelineFragment
        if (timelineFragment == null) {
            fragment = MepClient.createTimelineFragment()
            timelineFragment = fragment as TimelineFragment
            supportFragmentManager.beginTransaction()
                .add(ViewIds.drawer_content, timelineFragment!!, "fragment_timeline")
                .commit()
        }
        // The listener is set on both paths, so clicks reach this activity whether the fragment
        // was restored or newly created.
        timelineFragment!!.setListener7(this)
    }

    override fun onChatClicked(binder: UserBinder?) {
        // A null binder is ignored; otherwise the drawer closes and the switch runs 200 ms later
        // on the main thread.
        binder?.let {
            drawerLayout.closeDrawer(Gravity.START)
            mainHandler.postDelayed({ switchProject(it) }, 200L)
        }
    }

    override fun onMeetJoinClicked(binder: UserBinder?) {}

    /**
     * With projects, the panel is hidden and the drawer is unlocked. Without projects, the panel
     * shows, the workspace is hidden, and the drawer is locked closed so it cannot be swiped open.
     */
    private fun refreshEmptyView() {
        if (viewModel.hasProjects()) {
            emptyView.visibility = View.GONE
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_UNDEFINED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } else {
            emptyView.visibility = View.VISIBLE
            wsContainer.visibility = View.GONE
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_LOCKED_CLOSED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    private fun switchProject(binder: UserBinder) {
        viewModel.openPrimaryProject(binder)
    }

    private fun handleSettingsClick(activity: ClientProjectActivity) {
        activity.openAccountSettings()
    }

    /**
     * With no square logo on the org, an initials drawable on a circle background is shown. With a
     * logo and a non-empty customerUrl, Glide loads that URL, not the logo field, into LogoTarget.
     */
    private fun refreshLogo(view: ShapeableImageView) {
        Log.d(TAG, "refreshLogo: ")
        val org = CoreManager.getInstance().orgManager.currentOrg
        if (!TextUtils.isEmpty(org.mainColorSquareLogo)) {
            val url = AppSettings.getInstance().customerUrl
            if (TextUtils.isEmpty(url)) {
                AppSettings.getInstance()
                    .removeCallback(object : EntityBase.PropertyListener {
                        override fun onIntProperty(name: String, oldValue: Int, newValue: String?) {
                            val factory = AvatarDrawableFactory.Companion
                            view.setBackgroundDrawable(factory.createCircleBackground(this@ClientProjectActivity, view))
                            view.setImageDrawable(factory.createInitialsDrawable(this@ClientProjectActivity, org))
                        }

                        override fun onLongProperty(
                            name: String,
                            oldValue: Long,
                            newValue: Long,
                        ) {
                        }

                        override fun onStringProperty(
                            name: String?,
                            value: String?,
                        ) {
                            refreshLogo(view)
                        }
                    })
            } else {
                val options =
                    RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                // Glide.with(this) ties the request to the activity lifecycle, so it is cleared
                // when the activity is destroyed.
                Glide.with(this)
                    .load(url)
                    .apply(options)
                    .into(LogoTarget(view))
            }
        } else {
            val factory = AvatarDrawableFactory.Companion
            view.setBackgroundDrawable(factory.createCircleBackground(this, view))
            view.setImageDrawable(factory.createInitialsDrawable(this, org))
        }
    }

    private fun openAccountSettings() {
        Log.d(TAG, "performAccountSettings: ")
        val member = MyProfileInteractorImpl.getInstance().currentUser
        // Opens the account settings screen for the signed-in user, the same member shown in the
        // empty panel's avatar.
        val intent = ProfileDetailsActivity.createAccountSettingsIntent(this, member)
        startActivity(intent)
    }

    companion object {
        private const val TAG = "ClientProjectActivity"

        /**
         * JvmStatic lets Java callers use createIntent without going through Companion.
         */
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, ClientProjectActivity::class.java)
    }
}
