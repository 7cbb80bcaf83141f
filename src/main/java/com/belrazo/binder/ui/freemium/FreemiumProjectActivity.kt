/*
 * Hosts one project screen: a collapsing header app bar, plus a bottom sheet whose Chat, Docs and
 * Meet tabs sit over a workflow fragment and a chat fragment. onCreate wires the views, insets,
 * receivers and view models. It then loads the project from the intent or reuses the retained view
 * model's binder. Each completed projectLiveData result goes through showProject, which rebuilds
 * the fragments and tabs and attaches this activity as the view model's InviteView, so later
 * changes come back through callbacks such as updateUI and onMembersChanged. The insets callback
 * records windowInsets, which adjustAppBarLayout and tabHeightOffset read later. The app bar
 * offset listener keeps scrimVisible in step with the header. Tab selection stores
 * viewModel.tabId, and the bottom sheet callback uses it to restore the tab when the sheet
 * expands.
 */
package com.belrazo.binder.ui.freemium

import app.feed.model.ActionResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Point
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Size
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowInsets
import android.widget.Button
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.BaseActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.PresenceInteractor
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.model.ChatImpl
import com.belrazo.mepsdk.chat2.ChatWrapper
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.domain.OpenChatSetting
import com.belrazo.mepsdk.header.BinderEditFragment
import com.belrazo.mepsdk.header.ProjectHeaderViewHelper
import com.belrazo.mepsdk.header.ProjectViewModel
import app.livechat.MEPClientDelegate
import com.belrazo.mepsdk.meetcalendar.MeetListViewModel
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.util2.BadgeDrawable
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.mepsdk.util2.MemberPermissionUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.workflow.InviteView
import com.belrazo.mepsdk.workflow.WorkflowFragment
import app.feature.MeetFeatureConfig
import app.feed.ConversationManager
import app.feed.CoreManager
import dialog.AlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import app.binder.BinderFragment
import insets.InsetsUtils
import insets.WindowInsetsCallback
import org.parceler.Parcels
import core.ResourceUtil
import app.chatmodel.AsyncResult
import app.resources.ClientInternal
import app.resources.FeatureFlags
import app.resources.MepClient
import app.resources.R
import com.google.android.material.elevation.SurfaceColors
import theme.ThemeColors
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Open base activity: subclasses customise it through the empty onSetup hooks and onApplyInsets,
 * while the InviteView methods are driven by ProjectViewModel after attachView(this).
 */
open class FreemiumProjectActivity : BaseActivity(), InviteView, TabLayout.OnTabSelectedListener {

    companion object {
        private const val TAG = "AbsProjectActivity"
    }

    // Common
    protected lateinit var viewModel: ProjectViewModel

    /**
     * These four views are looked up by findViews, which showProject calls first, so the updateUI
     * path must not run before showProject or lateinit access throws.
     */
    private lateinit var workspaceTitleView: AppCompatTextView
    private lateinit var workspaceSubtitleView: AppCompatTextView
    private lateinit var workspaceCoverView: MXCoverView
    /**
     * Nullable and null until findViews runs; the app bar offset listener uses a safe call, so
     * title toggling is skipped until then.
     */
    private var toolbarTitleLayout: ConstraintLayout? = null
    private lateinit var headerView: View
    private lateinit var headerViewHelper: ProjectHeaderViewHelper

    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    /**
     * Draws the unread-message count; fed once from MepClient in onCreate and afterwards by
     * unreadCountReceiver.
     */
    private lateinit var badgeNavigationDrawable: BadgeDrawable

    private lateinit var docsTab: TabLayout.Tab
    private lateinit var chatTab: TabLayout.Tab
    /**
     * Exists only while Meet is enabled or the binder has meets; reset to null whenever the tab
     * row is rebuilt so setupMeetTab creates a fresh tab.
     */
    private var meetTab: TabLayout.Tab? = null
    private lateinit var tabs: TabLayout

    private lateinit var toolbarLayout: CollapsingToolbarLayout
    private lateinit var toolbar: MaterialToolbar
    protected lateinit var appBarLayout: AppBarLayout

