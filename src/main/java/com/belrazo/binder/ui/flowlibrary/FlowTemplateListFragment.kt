/*
 * Shows a searchable list of flow templates from the activity-scoped FlowLibraryViewModel,
 * including a sentinel blankBinder entry that opens a new blank workspace. onViewCreated gets the
 * view model, wires the RecyclerView, observes displayList to replace the adapter items, and then
 * reloads. Each data refresh fires the adapter observer, which recomputes the empty state. Search
 * text is debounced through a Handler message before viewModel.search runs, and collapsing search
 * runs an empty-keyword search. When scrolling stops outside search, the list reloads if a visible
 * template is flagged deleted; tapping a deleted template shows an alert that also reloads.
 */
package com.belrazo.binder.ui.flowlibrary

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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.header.NewBlankWorkspaceFragment
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import widget.SearchViewIds

import java.util.ArrayList

import dialog.AlertDialogBuilder

open class FlowTemplateListFragment : BaseFragment2() {

    companion object {
        private const val TAG = "FlowTemplateListFragment"
        /**
         * The message code used for debounced searches; pending messages with this code are
         * removed before each new keyword is scheduled.
         */
        private const val MSG_SEARCH_TEMPLATE = 2000

        /**
         * The bundle may carry "blank_workspace_id", which blankWorkspaceId reads and passes to
         * viewModel.load and UseFlowTemplateActivity.
         */
        fun newInstance(bundle: Bundle?): Fragment {
            val fragment = FlowTemplateListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


    lateinit var progress: ProgressBar

    private lateinit var emptyView: TextView

    private lateinit var rvTemplate: RecyclerView
    lateinit var templatesAdapter: TemplateAdapter

    lateinit var viewModel: FlowLibraryViewModel

    /**
     * Bound to the looper of the thread that constructs the fragment; myLooper()!! throws if that
     * thread has none. A search message with a null obj is ignored.
     */
    private val handler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            if (msg.what == MSG_SEARCH_TEMPLATE) {
                msg.obj?.let {
                    searchTemplates(it as String)
                }
            }
        }
    }

