/*
 * Shows a binder's actions as two lists, your turn and pending, followed by a single row leading
 * to completed actions, all stacked in one RecyclerView through a ConcatAdapter. The binder comes
 * from the fragment arguments in onCreate or from a FeedAction event on EventBus. Each binder gets
 * its own TurnsPresenterImpl, which is created first, attached once the view exists, reloaded on
 * resume and cleaned up on destroy or on a binder switch. The presenter sends results back through
 * setDataList, which rebuilds the rows of each adapter. A sort popup stores the chosen order per
 * user and binder, and an embedded file-import fragment can be shown as an overlay.
 */
package com.belrazo.mepsdk.actions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import app.ApplicationDelegate
import app.ui.BaseFragment3
import app.branding.OrgBranding
import app.feed.CoreManager
import app.feed.model.FeedAction
import app.flags.FlagManager
import app.resources.ChatFeature
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.todo2.TodoDetailsFragment

import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.actionfilter.ActionEntity
import com.belrazo.mepsdk.actionfilter.TurnsPresenter
import com.belrazo.mepsdk.actionfilter.TurnsPresenterImpl
import com.belrazo.mepsdk.actionfilter.TurnsView
import com.belrazo.mepsdk.addfile.FileImportFragment
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.helpers.SortOrderPersistence
import com.belrazo.mepsdk.helpers.UserOrder
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.FragmentDialogHelper
import com.belrazo.util.Log

import org.parceler.Parcels

/**
 * Subclasses can change behaviour through showEmptyState, showActionLists, handleBackPress, the
 * protected reload flag and the filter ids.
 */
open class ActionsFragment : BaseFragment3<TurnsPresenter>(), TurnsView, ActionListAdapter.ActionListener {
    /**
     * When this is true, the next onResume reloads from the presenter and clears it. switchBinder
     * clears it too, because it has just reloaded.
     */
    protected var needsReload = true
    /**
     * A non-empty array means a filter is active. onResume then skips its reload, and empty
     * sections say no matching actions instead of no actions.
     */
    protected var filterIds: IntArray? = null
    /**
     * Branded theme wrapper built in onCreateView. Once it is set, getContext returns it, so
     * adapters, the sort popup and navigation calls use the branded theme.
     */
    private var contextTheme: ContextThemeWrapper? = null

    private lateinit var addAndSortLayout: ViewGroup
    private lateinit var sortTypeButton: Button
    private lateinit var loadingView: View
    /**
     * Overlay and container of the import fragment. They stay null when setupAddFileButton skips
     * the importer, and every use goes through a safe call.
     */
    private var overlayView: View? = null
    private var containerLayout: ConstraintLayout? = null
    private lateinit var addFileButton: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var yourTurnAdapter: ActionListAdapter
    private lateinit var pendingAdapter: ActionListAdapter
    private lateinit var viewCompleteAdapter: ActionListAdapter
    protected lateinit var emptyView: View
    protected lateinit var emptyTitle: AppCompatTextView
    protected lateinit var emptySubtitle: AppCompatTextView