    /**
     * Lazy because toolbar is lateinit; the first read must come after onCreate has assigned
     * toolbar.
     */
    private val scrimColor: Int by lazy {
        ThemeColors.getColor(toolbar, R.attr.toolbarIconColor)
    }
    /**
     * 72 dp fallback for the tab row height, used for the peek height while tabs has not been
     * measured and reports 0.
     */
    private val defaultTabHeight: Int by lazy {
        UiUtils.dpToPx(this, 72f)
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy; a missing
     * count extra passes 0 to updateBadgeCount.
     */
    private val unreadCountReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED" == intent.action) {
                val unreadCount = intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0)
                updateBadgeCount(unreadCount)
            }
        }
    }

    private val unarchivedTextReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.belrazo.action.SHOW_UNARCHIVED_TEXT" == intent.action) {
                // Chooses the channel text when the binder has a channel type and the chat text
                // otherwise, including when there is no binder; tabHeightOffset lifts the snackbar
                // above the tab bar.
                SnackbarUtils.showSnackbarWithBottomMargin(
                    window.decorView,
                    if (viewModel.binder?.let { BinderUtil.hasChannelType(it) } == true)
                        R.string.channel_unarchived else R.string.chat_unarchived,
                    -1,
                    tabHeightOffset
                )
            }
        }
    }

    private lateinit var navigationDrawer: NavigationView
    protected lateinit var drawerLayout: DrawerLayout

    /**
     * Both fragment references are exposed read-only to subclasses and are set only in
     * showProject, either recovered from the fragment manager or newly created.
     */
    protected var workflowFragment: WorkflowFragment? = null
        private set
    protected var chatFragment: BinderFragment? = null
        private set
    protected lateinit var wsContainer: View
    protected lateinit var bottomDrawer: View
    /**
     * Controls the bottom drawer; its peek height and max height are recomputed on every new
     * insets value, and collapsing or expanding it drives tab rebuilding and header scrolling.
     */
    private lateinit var bsBehavior: BottomSheetBehavior<View>
    /**
     * Last insets handled by the insets callback, null until the first dispatch; compared to skip
     * repeated values and read by adjustAppBarLayout and tabHeightOffset.
     */
    private var windowInsets: Insets? = null

    private lateinit var meetListViewModel: MeetListViewModel
    /**
     * Last scrim state reported to notifyScrimVisibilityChange, so icon and status-bar colors
     * change only on transitions, not on every offset event.
     */
    private var scrimVisible = false
    private var button: Button? = null
    protected lateinit var emptyViewStub: ViewStub
    /**
     * Replaced in onCreate by the feed_id extra, which may be null, and consumed once by
     * flushPendingFeed, which resets it to the empty string.
     */
    private var pendingFeedId: String? = ""

    /**
     * Builds the whole screen in a fixed order: views and listeners first, then the insets
     * callback, then loading the project, because showProject needs bsBehavior, tabs,
     * headerViewHelper and meetListViewModel to exist already.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the system bars; the insets callback below then pads and sizes
        // the affected views by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.setContentView(R.layout.activity_workspace)
        emptyViewStub = findViewById(R.id.empty_view_stub)
        // Runs before the receivers, view models and views are set up, so an override must not
        // touch lateinit fields such as viewModel or tabs.
        onSetupExtra()

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                unreadCountReceiver,
                IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED")
            )
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                unarchivedTextReceiver,
                IntentFilter("com.belrazo.action.SHOW_UNARCHIVED_TEXT")
            )

        viewModel = ViewModelProvider(this).get(ProjectViewModel::class.java)
        // Only COMPLETED results reach showProject; loading, failed and IDLE states are logged and
        // ignored.
        viewModel.projectLiveData.observe(this) { res ->
            if (res.state == AsyncResult.RequestState.COMPLETED) {
                val data = res.data
                showProject(data)
            } else {
                Log.d(TAG, "onCreate: ignore it!")
            }
        }
        val meetListVM = ViewModelProvider(this).get(MeetListViewModel::class.java)
        meetListViewModel = meetListVM
        // Any created, updated or changed meet that completes triggers refreshMeetBadgeCount,
        // whose result arrives here and updates the Meet tab badge.
        meetListVM.getMeetBadgeCount().observe(this) {
            updateMeetBadge(it)
        }
        meetListVM.getCreatedMeets().observe(this) {
            if (it.state == AsyncResult.RequestState.COMPLETED) {
                meetListVM.refreshMeetBadgeCount()
            }
        }
        meetListVM.getUpdatedMeets().observe(this) {
            if (it.state == AsyncResult.RequestState.COMPLETED) {
                meetListVM.refreshMeetBadgeCount()
            }
        }
        meetListVM.getChangedMeets().observe(this) {
            if (it.state == AsyncResult.RequestState.COMPLETED) {
                meetListVM.refreshMeetBadgeCount()
            }
        }

        drawerLayout = findViewById(R.id.drawer)
        Log.d(TAG, "onCreate: set LOCK_MODE_LOCKED_CLOSED")
        // The drawer starts locked closed; a subclass can change this in onSetupDrawer, which runs
        // only when the navigation drawer is enabled.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        navigationDrawer = findViewById(R.id.navigation_drawer)
        appBarLayout = findViewById(R.id.app_bar)
        toolbarLayout = findViewById(R.id.toolbar_layout)
        // SURFACE_2 becomes the color of the collapsed toolbar's content scrim, which
        // isContentScrimVisible later checks for full opacity.
        toolbarLayout.setContentScrimColor(SurfaceColors.SURFACE_2.getColor(this))
        // The drag callback allows dragging the app bar only on non-phone devices, so on phones
        // touching the header does not collapse it.
        val appBarBehavior = AppBarLayout.Behavior().apply {
            setDragCallback(
                object : AppBarLayout.Behavior.DragCallback() {
                    override fun canDrag(p0: AppBarLayout): Boolean {
                        return !AndroidUtils.isPhone(this@FreemiumProjectActivity)
                    }
                }
            )
        }
        (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior = appBarBehavior
        toolbar = findViewById(R.id.ws_toolbar)
        super.setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // The same string serves as both the open and close accessibility description.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer,
            R.string.navigation_drawer
        )
        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        // Installed as the toggle's home-as-up indicator so the unread count can be drawn; the
        // non-drawer branch below replaces it with the back icon.
        badgeNavigationDrawable = BadgeDrawable(
            this,
            R.drawable.ic_menu
        ).apply {
            actionBarDrawerToggle.setHomeAsUpIndicator(this)
        }

        headerView = findViewById(R.id.header)
        val headerContentLayout = findViewById<ViewGroup>(R.id.top_view)!!
        // Tapping the members area of the header opens the member list.
        headerViewHelper =
            ProjectHeaderViewHelper(this, headerContentLayout) { openMemberList() }

        // Paired with removeOnOffsetChangedListener in onDetachedFromWindow.
        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener)

        bottomDrawer = findViewById(R.id.bottom_drawer)
        bsBehavior = BottomSheetBehavior.from(bottomDrawer)
        // Paired with removeBottomSheetCallback in onDestroy.
        bsBehavior.addBottomSheetCallback(bottomSheetCallback)

        tabs = findViewById(R.id.tabs)
        // This activity is the tab listener; it is detached in onDetachedFromWindow.
        tabs.addOnTabSelectedListener(this)

        wsContainer = findViewById(R.id.ws_container)

        val bottomSpacer = findViewById<View>(R.id.bottom_spacer)!!
        val isRtl = InsetsUtils.isRtl(drawerLayout)
        val onInsets: (View, WindowInsetsCompat, Insets) -> WindowInsetsCompat =
            onInsets@{ v, winInsets, insets ->
                Log.d(TAG, "onCreate: insets=$insets")
                // The same callback is installed both as the apply listener and as the animation
                // callback, so identical values can arrive more than once; those return CONSUMED
                // without laying anything out again.
                if (windowInsets == insets) {
                    Log.d(TAG, "onCreate: window insets not changed, ignore it.")
                    return@onInsets WindowInsetsCompat.CONSUMED
                }
                windowInsets = insets
                // Must follow the assignment above, because adjustAppBarLayout dereferences
                // windowInsets with a non-null assertion.
                adjustAppBarLayout()
                val drawer = bottomDrawer
                drawer.setPadding(drawer.paddingLeft, drawer.paddingTop, drawer.paddingRight, insets.bottom)
                // On API 30+ the sheet's max height is the window bounds height minus the top and
                // bottom display cutout; for example, 2400 px bounds with an 80 px top cutout give
                // 2320. The width is computed but only the height is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val metrics = windowManager.currentWindowMetrics
                    val platformInsets = metrics.windowInsets
                    val cutout = platformInsets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
                    val horizontal = cutout.right + cutout.left
                    val vertical = cutout.top + cutout.bottom
                    val bounds = metrics.bounds
                    val height = Size(bounds.width() - horizontal, bounds.height() - vertical).height
                    bsBehavior.maxHeight = height
                } else {
                    // Before API 30 it starts from displayMetrics height; when the real display
                    // height differs from the usable one, it uses the real height minus the status
                    // bar, e.g. real 2400, usable 2280, status bar 72 gives 2328.
                    val displayMetrics = drawer.resources.displayMetrics
                    var heightPixels = displayMetrics.heightPixels
                    val realSize = Point()
                    drawer.display.getRealSize(realSize)
                    val size = Point()
                    drawer.display.getSize(size)
                    if (size.y != realSize.y) {
                        heightPixels = realSize.y - UiUtils.getStatusBarHeight(this)
                    }
                    bsBehavior.maxHeight = heightPixels
                }
                wsContainer.setPadding(
                    wsContainer.paddingLeft, wsContainer.paddingTop,
                    wsContainer.paddingRight, insets.bottom
                )
                navigationDrawer.setPadding(
                    navigationDrawer.paddingLeft, insets.top,
                    navigationDrawer.paddingRight, navigationDrawer.paddingBottom
                )
                val drawerParams = navigationDrawer.layoutParams as DrawerLayout.LayoutParams
                drawerParams.bottomMargin = insets.bottom
                navigationDrawer.layoutParams = drawerParams
                // Example: tabs measured at 144 px with a 0 top margin and a 48 px bottom inset
                // give a peek height of 192 px; before layout the 72 dp fallback replaces the 144.
                val tabsHeight = if (tabs.height == 0) defaultTabHeight else tabs.height
                // peek height keeps the tab bar visible above the navigation bar
                bsBehavior.peekHeight =
                    tabsHeight + (tabs.layoutParams as ConstraintLayout.LayoutParams).topMargin + insets.bottom
                // The spacer height is the bottom inset plus the fixed bottom_spacer_height
                // dimension.
                bottomSpacer.layoutParams.height =
                    insets.bottom + resources.getDimensionPixelSize(R.dimen.bottom_spacer_height)
                // The subclass hook runs after the base layout, and only for insets that differ
                // from the previous ones.
                onApplyInsets(v, winInsets, insets)
                // Returning CONSUMED stops these insets from reaching child views, so the padding
                // applied here is the only inset handling they get.
                WindowInsetsCompat.CONSUMED
            }
        val insetsCallback = WindowInsetsCallback(
            isRtl,
            WindowInsetsCompat.Type.systemBars(),
            WindowInsetsCompat.Type.ime(),
            onInsets
        )
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, insetsCallback)
        ViewCompat.setWindowInsetsAnimationCallback(drawerLayout, insetsCallback)

        // With the drawer enabled the toggle shows its drawer indicator; otherwise it shows a back
        // arrow whose click finishes the activity.
        if (ClientInternal.isNavigationDrawerEnabled()) {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = true
            onSetupDrawer()
        } else {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = false
            actionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_back)
            actionBarDrawerToggle.setToolbarNavigationClickListener { finish() }
        }
        // Seeds the badge with the current count, since the receiver only reports later changes.
        updateBadgeCount(MepClient.getUnreadMessageCount())
        button = findViewById(R.id.btn_account)
        button?.setOnClickListener { openAccountSettings() }

        // On a fresh start the project is requested from the UserBinderVO extra and arrives
        // through projectLiveData; after recreation the retained view model's binder is shown
        // directly, and nothing is shown if that binder is null.
        if (null == savedInstanceState) {
            val intent = intent
            if (intent != null) {
                val binderVO = Parcels.unwrap<UserBinderVO>(intent.getParcelableExtra("UserBinderVO"))
                if (binderVO != null) {
                    viewModel.openPrimaryProject(binderVO.toUserBinder())
                }
            }
        } else {
            viewModel.binder?.let {
                showProject(it)
            }
        }

        // A feed_id that is non-empty and not "0" schedules a bottom-sheet expansion 100 ms later
        // on the main looper; the feed itself is opened from onPostResume via flushPendingFeed.
        pendingFeedId = intent.getStringExtra("feed_id")
        if (!TextUtils.isEmpty(pendingFeedId) && pendingFeedId != "0") {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                expandBottomSheet()
            }, 100)
        }
    }

    /**
     * Hook called very early in onCreate, right after the content view is set and before any field
     * in this class is initialised.
     */
    open fun onSetupExtra() {
    }

    /**
     * Hook called from onCreate only when the navigation drawer is enabled, after the toggle shows
     * its drawer indicator.
     */
    open fun onSetupDrawer() {
    }

    /**
     * Hook called by showProject for every project, after the banner is reset and before fragments
     * or OpenChat are set up.
     */
    open fun onSetupNoop(project: UserBinder) {
    }

    /**
     * Hook called near the end of showProject, after attachView and the meet badge refresh.
     */
    open fun onSetupSelected(project: UserBinder) {
    }

    /**
     * Hook for subclasses to handle new insets after the base views have been padded and sized.
     */
    open fun onApplyInsets(v: View, windowInsets: WindowInsetsCompat, insets: Insets) {
    }

    /**
     * A collapsed sheet lets the header scroll and collapse (scroll plus exit-until-collapsed),
     * while an expanded sheet pins it with NO_SCROLL; the params are reassigned so the layout
     * picks up the change.
     */
    private fun setScrolling(enable: Boolean) {
        Log.d(TAG, "enableScrolling: enable=$enable")
        val params = toolbarLayout.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = (
            if (enable)
                (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED)
            else AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
            )
        toolbarLayout.layoutParams = params
    }

    /**
     * Removing all tabs also clears the selection, and meetTab is nulled so setupTabs decides
     * afresh whether a Meet tab belongs.
     */
    private fun resetTabSelection() {
        Log.d(TAG, "resetTabSelection: ")
        tabs.removeAllTabs()
        meetTab = null
        setupTabs()
    }

    /**
     * Tabs are added unselected so that adding them never fires onTabSelected, which would expand
     * the sheet; the ids 0 for chat, 1 for docs and 3 for meet are what onTabSelected and
     * onTabUnselected test.
     */
    private fun setupTabs() {
        val chatCheckedId = R.drawable.ic_tab_chat
        val chatTitleId = R.string.chat
        chatTab = tabs.newTab().apply {
            setText(chatTitleId)
            id = 0
            setContentDescription(chatTitleId)
            setIcon(chatCheckedId)
        }

        tabs.addTab(chatTab, false)

        docsTab = tabs.newTab().apply {
            setText(R.string.docs)
            id = 1
            setContentDescription(R.string.docs)
            setIcon(R.drawable.ic_tab_docs)
        }

        tabs.addTab(docsTab, false)

        // The Meet tab is skipped only when the feature is off and the binder has no meets.
        if (!MeetFeatureConfig.isMeetEnabled() &&
            !meetListViewModel.hasBinderMeets()
        ) {
            return
        }
        setupMeetTab()
    }

    /**
     * Does nothing while there is no Meet tab; otherwise a positive count is shown as a number,
     * and zero or a negative count hides the badge and stores 0.
     */
    private fun updateMeetBadge(unreadCount: Int) {
        Log.d(TAG, "showMeetBadge: unreadCount=$unreadCount")
        val tab = meetTab
        tab?.apply {
            val badge = getOrCreateBadge()
            if (unreadCount > 0) {
                badge.setVisible(true)
                badge.number = unreadCount
            } else {
                badge.setVisible(false)
                badge.number = 0
            }
        }
    }

    /**
     * Keeps the toolbar below the status bar when the window insets change.
     */
    private fun adjustAppBarLayout() {
        Log.d(TAG, "adjustAppBarLayout: ")
        // correct the Toolbar's top margin
        val params = toolbar.layoutParams as CollapsingToolbarLayout.LayoutParams
        // Puts the toolbar below the status bar by using the top inset as its top margin.
        if (null != windowInsets) {
            params.topMargin = windowInsets!!.top
        }
        toolbar.layoutParams = params
        // The scrim appears once the visible header height drops below the top inset plus 320 dp;
        // e.g. a 96 px inset at density 3 gives 96 + 960 = 1056 px. It is reached only from the
        // insets callback after windowInsets is assigned.
        toolbarLayout
            .setScrimVisibleHeightTrigger(windowInsets!!.top + UiUtils.dpToPx(this, 320f))
    }

    /**
     * Lets subclasses reach the shared header helper.
     */
    protected fun getProjectHeader(): ProjectHeaderViewHelper = headerViewHelper

    /**
     * Does nothing without a board; once the banner is shown, the top app bar colors are reapplied
     * using the current scrimVisible value.
     */
    private fun bindHeader() {
        val workspace = viewModel.board
        if (workspace != null) {
            headerViewHelper.showBanner(workspace) {
                refreshTopAppBar(scrimVisible)
            }
        }
    }

    /**
     * Update the workspace title
     */
    private fun showTitle() {
        Log.d(TAG, "showTitle: ")
        // The same title goes to both the collapsed toolbar title and the header helper.
        val title = viewModel.getDisplayTitle()
        workspaceTitleView.text = title
        headerViewHelper.setTitle(title)
    }

    /**
     * Display the given project.
     */
    private fun showProject(project: UserBinder) {
        Log.d(TAG, "showProject: ")
        // Runs first because the updateUI path reached below reads the views that findViews
        // assigns.
        findViews()
        // Switching projects starts with the sheet collapsed; if it was open, the collapse
        // callback also rebuilds the tabs unselected.
        if (bsBehavior.state != BottomSheetBehavior.STATE_COLLAPSED
        ) {
            bsBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        headerViewHelper.resetBanner()
        onSetupNoop(project)
        headerViewHelper.dismissDialog()
        // This branch builds the workflow and chat fragments inside this activity; any other
        // binder is handed to OpenChat and only the header is refreshed.
        if (project.isBoardType100) {
            val args = Bundle()
            // Fragment arguments carry all intent extras plus decorFitsSystemWindows=false, and
            // finish_on_deleted=false when the navigation drawer is enabled.
            if (intent?.extras != null) {
                args.putAll(intent.extras)
            }
            args.putBoolean("decorFitsSystemWindows", false)
            if (ClientInternal.isNavigationDrawerEnabled()) {
                args.putBoolean("finish_on_deleted", false)
            }

            // Binder part
            val binderVO = UserBinderVO().apply {
                copyFrom(project)
            }
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO))

            // The meet view model is initialised with the board before resetTabSelection, because
            // setupTabs asks it whether the binder has meets.
            meetListViewModel.init(viewModel.board)

            // Workflow Part
            val prev = supportFragmentManager
                .findFragmentByTag("fragment_workflow")
            workflowFragment = prev as? WorkflowFragment
            if (workflowFragment == null || viewModel.isProjectChanged()) {
                val kept = (workflowFragment != null)
                workflowFragment = WorkflowFragment()
                workflowFragment!!.arguments = args
                if (kept) {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(
                            R.id.ws_container,
                            workflowFragment!!,
                            "fragment_workflow"
                        )
                        .commit()
                } else {
                    supportFragmentManager
                        .beginTransaction()
                        .add(
                            R.id.ws_container,
                            workflowFragment!!,
                            "fragment_workflow"
                        )
                        .commit()
                }
            }

            // Chat Part
            val chatContainerId = R.id.chat_container
            // The chat fragment is found by container id; for the same project the existing
            // instance is handed back to the view model, otherwise the view model creates a new
            // one, which replaces or is added.
            val prevChat = supportFragmentManager
                .findFragmentById(chatContainerId)
            chatFragment = prevChat as? BinderFragment
            if (chatFragment != null && !viewModel.isProjectChanged()) {
                viewModel.replaceChatFragment(chatFragment!!)
            } else {
                val kept = (chatFragment != null)
                chatFragment = viewModel.createChatFragment()
                chatFragment?.arguments = args
                if (kept) {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(
                            chatContainerId,
                            chatFragment!!,
                            "fragment_chat"
                        )
                        .commit()
                } else {
                    supportFragmentManager
                        .beginTransaction()
                        .add(
                            chatContainerId,
                            chatFragment!!,
                            "fragment_chat"
                        )
                        .commit()
                }
            }

            // Tabs are rebuilt only after both fragments exist, and the bottom drawer is made
            // visible only in this branch.
            resetTabSelection()
            bottomDrawer.visibility = View.VISIBLE
        } else {
            Log.d(TAG, "showProject: not a project!")
            OpenChat(this, null).open(project)
            updateUI()
        }
        // Attaching in both branches means the view model reports back through the InviteView
        // methods below whichever path was taken.
        viewModel.attachView(this)
        meetListViewModel.refreshMeetBadgeCount()
        onSetupSelected(project)

        // The client delegate must be an MEPClientDelegate, or this cast throws. The project
        // callback fires for every non-direct binder, including ones that were handed off to
        // OpenChat above.
        val clientDelegate = MepClient.getClientDelegate() as MEPClientDelegate
        if (clientDelegate.chatOpenListener != null && !ConversationManager.isDirectBinder(project)) {
            val chat = ChatWrapper(ChatImpl(project))
            (MepClient.getClientDelegate() as MEPClientDelegate).chatOpenListener.onChatOpened(this, chat)
        }
    }

    /**
     * Find widget
     */
    private fun findViews() {
        // Rerun on every showProject; toolbarTitleLayout may come back null, which callers handle
        // with safe calls.
        toolbarTitleLayout = findViewById(R.id.toolbar_title_layout)
        workspaceCoverView = findViewById(R.id.thumbnail_view)
        workspaceTitleView = findViewById(R.id.tv_name)
        workspaceSubtitleView = findViewById(R.id.tv_description)
    }

    /**
     * Notify the visibility of content scrim
     */
    private fun notifyScrimVisibilityChange(visible: Boolean) {
        // A visible scrim gives a light status bar with dark icons and tints the navigation icons
        // with scrimColor; a hidden scrim falls back to refreshTopAppBar(false), which uses white.
        Log.d(TAG, "notifyScrimVisibilityChange: visible=$visible")
        if (visible) {
            refreshStatusBar(false)
            setNavigationIconTint(scrimColor)
        } else {
            refreshTopAppBar(false)
        }
    }

    private val tabHeightOffset: Int
        private get() {
            // The bottom inset, plus 112 dp while the sheet is collapsed, so snackbars clear the
            // peeking tab bar; e.g. a 48 px inset and 112 dp at density 2.75 (308 px) give 356 px,
            // and 48 px when expanded.
            var offset = if (null != windowInsets) windowInsets!!.bottom else 0
            if (bsBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                offset += UiUtils.dpToPx(this, 112f)
            }
            return offset
        }

    /**
     * Check the visibility of content scrim
     */
    private val isContentScrimVisible: Boolean
        private get() {
            // Counts the scrim as visible only when it is fully opaque (alpha 255); while it is
            // fading it counts as hidden.
            val contentScrim = toolbarLayout.contentScrim
            return null != contentScrim && contentScrim.alpha == 255
        }

    /**
     * Whether the intent asks to show the member role tips
     *
     * @return whether has tips
     */
    private fun hasRoleTipsExtra(): Boolean {
        // A missing intent or extra yields false.
        return intent?.getBooleanExtra("extra_show_role_tips", false) ?: false
    }

    private fun refreshTopAppBar(contentScrimVisible: Boolean) {
        Log.d(TAG, "refreshTopAppBar: contentScrimVisible=$contentScrimVisible")
        // Change the color of Toolbar icons and the status bar based on the visibility
        // of the content scrim
        if (contentScrimVisible) {
            setNavigationIconTint(scrimColor)
            val uiDark = ThemeColors.isColorLight(scrimColor)
            refreshStatusBar(uiDark)
        } else {
            var color: Int
            // API 23+ resolves the color against the activity theme; older versions use the
            // deprecated overload.
            color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resources.getColor(android.R.color.white, super.getTheme())
            } else {
                @Suppress("DEPRECATION")
                resources.getColor(android.R.color.white)
            }
            setNavigationIconTint(color)
            val uiDark = ThemeColors.isColorLight(color)
            refreshStatusBar(uiDark)
        }
    }

    private fun refreshStatusBar(uiDark: Boolean) {
        Log.d(TAG, "refreshStatusBar: ")
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // When true the status bar is drawn for a light background, i.e. with dark icons.
        controller.isAppearanceLightStatusBars = !uiDark
    }

    private fun setNavigationIconTint(color: Int) {
        Log.d(TAG, "setNavigationIconTint: color=$color")
        // Multiplying RGB by black zeroes the source color and then adds the target, so every
        // pixel becomes the given color while alpha, and so the icon shape, is kept.
        val navigationIconFilter = LightingColorFilter(Color.BLACK, color)
        // When the navigation icon is the drawer indicator, tint its drawable through the colorFilter.
        if (actionBarDrawerToggle.isDrawerIndicatorEnabled) {
            actionBarDrawerToggle.drawerArrowDrawable.colorFilter = navigationIconFilter
        } else {
            // when it is a custom icon or back arrow
            toolbar.setNavigationIconTint(color)
        }

        // when the overflow drawable is a LayerDrawable
        val overflowDrawable = toolbar.overflowIcon
        // For a layered overflow icon only the first layer is tinted, and the drawable is set
        // again so the toolbar redraws it.
        if (overflowDrawable is LayerDrawable) {
            overflowDrawable.getDrawable(0).colorFilter = navigationIconFilter
            toolbar.overflowIcon = overflowDrawable
        } else {
            overflowDrawable?.colorFilter = navigationIconFilter
        }
    }

    /**
     * Update the current chat tab badge
     */
    private fun updateChatBadge() {
        // The count comes from viewModel.binderCount; this runs when the sheet collapses and when
        // the view model reports an unread change.
        val chatBadge = chatTab.getOrCreateBadge()
        val count = viewModel.binderCount
        if (count > 0) {
            chatBadge.setVisible(true)
            chatBadge.number = count
        } else {
            chatBadge.setVisible(false)
            chatBadge.number = 0
        }
    }

    /**
     * Update the workspace cover image
     */
    private fun updateWorkspaceCover() {
        // On phones the cover is hidden; elsewhere it first shows the binder default, which
        // requires viewModel.binder to be non-null, and a board cover then replaces it when a
        // board exists.
        val isPhoneOnly = AndroidUtils.isPhone(this)
        if (isPhoneOnly) {
            headerViewHelper.setCoverVisible(false)
            workspaceCoverView.visibility = View.GONE
        } else {
            headerViewHelper.setCoverVisible(true)
            workspaceCoverView.visibility = View.VISIBLE
            val binder = viewModel.binder!!
            CoverViews.showBinderDefault(workspaceCoverView, binder)
        }
        val workspaceVO = viewModel.board
        if (workspaceVO != null) {
            headerViewHelper.loadCover(workspaceVO)
            CoverViews.showConversationCover(workspaceCoverView, viewModel.board)
        }
    }

    /**
     * Update the workspace subtitle
     */
    private fun showSubtitle() {
        Log.d(TAG, "showSubtitle: ")
        // The subtitle view is hidden on phones but its text is still set; an empty description
        // shows the external label with an icon sized to the text (a 42 px text size gives 42x42
        // bounds) or the no-description text, while the header helper always gets the raw,
        // possibly empty, subtitle.
        val subtitle = viewModel.description
        workspaceSubtitleView.visibility =
            if (AndroidUtils.isPhone(this)) View.GONE else View.VISIBLE
        if (TextUtils.isEmpty(subtitle)) {
            val binder = viewModel.binder
            if (binder != null && binder.isExternal) {
                workspaceSubtitleView.setText(R.string.external)
                val textSize = workspaceSubtitleView.textSize.roundToInt()
                val d = ResourceUtil.getDrawable(R.drawable.ic_external)
                d.setBounds(0, 0, textSize, textSize)
                workspaceSubtitleView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
            } else {
                workspaceSubtitleView.setText(R.string.no_description)
                workspaceSubtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        } else {
            workspaceSubtitleView.text = subtitle
            workspaceSubtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        headerViewHelper.setSubtitle(subtitle)
    }

    /**
     * Update unread count on the navigation icon
     */
    private fun updateBadgeCount(i1: Int) {
        // syncState makes the toggle redraw the indicator with the new count.
        badgeNavigationDrawable.setCount(i1)
        actionBarDrawerToggle.syncState()
    }

    /**
     * Invoked by showProject's non-fragment branch and by the view model after attachView;
     * invalidateOptionsMenu makes onCreateOptionsMenu recompute item visibility.
     */
    override fun updateUI() {
        Log.d(TAG, "updateUI: ")
        showTitle()
        showSubtitle()
        updateWorkspaceCover()
        bindHeader()
        refreshMemberList()
        refreshActions()
        refreshMeetTab()
        invalidateOptionsMenu()
    }

    private fun refreshActions() {
    }

    /**
     * Refresh member list
     */
    private fun refreshMemberList() {
        Log.d(TAG, "refreshMemberList: ")
        // The header shows the member list with role tips when the intent asked for them; the
        // workflow fragment, if present, is told too.
        headerViewHelper.bindMembers(viewModel.getMemberLists(), hasRoleTipsExtra())
        workflowFragment?.onMembersUpdated()
    }

    /**
     * Refresh the state of the Meet tab: create it or remove it.
     */
    private fun refreshMeetTab() {
        // When Meet is disabled and the binder has no meets, the tab is removed; otherwise a
        // missing tab is created with a fresh badge count, and an existing tab is left alone.
        val meetEnabled = MeetFeatureConfig.isMeetEnabled()
        if (!meetEnabled && !meetListViewModel.hasBinderMeets()) {
            meetTab?.let {
                tabs.removeTab(it)
            }
            meetTab = null
            return
        }
        if (meetTab == null) {
            setupMeetTab()
            meetListViewModel.refreshMeetBadgeCount()
        }
    }

    private fun setupMeetTab() {
        // Id 3 is the one matched by onTabSelected and onTabUnselected; the badge shows at most 3
        // characters, and the tab is added unselected so no selection callback fires.
        meetTab = tabs.newTab()
        meetTab?.apply {
            setText(R.string.meet)
            id = 3
            setContentDescription(R.string.meet)
            setIcon(R.drawable.ic_tab_meet)

            getOrCreateBadge().backgroundColor = ThemeColors.getColor(tabs, R.attr.badgeBackgroundColor)
            getOrCreateBadge().badgeTextColor = ThemeColors.getColor(tabs, R.attr.badgeTextColor)
            getOrCreateBadge().maxCharacterCount = 3
            tabs.addTab(this, false)
        }
    }

    /**
     * Open the member list page
     */
    private fun openMemberList() {
        Log.d(TAG, "openMemberList: ")
        // Without a board there is no project id, so nothing is opened.
        val workspace = viewModel.board
        if (workspace != null) {
            val projectId = workspace.objectId
            val intent = WorkspaceMembersActivity.createIntent(this@FreemiumProjectActivity, projectId)
            startActivity(intent)
        }
    }

    private fun openAccountSettings() {
        Log.d(TAG, "performAccountSettings: ")
        // Opens account settings for the current user from the profile interactor.
        val profVO = MyProfileInteractorImpl.getInstance().currentUser
        val intent = ProfileDetailsActivity.createAccountSettingsIntent(this, profVO)
        startActivity(intent)
    }

    /**
     * Open the pending feed
     */
    private fun flushPendingFeed() {
        // Opens the feed only when the id is non-null and not "0"; the id is cleared in every case
        // so later resumes do not reopen it. onPostResume calls this only when the id is
        // non-empty.
        val feedId = pendingFeedId
        if (feedId != null && feedId != "0") {
            viewModel.openFeed(feedId)
        }
        pendingFeedId = ""
    }

    /**
     * Expand the bottom drawer
     */
    private fun expandBottomSheet() {
        bsBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Results are forwarded to the chat fragment, if any, after the base handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        chatFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The menu is cleared and re-inflated on every call; the settings, edit, leave and workflow
     * items are hidden or retitled from feature flags, ownership, lock state and the member role.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.project, menu)
        var hasMenuItems = true
        val menuAction = menu?.findItem(R.id.menu_settings)
        if (FeatureFlags.isSettingsMenuHidden()) {
            menuAction?.isVisible = false
            hasMenuItems = false
        }
        val menuEdit = menu?.findItem(R.id.menu_edit)
        val binder = viewModel.binder
        val owner = binder?.owner
        // Edit stays visible when there is no binder or owner, or the owner is the current user,
        // and the board is not locked.
        if ((binder == null || owner == null || owner.isMyself)
            && !MemberPermissionUtil.isLocked(viewModel.board)
        ) {
            hasMenuItems = true
        } else {
            menuEdit?.isVisible = false
        }
        val menuFollow = menu?.findItem(R.id.menu_leave)
        val userBinder = viewModel.binder
        if (userBinder != null && userBinder.isOrgPublicBoard) {
            val projectVO = viewModel.board
            val roleId = projectVO?.myMember?.role
            // Role 20 or 10 labels the item leave and any other role unfollow; only role 40 hides
            // it, and it is hidden for every binder that is not an org public board.
            if (roleId == 20 || roleId == 10) {
                menuFollow?.title = this.getString(R.string.leave)
            } else {
                menuFollow?.title = this.getString(R.string.unfollow)
            }
            if (roleId != 40) {
                menuFollow?.isVisible = true
                hasMenuItems = true
            } else {
                menuFollow?.isVisible = false
            }
        } else {
            menuFollow?.isVisible = false
        }
        val menuWorkflow = menu?.findItem(R.id.menu_workflow)
        menuWorkflow?.title = this.getString(R.string.edit_workflow)

        val vo = viewModel.board
        if (WorkflowUtil.canUserEditFlow(vo?.workflow) && !MemberPermissionUtil.isLocked(
                viewModel.board
            )) {
            hasMenuItems = true
        } else {
            menuWorkflow?.isVisible = false
        }
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        MenuCompat.setGroupDividerEnabled(menu!!, true)
        Log.d(TAG, "onCreateOptionsMenu: hasMenuItems=$hasMenuItems")
        // On phones, or when nothing is visible, the menu is emptied and the base result is
        // returned, so no options show.
        return if (hasMenuItems && !AndroidUtils.isPhone(this)) {
            true
        } else {
            menu.clear()
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onDestroy() {
        // Resetting the retained LiveData to IDLE means a recreated activity's observer receives
        // IDLE, which is ignored, instead of replaying the last COMPLETED project; onCreate's
        // restore branch shows the binder instead.
        viewModel.projectLiveData.removeObservers(this)
        viewModel.projectLiveData.value =
            AsyncResult(AsyncResult.RequestState.IDLE)
        // Each receiver and callback registered in onCreate is released here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadCountReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unarchivedTextReceiver)
        bsBehavior.removeBottomSheetCallback(bottomSheetCallback)
        headerViewHelper.release()
        super.onDestroy()
    }

    /**
     * Detaches the tab and offset listeners added in onCreate.
     */
    override fun onDetachedFromWindow() {
        tabs.removeOnTabSelectedListener(this)
        appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener)
        super.onDetachedFromWindow()
    }

    /**
     * Handles the project menu items, but the base result is returned for every item rather than
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.menu_members) {
            openMemberList()
        } else
            if (id == R.id.menu_settings) {
                val userBinder = viewModel.binder
                if (userBinder != null) {
                    OpenChatSetting(this, null, false).execute(userBinder)
                }
                val userBinder2 = viewModel.binder
                if (userBinder2 == null) {
                    Log.w(TAG, "onOptionsItemSelected: click settings menu, invalid user board!")
                }
            } else if (id == R.id.menu_edit) {
                val bundle = Bundle()
                val binderVO = BinderObjectVO().apply { copyFrom(viewModel.board) }
                bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO))
                UiUtils.startFragmentActivity(this, MXStackActivity::class.java, BinderEditFragment::class.java, bundle)
            } else if (id == R.id.menu_workflow) {
                val templateBinder = viewModel.binder
                if (templateBinder != null) {
                    OpenChat.editWorkflow(this, templateBinder, intent.extras)
                }
                val templateBinder2 = viewModel.binder
                if (templateBinder2 == null) {
                    Log.w(TAG, "onOptionsItemSelected: click edit menu, invalid board object!")
                }
            } else if (id == R.id.menu_leave) {
                val userBinder = viewModel.binder
                // Role 30 leaves at once; any other case, including a missing binder, asks for
                // confirmation first.
                if (userBinder != null && viewModel.board?.myMember?.role == 30) {
                    viewModel.leaveProject()
                } else {
                    // Show confirm to quit dialog.
                    AlertDialogBuilder(this)
                        .setTitle(ResourceUtil.getString(R.string.leave_workspace_title))
                        .setMessage(ResourceUtil.getString(R.string.leave_workspace_message))
                        .setNegativeButton(ResourceUtil.getString(R.string.cancel), null)
                        .setPositiveButton(ResourceUtil.getString(R.string.leave)) { _, _ -> viewModel.leaveProject() }
                        .show()
                }
            }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The flush is posted so it runs after resume completes; Handler() binds to the current
     * thread's looper, the main one here.
     */
    override fun onPostResume() {
        if (!TextUtils.isEmpty(pendingFeedId)) {
            Handler().post { flushPendingFeed() }
        }
        super.onPostResume()
    }

    /**
     * Expands the sheet only when the board has a workflow whose steps list is non-null and empty
     * and the current user is internal; a missing board, workflow or steps list leaves it alone.
     */
    fun expandIfWorkflowEmpty() {
        val workspace = viewModel.board
        if (workspace != null) {
            val template = workspace.workflow
            if (template != null) {
                val objects = template.steps
                if (objects != null && objects.isEmpty() &&
                    MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
                ) {
                    bsBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        Log.d(TAG, "onTabSelected: ")
        // The stored value is the tab position, while switchTab receives the tab id; they differ
        // for Meet, which is at position 2 but has id 3.
        viewModel.tabId = tabs.selectedTabPosition
        viewModel.switchTab(tab?.id ?: 0)
        // Opening Meet broadcasts action_reset_today and sets the meet date to now; opening chat
        // posts an ActionResult on the default EventBus.
        if (tab != null && tab.id == 3) {
            val filter1 = Intent("action_reset_today")
            LocalBroadcastManager.getInstance(this).sendBroadcast(filter1)
            meetListViewModel.setSelectedDate(Calendar.getInstance())
        }
        if (tab != null && tab.id == 0) {
            Log.d(TAG, "onTabSelected: chat tab is opened")
            EventBus.getDefault().post(ActionResult(true, 219))
        }
        // Selecting any tab opens the sheet, so tapping a tab while collapsed expands it.
        if (bsBehavior.state !=
            BottomSheetBehavior.STATE_EXPANDED) {
            bsBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Leaving Meet clears the selected date, so navigatorToScheduleMeet then passes 0.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        if (tab != null && tab.id == 3) {
            meetListViewModel.setSelectedDate(null)
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        Log.d(TAG, "onTabReselected: ")
    }

    /**
     * Tracks how far the header has collapsed as |offset| / totalScrollRange; e.g. offset -400
     * with a range of 500 gives 0.8, which shows the compact toolbar title.
     */
    private val appBarOffsetListener =
        AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val range =
                Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
            if (range >= 0.8) {
                toolbarTitleLayout?.visibility = View.VISIBLE
            } else {
                toolbarTitleLayout?.visibility = View.INVISIBLE
            }
            // Offset 0 means fully expanded, so the scrim is hidden; an offset at the full range
            // means fully collapsed, so it is shown; in between, the actual scrim alpha decides.
            if (verticalOffset == 0) {
                if (scrimVisible) {
                    notifyScrimVisibilityChange(false)
                    scrimVisible = false
                }
            } else if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange) {
                if (!scrimVisible) {
                    notifyScrimVisibilityChange(true)
                    scrimVisible = true
                }
            } else {
                val contentScrimVisibility = isContentScrimVisible
                if (contentScrimVisibility != scrimVisible) {
                    Log.d(
                        TAG, "onStateChanged: the visibility of content scrim is changed. " +
                                "new value is $contentScrimVisibility"
                    )
                    notifyScrimVisibilityChange(contentScrimVisibility)
                    scrimVisible = contentScrimVisibility
                }
            }
        }

    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            // Collapsing hides the keyboard, lets the header scroll, refreshes the chat badge and
            // rebuilds the tabs unselected; expanding pins the header and restores a tab.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        AndroidUtils.hideSoftKeyboard2(this@FreemiumProjectActivity, window.decorView)
                        setScrolling(true)
                        updateChatBadge()
                        // no tab stays selected while the bottom drawer is collapsed
                        resetTabSelection()
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        setScrolling(false)
                        val position = viewModel.tabId
                        // -1 means no tab position was stored, so the first tab is selected only
                        // when nothing is selected yet.
                        if (position != -1) {
                            // reselect the last tab
                            tabs.selectTab(tabs.getTabAt(viewModel.tabId))
                        } else {
                            if (tabs.getSelectedTabPosition() == -1
                            ) {
                                // make sure that there is a selected tab while expanded
                                tabs.selectTab(tabs.getTabAt(0))
                            }
                        }
                    }
                }
            }

        }

    /**
     * Every failure snackbar uses tabHeightOffset so it stays above the tab bar in either sheet
     * state.
     */
    override fun showLeaveFailedMessage() {
        SnackbarUtils.showSnackbarWithBottomMargin(window.decorView, R.string.msg_leave_failed, -1, tabHeightOffset)
    }

    override fun showMeetFailedMessage() {
        SnackbarUtils.showSnackbarWithBottomMargin(window.decorView, R.string.msg_meet_failed, -1, tabHeightOffset)
    }

    override fun showUnfollowFailedMessage() {
        SnackbarUtils.showSnackbarWithBottomMargin(window.decorView, R.string.msg_unfollow_failed, -1, tabHeightOffset)
    }

    override fun showFollowFailedMessage() {
        SnackbarUtils.showSnackbarWithBottomMargin(window.decorView, R.string.msg_follow_failed, -1, tabHeightOffset)
    }

    override fun onMembersChanged() {
        refreshMemberList()
    }

    override fun onUnreadCountChanged() {
        updateChatBadge()
    }

    override fun onOptionsChanged() {
        invalidateOptionsMenu()
    }

    override fun showAudioCallProgress() {
        Log.d(TAG, "showAudioCallProgress: ")
        // Shows a progress dialog with the audio-call text; the other progress method uses the
        // same helper with the meet text.
        ProgressHelper.show(
            this,
            this.getString(R.string.starting_audio_call)
        )
    }

    override fun showStartMeetProgress() {
        Log.d(TAG, "showStartMeetProgress: ")
        ProgressHelper.show(
            this,
            this.getString(R.string.starting_meet)
        )
    }

    override fun showCallFailedAlert() {
        Log.d(TAG, "showCallFailedAlert: ")
        MXAlertDialog.showAlert(this, getString(R.string.call_failed_message), null)
    }

    /**
     * The meet starts for the current binder with the given members and workspace.
     */
    override fun navigateToStartMeet(members: List<BoardUser>?, workspace: BinderEntity?) {
        OpenChat.startMeet(this, viewModel.binder, members, workspace)
    }

    override fun navigateToChat(member: BoardUser?) {
        OpenChat.openDirectChat(this, member)
    }

    override fun navigateToMeet(sessionKey: String?) {
        Log.d(TAG, "navigateToMeet: sessionKey=$sessionKey")
        val metaData = Bundle()
        // Opens the live meet with an empty metadata bundle.
        Navigator.openLiveMeetMode2Default(this, metaData)
    }

    override fun navigatorToScheduleMeet(tmpls: List<BoardUser>?) {
        Log.d(TAG, "navigatorToScheduleMeet: ")
        val binder = viewModel.binder
        val calendar = meetListViewModel.getSelectedDate()
        // With no selected date, because the Meet tab is not selected, the scheduler receives 0 as
        // the time.
        val time = calendar?.timeInMillis ?: 0L
        Navigator.navigateToMeetScheduler(this, binder, tmpls, time)
    }

    /**
     * Left empty here; as overrides in an open class, these callbacks can still be overridden by
     * subclasses.
     */
    override fun onLoadingChanged(loading: Boolean) {
    }

    override fun dismissProgress() {
    }

    override fun onMeetingReady() {
    }

    override fun onTabChangedSelf() {
    }

    override fun onMeetEnded() {
    }

    override fun onPresenceChanged(presence: PresenceInteractor.PresenceData?) {
    }

    override fun onWorkspaceDeleted() {
    }

    override fun onWorkspaceLeft() {
    }

}