    /**
     * Only onChanged is overridden, which covers the notifyDataSetChanged call in
     * observeTemplates, so the empty view is recomputed after every list replacement.
     */
    private val adapterObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }
    }

    private val blankWorkspaceId: String?
        get() = arguments?.getString("blank_workspace_id")

    open fun observeTemplates() {
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed; a
        // null value leaves the adapter items as they were.
        viewModel.displayList.observe(viewLifecycleOwner, FunctionObserver {
            it?.let {
                templatesAdapter.items = it
                templatesAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * The empty view is shown only for a non-null, empty list; a null list (count() gives null)
     * falls to the else branch and shows the RecyclerView. The message checks searching first,
     * then a load error, then no templates, so an empty search with an error set still shows
     * no_search_result.
     */
    fun updateEmptyState() {
        val items = getTemplates()

        if (items?.count() == 0) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            val emptyStr = if (isSearching) {
                getString(StringRes.no_search_result)
            } else if (viewModel.errorMessage != null) {
                getString(StringRes.load_templates_failed)
            } else {
                getString(StringRes.no_templates)
            }
            emptyView.text = emptyStr
        } else {
            rvTemplate.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !isSearching) {
                val layoutManager = rvTemplate.layoutManager as LinearLayoutManager
                val firstPos = layoutManager.findFirstVisibleItemPosition()
                val lastPos = layoutManager.findLastVisibleItemPosition()

                // Reload the list if any visible template has since been deleted
                var isAlreadyDeleted = false
                // Both positions are NO_POSITION (-1) when nothing is visible; the range indexes
                // adapter items, so it assumes they still match the list on screen.
                if (firstPos != RecyclerView.NO_POSITION && lastPos != RecyclerView.NO_POSITION && firstPos <= lastPos) {
                    for (i in firstPos..lastPos) {
                        // The blankBinder sentinel is skipped; any other item is cast to
                        // UserBinder and checked for its deleted flag.
                        if (templatesAdapter.items[i] != FlowLibraryViewModel.blankBinder && (templatesAdapter.items[i] as UserBinder).isDeleted) {
                            isAlreadyDeleted = true
                            break
                        }
                    }
                }

                Log.d(TAG, "onScrollStateChanged: hasRemovedItems=$isAlreadyDeleted")
                if (isAlreadyDeleted) {
                    reloadTemplateList()
                }
            }
        }
    }

    private var keyword = ""
    private var searching = false
    var isSearching: Boolean
        get() = searching
        set(searching) {
            this.searching = searching
        }

    /**
     * The results reach the adapter through displayList; on success and on error this callback
     * only hides progress and refreshes the empty state.
     */
    fun searchTemplates(keyword: String) {
        progress.visibility = View.VISIBLE
        viewModel.search(keyword, object : Callback<Void?> {
            override fun onCompleted(result: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError3(errorCode: Int, msg: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    open fun getTemplates(): List<UserBinder>? = viewModel.displayList.value

    /**
     * This follows the same pattern as searchTemplates: progress is shown, and either callback
     * hides it and recomputes the empty state.
     */
    open fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.visibility = View.VISIBLE
        viewModel.loadTemplates(object : Callback<Void?> {
            override fun onCompleted(result: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError3(errorCode: Int, msg: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    /**
     * Each call cancels the pending search. A non-empty keyword posts a new search 800 ms later,
     * so typing "a", "ab", "abc" quickly runs only searchTemplates("abc"). An empty keyword hides
     * both the list and the empty view and runs no search.
     */
    fun scheduleSearch(keyword: String) {
        Log.d(TAG, "search: keyword=$keyword")
        this.keyword = keyword
        handler.removeMessages(MSG_SEARCH_TEMPLATE)
        if (keyword.isEmpty()) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            val msg = Message.obtain()
            msg.what = MSG_SEARCH_TEMPLATE
            msg.obj = keyword
            handler.sendMessageDelayed(msg, 800L)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items already in the menu before inflating the search menu.
        menu.clear()
        inflater.inflate(MenuRes.menu_search, menu)
        val searchItem = menu.findItem(ViewIds.action_search)
        val actionView = searchItem.actionView
        val searchView = actionView as SearchView
        // The field starts expanded and stays expanded; the search icon is hidden, and the plate
        // background is removed when the plate view exists.
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val closeIcon = searchView.findViewById<ImageView>(ViewIds.search_icon)
        closeIcon.visibility = View.GONE
        closeIcon.setImageDrawable(null)
        searchView.queryHint = getString(StringRes.search_hint)
        val searchPlate = searchView.findViewById<View>(SearchViewIds.search_plate)
        if (searchPlate != null) {
            searchPlate.background = null
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Text changes start searches only while the action view is expanded (isSearching
                // true).
                if (isSearching) {
                    scheduleSearch(newText.trim())
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                if (isSearching) {
                    scheduleSearch(query.trim())
                }
                return true
            }

        })
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // The flag is cleared before the search so that updateEmptyState picks non-search
            // messages; the empty-keyword search runs at once, bypassing the debounce.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                isSearching = false
                searchTemplates("")
                return true
            }

            // Both views stay hidden until the first debounced search completes and
            // updateEmptyState shows one of them.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                rvTemplate.visibility = View.GONE
                emptyView.visibility = View.GONE
                isSearching = true
                return true
            }

        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_flow_template_list, container, false)
        return rootView
    }

    /**
     * Detaches the observer and the scroll listener, whose callbacks touch rvTemplate and
     * emptyView, before the view is torn down.
     */
    override fun onDestroyView() {
        templatesAdapter.unregisterAdapterDataObserver(adapterObserver)
        rvTemplate.removeOnScrollListener(scrollListener)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity, so the view model and its list outlive this view; load runs
        // before the list is observed or reloaded.
        viewModel = ViewModelProvider(requireActivity()).get(FlowLibraryViewModel::class.java)
        viewModel.load(blankWorkspaceId)
        emptyView = view.findViewById(ViewIds.empty)
        rvTemplate = view.findViewById(ViewIds.rv_templates)
        rvTemplate.layoutManager = LinearLayoutManager(requireContext())
        templatesAdapter = TemplateAdapter()
        rvTemplate.adapter = templatesAdapter
        rvTemplate.addOnScrollListener(scrollListener)
        // Registered before observeTemplates so that the first data delivery already updates the
        // empty state.
        templatesAdapter.registerAdapterDataObserver(adapterObserver)
        // progress must be assigned here, before reloadTemplateList makes it visible.
        progress = view.findViewById(ViewIds.progress)
        observeTemplates()
        reloadTemplateList()
    }

    inner class TemplateAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        var items: List<UserBinder> = ArrayList()
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * View type 1 is the blankBinder sentinel (matched by identity), 2 is isBoardType700, and
         * 0 is any other template; onCreateViewHolder maps each type to its own layout.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return when {
                item === FlowLibraryViewModel.blankBinder -> 1
                item.isBoardType700 -> 2
                else -> 0
            }
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val view = when (viewType) {
                1 -> {
                    LayoutInflater.from(requireContext()).inflate(LayoutRes.item_flow_template_add, parent, false)
                }
                2 -> {
                    LayoutInflater.from(requireContext()).inflate(LayoutRes.item_flow_template_binder, parent, false)
                }
                else -> {
                    LayoutInflater.from(requireContext()).inflate(LayoutRes.item_flow_template, parent, false)
                }
            }
            return TemplateViewHolder(view)
        }
    }

    /**
     * The optional views are nullable because the three layouts differ; title is non-null, so
     * every layout must contain ViewIds.title or construction throws.
     */
    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(ViewIds.title)
        private val subtitle: TextView? = itemView.findViewById(ViewIds.subtitle)
        private val coverView: MXCoverView? = itemView.findViewById(ViewIds.cover)
        private val detail: TextView? = itemView.findViewById(ViewIds.detail)
        private val status: TextView? = itemView.findViewById(ViewIds.status)

        init {
            itemView.setOnClickListener {
                onItemClick(it)
            }
        }

        fun bind(template: UserBinder) {
            // The tag carries the template to onItemClick; the blank entry binds nothing else.
            itemView.tag = template
            if (template === FlowLibraryViewModel.blankBinder) {
                return
            }

            if (template.isBoardType700) {
                title.text = template.displayName ?: ""
            } else {
                title.text = template.workflow?.name ?: ""
                val boardItem = template.boardItem
                // Hidden first because holders are recycled; it is shown again only for a board
                // item with isMyself set.
                status?.visibility = View.GONE
                if (boardItem != null) {
                    // A deleted or disabled owner is shown as "-" instead of a name.
                    if (boardItem.isBoardUserDeleted || boardItem.isDisabled) {
                        subtitle?.text = getString(StringRes.template_owner, "-")
                    } else {
                        subtitle?.text = getString(StringRes.template_owner, ActorNames.getFallbackName(boardItem))
                    }
                    if (boardItem.isMyself) {
                        status?.setVisibility(View.VISIBLE)
                    }
                }

                // When workflow is null the step count defaults to 1, and that value both selects
                // the plural form and fills its placeholder.
                detail?.text = resources.getQuantityString(PluralRes.flow_steps, template.workflow?.totalStepsAll ?: 1, template.workflow?.totalStepsAll ?: 1)
                coverView?.let { CoverViews.showBinderDefault(it, template) }
            }

        }

        /**
         * The blank entry opens NewBlankWorkspaceFragment, and a deleted template only shows the
         * alert. A type-700 board opens FlowLibraryActivity, and any other template opens
         * UseFlowTemplateActivity with blankWorkspaceId.
         */
        private fun onItemClick(view: View) {
            val template = view.tag as UserBinder
            if (template === FlowLibraryViewModel.blankBinder) {
                UiUtils.startFragmentActivity(requireContext(), MXStackActivity::class.java, NewBlankWorkspaceFragment::class.java, null)
                return
            }
            if (template.isDeleted) {
                showTemplateDeletedAlert()
                return
            }
            if (template.isBoardType700) {
                context!!.startActivity(FlowLibraryActivity.getStartIntent(context!!, null, template))
            } else {
                startActivity(UseFlowTemplateActivity.getStartIntent(requireContext(), template, blankWorkspaceId))
            }
        }
    }

    /**
     * Pressing OK reloads the list so that the deleted template's current state is fetched again.
     */
    private fun showTemplateDeletedAlert() {
        Log.d(TAG, "showTemplateDeletedAlert: ")
        val builder = AlertDialogBuilder(requireContext())
        builder.setMessage(StringRes.template_deleted)
        builder.setPositiveButton(StringRes.ok) { dialog, which ->
            reloadTemplateList()
        }.show()

    }
}