    /**
     * Identifies the current binder only by its object id. It stays null when the arguments carry
     * neither a binder id nor a UserBinderVO.
     */
    private var binderSession: BinderEntity? = null
    private var importFragment: FileImportFragment? = null
    /**
     * Current sort. loadSortType reads it from storage and the popup changes it; it decides which
     * menu row shows the check mark.
     */
    private var sortType: SortOrder = SortOrder.CREATION_TIME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-empty binder_id argument takes precedence over the UserBinderVO parcel. The parcel
        // is read with the typed getParcelable on API 33 and later, and with the older untyped
        // call below that.
        arguments?.let {
            val binderId = it.getString("binder_id")
            if (!TextUtils.isEmpty(binderId)) {
                binderSession = BinderEntity().apply {
                    objectId = binderId
                }
            } else {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("UserBinderVO", Parcelable::class.java)
                } else {
                    it.getParcelable("UserBinderVO")
                }
                val userBinderVO = Parcels.unwrap<UserBinderVO>(parcelable)
                userBinderVO?.let { vo ->
                    val binder = vo.toUserBinder()
                    binderSession = BinderEntity().apply {
                        objectId = binder.boardId
                    }
                }
            }
        }

        // Registered here and unregistered in onDestroy, so FeedAction events reach processEvents
        // for the fragment's whole life, including while its view is gone.
        EventBus.getDefault().register(this)
        // The presenter exists from onCreate on but gets its view only in onViewCreated.
        presenter = TurnsPresenterImpl().apply {
            initialize(binderSession)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflating through a clone of the inflater bound to the branded theme makes the layout's
        // themed attributes resolve against the organisation's theme.
        contextTheme = ContextThemeWrapper(super.getContext(), OrgBranding.getInstance().getThemeRes(super.getContext()))
        val themedInflater = inflater.cloneInContext(contextTheme)
        return themedInflater.inflate(LayoutRes.fragment_actions, container, false)
    }

    /**
     * Full teardown of the presenter happens here rather than in onDestroyView, which only
     * detaches the view, so the presenter outlives a view recreation.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        presenter?.let {
            it.cleanup()
            presenter = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.detachView()
    }

    override fun onResume() {
        super.onResume()
        // The reload runs only when no filter is active. A filtered fragment keeps needsReload
        // set, so it reloads on a later resume once filterIds is null or empty. The stored sort is
        // applied before the reload so the first results arrive already sorted.
        if (needsReload) {
            if (filterIds == null || filterIds!!.isEmpty()) {
                presenter.setSortType(loadSortType())
                presenter.reload()
                needsReload = false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(ViewIds.layout_empty)
        emptyTitle = view.findViewById(ViewIds.action_empty_title)
        emptySubtitle = view.findViewById(ViewIds.action_empty_subtitle)

        addAndSortLayout = view.findViewById(ViewIds.new_action_layout)
        addFileButton = view.findViewById(ViewIds.btn_add_actions)
        sortTypeButton = view.findViewById(ViewIds.actions_sort_by)
        sortTypeButton.setOnClickListener {
            val anchorView = sortTypeButton
            showSortMenu(anchorView)
        }
        loadingView = view.findViewById(ViewIds.loading_progressbar)
        recyclerView = view.findViewById(ViewIds.recyclerview_actions)
        // The layout manager catches IndexOutOfBoundsException from a layout pass and only logs
        // it, so that pass is dropped instead of ending the app.
        recyclerView.layoutManager = object : LinearLayoutManager(activity, RecyclerView.VERTICAL, false) {
            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
                try {
                    super.onLayoutChildren(recycler, state)
                } catch (e: IndexOutOfBoundsException) {
                    Log.e("ActionsFragment", "IndexOutOfBoundsException")
                }
            }
        }

        // All three adapters get the same overview flag and report clicks and checks back to this
        // fragment.
        val isOverview = isFromOverview()
        yourTurnAdapter = ActionListAdapter(context, isOverview).apply {
            listener = this@ActionsFragment
        }
        pendingAdapter = ActionListAdapter(context, isOverview).apply {
            listener = this@ActionsFragment
        }

        viewCompleteAdapter = ActionListAdapter(context, isOverview).apply {
            listener = this@ActionsFragment
        }

        // Only the two lists are added here. The completed-actions adapter is appended after the
        // first data arrives in setDataList.
        concatAdapter = ConcatAdapter(yourTurnAdapter, pendingAdapter)
        recyclerView.adapter = concatAdapter
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        setupAddFileButton(view, savedInstanceState)
        // Attaching last means the presenter can only push data after every view field and adapter
        // above is set.
        presenter.attachView(this)
    }

    private fun setupAddFileButton(view: View, savedInstanceState: Bundle?) {
        // The importer and add button are set up only outside the overview and when
        // shouldShowAddAndSort finds some permission. Otherwise nothing here changes their
        // visibility.
        if (!isFromOverview() && shouldShowAddAndSort()) {
            overlayView = view.findViewById(ViewIds.file_import_container)
            overlayView?.visibility = View.GONE
            containerLayout = view.findViewById(ViewIds.file_import_layout)
            // On first creation a new FileImportFragment is added to the container. After
            // recreation the child fragment manager has already restored it, so it is looked up
            // instead and only its listener is set again, because the parent fragment is a new
            // instance. The non-null cast requires the fragment to be in the container.
            if (savedInstanceState == null && importFragment == null) {
                val args = Bundle().apply {
                    putString("REQUEST_FROM", "actions")
                }
                // The parent fragment is passed in as the import listener. binderSession must be
                // set at this point to supply the board id.
                importFragment = FileImportFragment.newInstance(parentFragment as FileImportFragment.FileImportListener?, binderSession!!.userBoard.boardId, false, args)
                FragmentDialogHelper.addFragment(childFragmentManager, importFragment, null, ViewIds.file_import_container)
            } else {
                importFragment = FragmentDialogHelper.findFragment(childFragmentManager, ViewIds.file_import_container) as FileImportFragment
                importFragment?.setListener(parentFragment as FileImportFragment.FileImportListener?)
            }
            addAndSortLayout.visibility = View.VISIBLE
            addFileButton.visibility = View.VISIBLE
            addFileButton.text = ApplicationDelegate.getStringWithArgs(StringRes.add_format, getString(StringRes.file))
            addFileButton.setOnClickListener { showImporter() }
            view.findViewById<View>(ViewIds.file_import_close).setOnClickListener { hideImporter() }
        }
    }

    private fun showImporter() {
        overlayView?.visibility = View.VISIBLE
        containerLayout?.visibility = View.VISIBLE
    }

    /**
     * Lets the host consume a back press. When the import overlay is open it is closed and true is
     * returned; otherwise false is returned so the host handles back itself.
     */
    open fun handleBackPress(): Boolean {
        return if (overlayView?.visibility == View.VISIBLE) {
            hideImporter()
            true
        } else {
            false
        }
    }

    /**
     * Scrolling the importer to the top means the next showImporter opens it at its start.
     */
    private fun hideImporter() {
        overlayView?.visibility = View.GONE
        containerLayout?.visibility = View.GONE
        importFragment?.scrollToTop()
    }

    /**
     * Each FeedAction event moves the fragment to the event's binder.
     */
    @Subscribe
    fun processEvents(event: FeedAction) {
        val binder = event.binder
        switchBinder(binder)
    }

    private fun switchBinder(binder: UserBinder) {
        // The old presenter is detached and cleaned up before the new one is created, so it is off
        // this view before the new one is attached.
        presenter?.let {
            it.detachView()
            it.cleanup()
            presenter = null
        }

        binderSession = BinderEntity().apply {
            objectId = binder.boardId
        }

        // The argument the fragment was opened with, binder_id or the UserBinderVO parcel, is
        // rewritten to the new binder. These arguments are also handed to the completed-actions
        // screen and used on recreation.
        if (arguments != null) {
            if (!TextUtils.isEmpty(arguments?.getString("binder_id"))) {
                arguments?.putString("binder_id", binder.boardId)
            } else if (arguments?.containsKey("UserBinderVO") == true) {
                arguments?.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)))
            }
        }

        // The new presenter is attached and reloaded at once instead of waiting for onResume, and
        // needsReload is cleared so the next resume does not load again. Unlike onResume, this
        // path reloads even when filterIds is set, and it calls neither loadSortType nor
        // setSortType.
        presenter = TurnsPresenterImpl().apply {
            initialize(binderSession)
        }
        presenter.attachView(this)
        presenter.reload()
        needsReload = false
    }

    override fun setDataList(
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        isLoading: Boolean,
        hasMorePending: Boolean,
        hasMoreYourTurn: Boolean
    ) {
        hideLoading()
        // The whole screen switches to the empty view only when both lists are empty and the
        // presenter is not loading. While loading, empty lists still show their section headers
        // and empty rows.
        if (yourTurns.isEmpty() && pendingActions.isEmpty() && !isLoading) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            showEmptyState()
        } else {
            updateYourTurnList(yourTurns, pendingActions, isLoading, hasMoreYourTurn)
            updatePendingList(hasMorePending, pendingActions)
            val list = ArrayList<ActionEntity>()
            list.add(ActionEntity(type = "bottom"))
            viewCompleteAdapter.actions.clear()
            viewCompleteAdapter.actions.addAll(list)
            viewCompleteAdapter.notifyDataSetChanged()
            // The third adapter holds a single bottom row. Calls after the first leave it where it
            // is, because ConcatAdapter does not add an adapter it already holds.
            concatAdapter.addAdapter(viewCompleteAdapter)
        }
    }

    private fun updateYourTurnList(
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        isLoading: Boolean,
        hasMoreYourTurn: Boolean
    ) {
        // showActionLists gets the list before the header is added, so any entries a subclass puts
        // in it appear above the your-turn header.
        val dataList = ArrayList<ActionEntity>()
        showActionLists(dataList, yourTurns, pendingActions, isLoading)
        recyclerView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE

        val header = ActionEntity(type = "header").apply {
            title = this@ActionsFragment.getString(StringRes.your_turn)
            val size = yourTurns.size
            // The count is capped at 50. For example, 30 items with no more pages shows 30, while
            // 51 items, or any count with more to load, shows 50+.
            subtitle = if (hasMoreYourTurn || size > 50) "50+" else size.toString()
        }
        dataList.add(header)

        if (yourTurns.isEmpty()) {
            val emptyViewEntity = ActionEntity(type = "empty")
            // A null or empty filterIds gives the plain no-actions text. A non-empty one means a
            // filter hid everything.
            filterIds?.let {
                if (it.isEmpty()) {
                    emptyViewEntity.title = getString(StringRes.no_your_turn_actions)
                } else {
                    emptyViewEntity.title = getString(StringRes.no_matching_actions)
                }
            } ?: let {
                emptyViewEntity.title = getString(StringRes.no_your_turn_actions)
            }
            dataList.add(emptyViewEntity)
        } else {
            dataList.addAll(yourTurns)
            if (hasMoreYourTurn) {
                // A load-more row follows the items only when the presenter reports more your-turn
                // data. Its checked value is true here and false in the pending list's load-more
                // row.
                val loadMore = ActionEntity(type = "data_load_more").apply {
                    checked = true
                }
                dataList.add(loadMore)
            }
        }
        // The adapter's list is replaced in place and redrawn with a full notify, so no item
        // diffing happens.
        yourTurnAdapter.actions.clear()
        yourTurnAdapter.actions.addAll(dataList)
        yourTurnAdapter.notifyDataSetChanged()
    }

    private fun updatePendingList(hasMorePending: Boolean, pendingActions: List<ActionEntity>) {
        val dataList = ArrayList<ActionEntity>()
        val header = ActionEntity(type = "header").apply {
            title = this@ActionsFragment.getString(StringRes.pending)
            val size = pendingActions.size
            // Same cap as the your-turn header, written the other way round. The exact size is
            // shown only when there are no more pages and at most 50 items, so 50 items gives 50
            // and 51 gives 50+.
            subtitle = if (!hasMorePending && size <= 50) size.toString() else "50+"
        }
        dataList.add(header)

        if (pendingActions.isEmpty()) {
            val emptyViewEntity = ActionEntity(type = "empty")
            filterIds?.let {
                if (it.isEmpty()) {
                    emptyViewEntity.title = getString(StringRes.no_pending_actions)
                } else {
                    emptyViewEntity.title = getString(StringRes.no_matching_actions)
                }
            } ?: let {
                emptyViewEntity.title = getString(StringRes.no_pending_actions)
            }
            dataList.add(emptyViewEntity)
        } else {
            dataList.addAll(pendingActions)
            if (hasMorePending) {
                val loadMore = ActionEntity(type = "data_load_more").apply {
                    checked = false
                }
                dataList.add(loadMore)
            }
        }
        pendingAdapter.actions.clear()
        pendingAdapter.actions.addAll(dataList)
        pendingAdapter.notifyDataSetChanged()
    }

    /**
     * Hook for the whole-screen empty state. The default hides the sort button and, if the user
     * cannot add, the whole add-and-sort row.
     */
    protected open fun showEmptyState() {
        setAddAndSortVisible(false)
    }

    /**
     * Hook run before the your-turn rows are built; entities is that adapter's fresh list. The
     * default only shows the add-and-sort row with its sort button.
     */
    protected open fun showActionLists(entities: MutableList<ActionEntity>, yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, isLoading: Boolean) {
        setAddAndSortVisible(true)
    }

    override fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    /**
     * A change notice from the presenter closes any open importer.
     */
    override fun notifyChanged() {
        hideImporter()
    }

    /**
     * Three states. When lists are shown, both the row and the sort button are visible. When the
     * screen is empty but the user can add, the row stays and sorting is hidden. Otherwise both
     * are hidden.
     */
    private fun setAddAndSortVisible(isVisible: Boolean) {
        if (isVisible) {
            addAndSortLayout.visibility = View.VISIBLE
            sortTypeButton.visibility = View.VISIBLE
        } else if (shouldShowAddAndSort()) {
            addAndSortLayout.visibility = View.VISIBLE
            sortTypeButton.visibility = View.GONE
        } else {
            addAndSortLayout.visibility = View.GONE
            sortTypeButton.visibility = View.GONE
        }
    }

    private fun shouldShowAddAndSort(): Boolean {
        // Returns false whenever the binder needs review. Otherwise it is true if any one of these
        // holds: canAnnotate, canPrint, canRequestReview, canSign, canExportAudit, message search
        // with its feature flag, or form creation with the profile setting. canSubmitRequest and
        // canViewVersions count only together with canEditTitle and that setting. For example,
        // canSign alone gives true, while canViewVersions alone gives true only if canEditTitle
        // and the setting are also true.
        return !BinderUtil.needsReview(binderSession) &&
                (CoreManager.getInstance().binderManager.run {
                    ((canSubmitRequest() || canAnnotate() || canPrint() || canRequestReview() || canViewVersions() ||
                            (MyProfileInteractorImpl.getInstance().settings.isSettingEnabled && canCreateForm()) || canExportAudit()) &&
                            (canEditTitle() && MyProfileInteractorImpl.getInstance().settings.isSettingEnabled)) ||
                            canAnnotate() || canPrint() || canRequestReview() ||
                            (canSearchMessages() && FlagManager.getInstance().isEnabled(ChatFeature.search_messages)) || canSign() ||
                            (MyProfileInteractorImpl.getInstance().settings.isSettingEnabled && canCreateForm()) || canExportAudit()
                })
    }

    private fun showSortMenu(anchorView: View) {
        // contextTheme is set in onCreateView, which has already run by the time the sort button
        // in that view can be clicked.
        val contextTheme = contextTheme!!
        val popupWindow = ListPopupWindow(contextTheme)
        val sortList = ArrayList<PopupMenuAdapter.MenuData>()

        val alphabetical = ApplicationDelegate.getStringById(StringRes.Alphabetically)
        val isSortAlphabetically = sortType == SortOrder.ALPHABETICALLY
        sortList.add(PopupMenuAdapter.MenuData(alphabetical, isSortAlphabetically))

        val dueDate = ApplicationDelegate.getStringById(StringRes.Due_Date)
        val isSortDueDate = sortType == SortOrder.DUE_DATE
        sortList.add(PopupMenuAdapter.MenuData(dueDate, isSortDueDate))

        val createdDate = ApplicationDelegate.getStringById(StringRes.Creation_Date)
        val isSortCreateTime = sortType == SortOrder.CREATION_TIME
        sortList.add(PopupMenuAdapter.MenuData(createdDate, isSortCreateTime))

        val adapter = PopupMenuAdapter(contextTheme, sortList)
        popupWindow.setAdapter(adapter)
        popupWindow.setAnchorView(anchorView)
        popupWindow.setWidth(UiUtils.dpToPx(context, 200.0f))
        // The popup height fits every row. With three rows of 120 px and 16 dp converting to 48
        // px, the height is 3 × 120 + 48 = 408 px.
        val itemCount = adapter.count
        val itemHeight = ApplicationDelegate.getDimensionPixelSize2(DimenRes.sort_menu_item_height)
        val paddingVertical = UiUtils.dpToPx(context, 16.0f)
        popupWindow.setHeight(itemCount * itemHeight + paddingVertical)

        popupWindow.setOnItemClickListener { parent, view, position, id ->
            onSortItemSelected(popupWindow, parent, view, position, id)
        }
        // A negative offset pulls the popup 8 dp up toward the anchor.
        popupWindow.setVerticalOffset(UiUtils.dpToPx(context, -8.0f))
        popupWindow.show()
    }

    private fun onSortItemSelected(popupWindow: ListPopupWindow, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        popupWindow.dismiss()
        // getItemId returns the position, so id is 0 for alphabetical, 1 for due date and 2 for
        // creation date. The menu order must match the values SortOrder.fromValue accepts.
        val sortOrder = SortOrder.fromValue(id.toInt())
        sortType = sortOrder
        val sortTypeOrder = UserOrder.Order()
        when (sortType) {
            // These orderBy strings are the ones loadSortType reads back, so both places must
            // change together.
            SortOrder.ALPHABETICALLY -> sortTypeOrder.orderBy = "actions_alphabet"
            SortOrder.DUE_DATE -> sortTypeOrder.orderBy = "actions_due_date"
            SortOrder.CREATION_TIME -> sortTypeOrder.orderBy = "creation_time"
        }
        // Saving and re-sorting happen only when the session has an entity id. Without one, the
        // choice changes only sortType and the check mark.
        binderSession?.entityId?.let { binderId ->
            SortOrderPersistence.saveBinderOrder(MyProfileInteractorImpl.getInstance().settings.userId, binderId, sortTypeOrder)
            presenter.sortActions(sortType)
        }
    }

    /**
     * Returns the branded wrapper after onCreateView, and the plain host context before that or
     * when no wrapper was made.
     */
    override fun getContext(): Context? {
        return contextTheme ?: super.getContext()
    }

    private fun loadSortType(): SortOrder {
        val userOrder = SortOrderPersistence.getUserOrder(MyProfileInteractorImpl.getInstance().settings.userId)
        // Walks the user order, then this binder's group, then its actions order; a missing step
        // at any level falls through to creation time. Any other orderBy, creation_time included,
        // also maps to creation time. The result is stored in sortType as well as returned.
        userOrder?.let { order ->
            order.getOrderGroup(binderSession?.entityId)?.let { groupOrder ->
                groupOrder.actionsOrder?.let { sortOrder ->
                    sortType = when (sortOrder.orderBy) {
                        "actions_alphabet" -> SortOrder.ALPHABETICALLY
                        "actions_due_date" -> SortOrder.DUE_DATE
                        else -> SortOrder.CREATION_TIME
                    }
                    return sortType
                }
            }
        }
        sortType = SortOrder.CREATION_TIME
        return sortType
    }

    /**
     * Any open importer is closed before navigating. Entities that are not a task, transaction or
     * signature file are ignored.
     */
    override fun onActionClicked(actionEntity: ActionEntity) {
        hideImporter()
        val entity = actionEntity.entity
        when (entity) {
            is Task -> {
                openTodoDetails(entity)
            }
            is BinderTransaction -> {
                openTransaction(entity)
            }
            is SignatureFile -> {
                openSignatureFile(entity)
            }
        }
    }

    override fun onActionChecked(isChecked: Boolean) {
        presenter.setLoading(isChecked)
    }

    override fun onBottomClicked() {
        // Opens completed actions in a stack activity with this fragment's own arguments, so that
        // screen sees the same binder.
        UiUtils.startFragmentActivity(activity, MXStackActivity::class.java, ActionsCompletedFragment::class.java, arguments)
    }

    /**
     * The task is copied into a BinderTodoVO and wrapped with Parceler so it fits in the argument
     * bundle.
     */
    fun openTodoDetails(todo: Task) {
        val args = Bundle()
        val vo = BinderTodoVO()
        vo.copyFrom(todo)
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo))
        args.putBoolean("extra_need_clear_focus_for_edittext", true)
        UiUtils.startStackActivityWithArg(activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name, args, "TodoDetailsFragment")
    }

    protected fun setNeedsReloadFlag(flag: Boolean) {
        needsReload = flag
    }

    /**
     * Returns false when the fragment has no arguments or the flag is missing.
     */
    private fun isFromOverview(): Boolean {
        return if (arguments != null) {
            requireArguments().getBoolean("arg_is_from_overview", false)
        } else {
            false
        }
    }

    fun openTransaction(transaction: BinderTransaction) {
        // Failures are only logged. A success that arrives after the fragment has left its
        // activity is dropped, as is a null item.
        presenter?.loadTransaction(transaction, object : Callback<BoardItem> {
            override fun onError3(errorCode: Int, message: String) {
                Log.e("ActionsFragment", "fetchFlow: errorCode={}, message={}", errorCode, message)
            }

            override fun onSuccess(item: BoardItem?) {
                if (activity == null) {
                    return
                }
                item?.let {
                    Navigator.navigateToFlowWithKeyboard(context, it, false)
                }
            }
        })
    }

    fun openSignatureFile(signatureFile: SignatureFile) {
        // Passes the binder's object id, which is null when no session was set.
        Navigator.navigateToSignDetail(context, binderSession?.objectId, signatureFile)
    }

    /**
     * List adapter for the sort popup. Item ids equal positions, and onSortItemSelected turns them
     * into a SortOrder.
     */
    class PopupMenuAdapter(private val context: Context, private val menuDataList: List<MenuData>) : BaseAdapter() {

        override fun getCount(): Int = menuDataList.size

        override fun getItem(position: Int): MenuData = menuDataList[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Reuses convertView and its tagged ViewHolder, so findViewById runs only for newly
         * inflated rows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val menuItem = getItem(position)
            var view = convertView
            val viewHolder: ViewHolder

            if (view == null) {
                view = LayoutInflater.from(context).inflate(LayoutRes.item_sort_layout, parent, false)
                viewHolder = ViewHolder().apply {
                    title = view.findViewById(ViewIds.item_sort_type_title)
                    checkedIcon = view.findViewById(ViewIds.actions_sort_type_checked)
                }
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }

            // 设置数据
            viewHolder.title.text = menuItem.title
            // The check icon is set in both cases because a reused row may still show it from
            // another item.
            if (menuItem.isChecked) {
                viewHolder.checkedIcon.visibility = View.VISIBLE
            } else {
                viewHolder.checkedIcon.visibility = View.GONE
            }

            return view
        }
        /**
         * One popup row: its label and whether it is the current sort.
         */
        data class MenuData(val title: String, val isChecked: Boolean)

        /**
         * Filled once per inflated row and stored in the view's tag.
         */
        class ViewHolder {
            lateinit var title: TextView
            lateinit var checkedIcon: ImageView
        }
    }
}
