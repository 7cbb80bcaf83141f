/*
 * Shows the user's flows in a list whose title and search hint follow a custom dashboard section
 * title, and swaps in a separate search result adapter while a query is active. Typing queues a
 * delayed message on a main-thread handler; when it fires, applyFilter asks the presenter for
 * matches and switches between list, progress and empty views. The presenter answers through
 * showFlows or showFlowsAndMembers, which put prepended header rows into the search adapter.
 * Scrolling to the end of the search results asks for more. Both adapters sit in one
 * ConcatAdapter, and which of them it currently holds decides how results and scrolling are
 * handled.
 */
package com.belrazo.mepsdk.binderlist

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseFragment3
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.util2.StringUtils
import appcompat.AppCompatIds
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.helpers.DashboardSectionHelper

/**
 * Fragment listing the flows, with search.
 */
class YourFlowsFragment : BaseFragment3<YourFlowsPresenter>(), YourFlowsView {
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var adapter: FlowListAdapter
    private lateinit var filterAdapter: FlowSearchAdapter
    private var searchView: SearchView? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ConstraintLayout
    private lateinit var loadingProgressBar: ConstraintLayout

    companion object {
        @JvmField
        val TAG = YourFlowsFragment::class.java.simpleName
    }

    /**
     * Uses the custom "flow" section title and falls back to the string resource only when that
     * title is empty.
     */
    private fun getFlowTitle(): String {
        var title = DashboardSectionHelper.getSectionTitle("flow")
        if (title.isEmpty()) {
            title = getString(StringRes.Your_Flows)
        }
        return title
    }

    /**
     * Is false when the fragment has no arguments or the key is absent.
     */
    private fun isArchived(): Boolean {
        val arguments = arguments
        return arguments != null && arguments.getBoolean("arg_ket_is_archived_model", false)
    }

    // Runs the pending search with the current query
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            applyFilter(searchView?.query.toString(), false)
        }
    }

    /**
     * An empty query restores the normal list and returns before reaching the presenter. A first
     * search hides the list behind the progress view, while a load-more search keeps the current
     * results visible.
     */
    private fun applyFilter(query: String, isLoadMore: Boolean) {
        filterAdapter.setKeyword(query)
        if (StringUtils.isNullOrEmpty(query)) {
            concatAdapter.removeAdapter(filterAdapter)
            concatAdapter.addAdapter(adapter)
            recyclerView.visibility = View.VISIBLE
            loadingProgressBar.visibility = View.GONE
            emptyView.visibility = View.GONE
            return
        } else if (isLoadMore) {
            recyclerView.visibility = View.VISIBLE
            loadingProgressBar.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.GONE
            loadingProgressBar.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
        presenter.filterFlows(query, isLoadMore)
    }

    /**
     * While search results are shown, fresh flows are not put into the normal list; the current
     * query is handed back to the presenter instead.
     */
    override fun showFlows(list: Collection<UserBinder>) {
        // Check if there is still a filter applied
        if (concatAdapter.adapters.contains(filterAdapter)) {
            presenter.onQueryChanged(searchView?.query.toString())
        } else {
            // Update the user binder list
            adapter.setBinders(list.toMutableList())
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * A null flows list counts as empty. When both lists are empty only the empty view is shown,
     * and the adapters are not swapped.
     */
    override fun showFlowsAndMembers(flows: List<UserBinder>?, members: List<UserBinder>) {
        if (!flows.isNullOrEmpty() || members.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            loadingProgressBar.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.GONE
            loadingProgressBar.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            return
        }
        // Remove the normal list
        concatAdapter.removeAdapter(adapter)
        // Add the filtered list
        concatAdapter.addAdapter(filterAdapter)
        val filteredBinderList: MutableList<UserBinder> = ArrayList(flows.orEmpty())
        val filteredTeamList: MutableList<UserBinder> = ArrayList(members)
        // Each non-empty list gets a blank UserBinder at index 0 as its header row. For example,
        // two flows and no members give lists of size 3 and 0.
        if (filteredBinderList.isNotEmpty()) {
            // Add the top row as section header
            filteredBinderList.add(0, UserBinder())
        }
        if (filteredTeamList.isNotEmpty()) {
            // Add the top row as section header
            filteredTeamList.add(0, UserBinder())
        }
        // Clears the bottom progress row that the scroll listener turned on for load-more.
        filterAdapter.setLoading(false)
        filterAdapter.updateLists(filteredBinderList, filteredTeamList)
    }

    /**
     * Unlike onQueryTextChange, this does not drop messages already queued, so an earlier pending
     * search may still run first.
     */
    override fun scheduleFilter() {
        handler.sendMessageDelayed(Message(), 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = MemberSearchPresenter()
        presenter.initialize(null)
        adapter = FlowListAdapter(requireActivity())
        filterAdapter = FlowSearchAdapter(requireActivity())
        // The normal list adapter is the only one in the concat adapter at first; the search
        // adapter is added only once results arrive.
        concatAdapter = ConcatAdapter(adapter)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.your_flows, menu)
        searchView = menu.findItem(ViewIds.menu_search).actionView as SearchView
        // Clears the background of the search field's edit frame.
        searchView?.findViewById<View?>(AppCompatIds.search_edit_frame)?.background = null
        // Uses the custom hint whenever a custom section title exists, in line with getFlowTitle.
        searchView?.setQueryHint(
            if (DashboardSectionHelper.getSectionTitle("flow")
                    .isNotEmpty()
            ) getString(StringRes.search_flows_hint_custom) else getString(StringRes.search_flows_hint)
        )
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Drops any pending debounced search so it cannot run again after the immediate
                // one.
                handler.removeCallbacksAndMessages(null)
                searchView?.clearFocus()
                applyFilter(query, false)
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke restarts a 500 ms timer, so a search runs only after typing
                // pauses.
                handler.removeCallbacksAndMessages(null)
                handler.sendMessageDelayed(Message(), 500)
                return false
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_your_flows, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes queued search messages so applyFilter is not called after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button finishes the whole activity, and the item is still passed on to super.
        if (item.itemId == android.R.id.home) {
            getActivity()?.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<View>(ViewIds.your_flows_toolbar) as Toolbar
        toolbar.title = getFlowTitle()
        val activity = getActivity() as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)

        recyclerView = view.findViewById(ViewIds.your_flows_list)
        val layoutManager = LinearLayoutManager(getActivity())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = concatAdapter
        // Any scroll state change clears search focus, but load-more only applies while the search
        // adapter is shown.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                searchView?.clearFocus()
                if (concatAdapter.adapters.contains(adapter)) {
                    return
                }
                when (newState) {
                    // Fires when the last item is visible after scrolling stops. For example, with
                    // itemCount 20, a last visible position of 19 triggers it.
                    RecyclerView.SCROLL_STATE_IDLE ->                         // Scroll to the end of the list
                        if (layoutManager.findLastVisibleItemPosition()
                            == layoutManager.itemCount - 1
                        ) {
                            // Load more data from server
                            applyFilter(searchView?.query.toString(), true)
                            // Show the bottom progress bar
                            filterAdapter.setLoading(true)
                        }
                }
            }
        })

        // The empty view
        emptyView = view.findViewById(ViewIds.filter_flow_empty)
        loadingProgressBar = view.findViewById(ViewIds.filter_progress)

        // Sets archived mode before attachView, so the mode is in place by the time the presenter
        // receives the view.
        presenter.setArchivedMode(isArchived())
        presenter.attachView(this)
    }
}
