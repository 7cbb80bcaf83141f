package com.belrazo.mepsdk.actions

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.todo2.TodoDetailsFragment
import app.ui.BaseFragment3
import app.ui2.ActionTextView
import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.actionfilter.ActionEntity
import com.belrazo.mepsdk.actionfilter.ActionsFilterFragment
import com.belrazo.mepsdk.actionfilter.ActionsPresenter
import com.belrazo.mepsdk.actionfilter.ActionsPresenterImpl
import com.belrazo.mepsdk.actionfilter.ActionsView
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.helpers.SortOrderPersistence
import com.belrazo.util.Log
import org.parceler.Parcels

/**
 * Serves as the view for ActionsPresenter and as the listener for ActionListAdapter, so list
 * clicks come back here.
 */
open class ActionsCompletedFragment : BaseFragment3<ActionsPresenter>(), ActionsView,
    ActionListAdapter.ActionListener {
    private lateinit var toolbar: Toolbar
    private var filterMenuItem: MenuItem? = null
    lateinit var emptyView: View
    private lateinit var loadingView: View
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ActionListAdapter
    private lateinit var emptyText: AppCompatTextView
    /**
     * Gates the load in onResume. It is cleared after the first unfiltered load, so returning to
     * the screen does not reload unless setShouldLoad(true) is called.
     */
    private var shouldLoad = true
    /**
     * Stays null when there are no arguments, when opened from an overview, or when neither a
     * binder id nor a UserBinderVO is supplied.
     */
    private var binder: BinderEntity? = null
    /**
     * Filter ids returned by the filter screen. It is null until a result arrives, and an empty
     * array means no filter is active.
     */
    private var selectedFilters: IntArray? = null

    /**
     * Walks from the user's stored order to the group for this binder's entityId, then to its
     * actions order. A missing level or an unknown orderBy falls back to CREATION_TIME, so
     * "actions_due_date" gives DUE_DATE and "foo" gives CREATION_TIME.
     */
    private fun getSortOrder(): SortOrder {
        var sortOrder = SortOrder.CREATION_TIME
        val userOrder =
            SortOrderPersistence.getUserOrder(MyProfileInteractorImpl.getInstance().settings.userId)
        if (userOrder != null) {
            val orderGroup = userOrder.getOrderGroup(binder?.entityId)
            if (orderGroup != null) {
                val actionsOrder = orderGroup.actionsOrder
                if (actionsOrder != null) {
                    sortOrder = when (actionsOrder.orderBy) {
                        "actions_alphabet" -> SortOrder.ALPHABETICALLY
                        "actions_due_date" -> SortOrder.DUE_DATE
                        else -> SortOrder.CREATION_TIME
                    }
                }
            }
        }
        return sortOrder
    }

    /**
     * Must run after toolbar is assigned in onViewCreated. It assumes the host is an
     * AppCompatActivity whose support action bar exists once the toolbar is set.
     */
    private fun setupToolbar() {
        if (this.activity != null) {
            val activity = this.activity as AppCompatActivity
            activity.setSupportActionBar(toolbar)

            val supportActionBar: ActionBar? = (this.activity as AppCompatActivity).supportActionBar
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun isFromOverview(): Boolean {
        if (arguments != null) {
            return requireArguments().getBoolean("arg_is_from_overview", false)
        }
        return false
    }

    /**
     * Passes the current selection under "mSelectedItems" so the filter screen can show it. The
     * answer arrives in onActivityResult under the same request code, 2021.
     */
    private fun openFilters() {
        val args = Bundle().apply {
            putIntArray("mSelectedItems", selectedFilters)
        }
        UiUtils.startStackActivityForResultFragment(
            context,
            this, 2021,
            com.belrazo.binder.ui.common.MXStackActivity::class.java,
            ActionsFilterFragment::class.java.name, args
        )
    }

    /**
     * Does nothing before the options menu exists. The cast relies on the ActionTextView installed
     * as the action view in onCreateOptionsMenu.
     */
    private fun setFilterTitle(title: String, enable: Boolean) {
        filterMenuItem?.apply {
            actionView?.isEnabled = enable
            (actionView as ActionTextView).text = title
        }
    }

    override fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    /**
     * Copies the list so a paging placeholder can be appended without changing the caller's list.
     * For example, 20 actions with hasMore give 21 rows, the last of type "load_more". The
     * adapter's contents are replaced as a whole on each call.
     */
    override fun showActions(actions: List<ActionEntity>, hasMore: Boolean) {
        val completedActions = actions.toMutableList()

        hideLoading()
        if (completedActions.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE

            // With filters active, the filter item is left as it is so the user can still change
            // the selection. Without filters, an empty result disables it.
            if ((selectedFilters != null && selectedFilters!!.isNotEmpty())) {
                emptyText.setText(StringRes.empty_filtered_actions)
            } else {
                setFilterTitle(ApplicationDelegate.getStringById(StringRes.Filters), false)
                emptyText.setText(StringRes.empty_completed_actions)
            }

        } else {

            if (hasMore) {
                completedActions.add(
                    ActionEntity(
                        type = "load_more"
                    )
                )
            }
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            filterMenuItem?.actionView?.isEnabled = true
            adapter.actions.clear()
            adapter.actions.addAll(completedActions)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onActionClicked(actionEntity: ActionEntity) {
        // Only tasks, transactions and signature files open something; any other entity type is
        // ignored.
        when (val entity = actionEntity.entity) {
            is Task -> {
                showTodoDetails(entity)
            }
            is BinderTransaction -> {
                showTransactionDetails(entity)
            }
            is SignatureFile -> {
                showSignature(entity)

            }
        }
    }

    override fun onBottomClicked() {

    }

    override fun onActionChecked(checked: Boolean) {
    }

    fun showTodoDetails(todo: Task) {
        val args = Bundle()
        val binderTodoVO = BinderTodoVO()
        binderTodoVO.copyFrom(todo)
        args.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO))
        args.putBoolean("extra_need_clear_focus_for_edittext", true)
        UiUtils.startStackActivityWithArg(
            activity,
            MXStackActivity::class.java,
            TodoDetailsFragment::class.java.name,
            args,
            "TodoDetailsFragment"
        )

    }

    /**
     * Asynchronous: the presenter resolves the transaction to a BoardItem. A null item is ignored
     * and errors are only logged.
     */
    fun showTransactionDetails(transaction: BinderTransaction) {

        presenter?.loadTransaction(transaction, object : Callback<BoardItem> {
            override fun onSuccess(boardItem: BoardItem?) {
                //check just in case the fragment is detached from activity
                if (activity == null) return
                if (boardItem != null) {
                    Navigator.navigateToFlowWithKeyboard(context, boardItem, false)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e("ActionsCompletedFragment", "fetchFlow: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    /**
     * binder is null when the screen was opened from an overview, so the binder id passed here can
     * be null.
     */
    fun showSignature(signatureFile: SignatureFile) {
            Navigator.navigateToSignDetail(
                context,
                binder?.objectId,
                signatureFile
            )
    }

    /**
     * A non-empty "binder_id" takes precedence over a parcelled UserBinderVO. The presenter is
     * created here in every case, because onViewCreated and onResume use it unconditionally.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val args = arguments
        if (args != null && !isFromOverview()) {
            val binderId = requireArguments().getString("binder_id")
            if (!TextUtils.isEmpty(binderId)) {
                binder = BinderEntity()
                binder?.objectId = binderId
            } else {
                val bundle = requireArguments()
                // The typed getParcelable overload only exists from API 33 on
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable("UserBinderVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    bundle.getParcelable<Parcelable>("UserBinderVO")
                }
                val userBinderVO = Parcels.unwrap<UserBinderVO>(parcelable)
                if (userBinderVO != null) {
                    val userBinder: UserBinder = userBinderVO.toUserBinder()
                    binder = BinderEntity()
                    binder?.objectId = userBinder.boardId
                }
            }
        }

        presenter = ActionsPresenterImpl()
        presenter.initialize(binder)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(LayoutRes.fragment_actions_completed, container, false)

    /**
     * The filter item is visible only when opened from an overview. Its action view is replaced by
     * an ActionTextView with its own click listener, because clicks on a custom action view do not
     * reach onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_actions_completed, menu)
        filterMenuItem = menu.findItem(ViewIds.menu_filters)
        filterMenuItem?.isVisible = isFromOverview()

        filterMenuItem?.apply {
            val actionTextView = ActionTextView(requireContext())
            actionTextView.text = getString(StringRes.Filters)
            actionTextView.setOnClickListener {
                openFilters()
            }
            actionView = actionTextView
        }
        // Each time the menu is built, the item starts out with the plain label and enabled.
        setFilterTitle(ApplicationDelegate.getStringById(StringRes.Filters), true)
    }

    /**
     * Views must be looked up before setupToolbar and before the presenter is attached, since
     * presenter callbacks touch loadingView, recyclerView and adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(ViewIds.toolbar)
        setupToolbar()
        emptyView = view.findViewById(ViewIds.layout_empty)
        emptyText = view.findViewById(ViewIds.completed_empty_textview)
        loadingView = view.findViewById(ViewIds.loading_progressbar)
        recyclerView = view.findViewById(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = ActionListAdapter(this.context)
        adapter.listener = this
        recyclerView.adapter = adapter

        // Load the next page once the list has been scrolled to its end
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Acts only once scrolling has settled, so a single fling triggers at most one
                // check.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                layoutManager?.let {
                    // Turns the zero-based index into a count. With 22 items and the last visible
                    // index 21, 21 + 1 equals 22, so presenter.start() is called.
                    val lastVisibleItem = it.findLastVisibleItemPosition() + 1
                    val itemCount: Int? = recyclerView.layoutManager?.itemCount
                    if (lastVisibleItem == itemCount) {
                        presenter.start()
                    }
                }
            }
        })
        // Attached last, so any callback finds the views and the adapter already assigned.
        presenter.attachView(this)
    }

    /**
     * Home finishes the hosting activity. Either way the call then falls through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val activity = this.activity
                activity?.finish()
            }
            ViewIds.menu_filters -> {
                openFilters()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only filter results with RESULT_OK are handled, and the intent is expected to carry a
     * "result" int array. For example, three ids relabel the item through Filters_x with 3 and
     * load completed actions with those ids, while an empty array restores the plain label and
     * refreshes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 2021) {
            selectedFilters = data?.getIntArrayExtra("result")!!

            if (selectedFilters!!.isNotEmpty()) {
                setFilterTitle(
                    ApplicationDelegate.getStringWithArgs(
                        StringRes.Filters_x,
                        selectedFilters!!.size
                    ), true
                )
                presenter.loadCompletedActions(selectedFilters)

            } else {
                setFilterTitle(ApplicationDelegate.getStringById(StringRes.Filters), true)
                presenter.refresh()

            }
        }
    }

    /**
     * The sort order is read again before each load. The load is skipped while filters are active,
     * since onActivityResult already loaded the filtered list.
     */
    override fun onResume() {
        super.onResume()
        if (shouldLoad) {
            if (selectedFilters == null || selectedFilters!!.isEmpty()) {
                presenter.setSortType(getSortOrder())
                presenter.refresh()
                shouldLoad = false

            }
        }
    }

    /**
     * Lets subclasses (the class is open) make the next onResume reload.
     */
    protected fun setShouldLoad(load: Boolean) {
        shouldLoad = load
    }

    companion object
}
