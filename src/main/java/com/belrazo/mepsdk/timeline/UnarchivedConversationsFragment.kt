/*
 * Shows a list of conversations under a search row and lets the user select several and delete
 * them after a confirmation. Search text goes through a delayed handler message to the view model,
 * which is shared with the activity. Its result LiveData then refills the chat adapter. The delete
 * button in the toolbar calls the view model, and the action status LiveData switches the list
 * into edit mode, shows a progress spinner, leaves the screen or offers a retry on failure. The
 * adapters are built in onCreate because both the menu and the view callbacks use them, and the
 * observers are attached to the view lifecycle in onViewCreated.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import dialog.AlertDialogBuilder
import androidx.navigation.Navigation
import app.resources.R
import app.timeline.EmptyAdapter
import app.timeline.TimelineSearchAdapter
import app.ui.BaseFragment2

class UnarchivedConversationsFragment : BaseFragment2() {

    private lateinit var viewModel: ChatListViewModel

    /**
     * The setter reacts only to a real change, stopping any fling so the list does not keep
     * scrolling while its contents switch between search results and the full list.
     */
    private var searching = false
        set(value) {
            if (field != value) {
                field = value
                recyclerView.stopScroll()
            }
        }

    private lateinit var recyclerView: RecyclerView
    private lateinit var chatAdapter: ChatListAdapter
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var searchAdapter: TimelineSearchAdapter
    private var actionButton: Button? = null
    private var progressIndicator: CircularProgressIndicator? = null
    /**
     * Any message runs a search with the query read from the search row at delivery time, not at
     * scheduling time. It sets searching first so the result observer takes its search branch.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            searching = true
            viewModel.search(searchAdapter.getQuery())
        }
    }

    /**
     * To avoid sending search requests too often,
     * when user type search, it will delay the search operation, and remove last search operation when onQueryTextChange
     */
    private val searchListener = object : SearchView.OnQueryTextListener {
        // Each keystroke cancels the pending search. Non-empty text schedules a new one 500 ms
        // later, so typing "a" then "b" within that time sends one search for "ab". Clearing the
        // text refreshes the full list only if a search was active.
        override fun onQueryTextChange(newText: String?): Boolean {
            handler.removeMessages(2022)
            if (newText.isNullOrEmpty()) {
                val oldSearching = searching
                searching = false
                if (oldSearching) {
                    viewModel.refresh()
                }
            } else {
                handler.sendEmptyMessageDelayed(2022, 500)
            }
            return true
        }

        // Submitting skips the delay and searches at once. A blank query still marks the fragment
        // as searching but sends no request.
        override fun onQueryTextSubmit(query: String?): Boolean {
            handler.removeMessages(2022)
            searchAdapter.clearSearchFocus()
            searching = true
            if (!query.isNullOrBlank()) {
                viewModel.search(query)
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The view model is scoped to the activity, so it outlives this fragment and is shared
        // with anything else in the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(ChatListViewModel::class.java)
        chatAdapter = ChatListAdapter(requireContext())
        searchAdapter = TimelineSearchAdapter(requireContext(), searchListener)
        // The search adapter comes first, so its row sits above the conversations.
        concatAdapter = ConcatAdapter(searchAdapter, chatAdapter)
    }

    /**
     * Create the menu with the delete action
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is cleared before inflating so that items added by the activity or other
        // fragments do not remain.
        menu.clear()
        inflater.inflate(R.menu.menu_unarchived_conversations, menu)
        val deleteItem = menu.findItem(R.id.menu_delete)

        // The double-bang throws if the delete item has no action view in the menu resource.
        val actionView = deleteItem.actionView!!
        actionButton = actionView.findViewById<Button>(R.id.btn_delete)?.also {
            it.setText(R.string.delete)
            // This sets only the initial enabled state. The selectedIds observer keeps it current
            // afterwards.
            it.isEnabled = chatAdapter.selectedIds.value!!.isNotEmpty()
            it.setOnClickListener {
                // The count is read at click time, and an empty selection opens no dialog.
                val count = chatAdapter.selectedIds.value!!.size
                if (count == 0) {
                    return@setOnClickListener
                }
                AlertDialogBuilder(requireContext())
                    .setTitle(it.resources.getQuantityString(R.plurals.delete_conversations_title, count, count))
                    .withMessage(R.string.delete_conversations_message)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        viewModel.deleteItems(ArrayList(chatAdapter.selectedIds.value!!))
                    }
                    .setNegativeButton(R.string.cancel, null).showDialog()
            }
        }

        // The spinner shares the delete item's action view, and the action status observer swaps
        // it with the button.
        progressIndicator = deleteItem.actionView!!.findViewById(R.id.delete_progress)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_unarchived_conversations, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops a pending delayed search so that it cannot run after the view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Appended at the end of the concat adapter only while a load is in progress.
     */
    private val emptyStateAdapter = EmptyAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.unarchived_binders_toolbar)
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            Navigation.findNavController(requireView()).navigateUp()
        }

        recyclerView = view.findViewById(R.id.unarchived_binders_list)
        val pendingLayoutManager = LinearLayoutManager(requireContext())
        (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        recyclerView.layoutManager = pendingLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any scroll state change takes focus away from the search field.
                searchAdapter.clearSearchFocus()
                // Paging work is done only once scrolling has stopped.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }
                if (searching) {
                    if (viewModel.hasMoreSearchResults()) {
                        viewModel.clearSearch()
                    }
                } else {
                    // Outside search, the next page is requested only while the view model reports
                    // more items.
                    if (viewModel.hasMore()) {
                        viewModel.loadMore()
                    }
                }
            }
        })
        recyclerView.adapter = concatAdapter
        val emptyView = view.findViewById<View>(R.id.unarchived_binders_empty)
        val titleView = view.findViewById<TextView>(R.id.unarchived_empty_title)
        val subtitleView = view.findViewById<TextView>(R.id.unarchived_empty_subtitle)
        val progress = view.findViewById<View>(R.id.unarchived_binders_progress)
        viewModel.getLoadingMoreLiveData().observe(
            viewLifecycleOwner
        ) { loading ->
            progress.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // The contains check keeps the placeholder from being added twice when loading is reported
        // true repeatedly.
        viewModel.getLoadingLiveData().observe(
            viewLifecycleOwner
        ) { loading ->
            if (!loading) {
                concatAdapter.removeAdapter(emptyStateAdapter)
            } else if (!concatAdapter.adapters.contains(emptyStateAdapter)) {
                concatAdapter.addAdapter(emptyStateAdapter)
            }
        }

        viewModel.getResultLiveData().observe(viewLifecycleOwner, {
            // This requires the action status LiveData to already hold a value. While a delete
            // runs or the screen is leaving, results are ignored.
            if (viewModel.getActionStatusLiveData().value!! == 1
                || viewModel.getActionStatusLiveData().value!! == 2
            ) {
                // in delete mode, temporarily can't loading item
                return@observe
            }
            if (searching) {
                val oldSize = chatAdapter.itemCount
                // An enabled result replaces the list, so the empty view follows the new chats
                // alone. Otherwise the result is appended, and the empty view shows only if both
                // the old list and the new chats are empty.
                emptyView.visibility = if (if (it.enabled) it.chats.isEmpty() else oldSize == 0 && it.chats.isEmpty()) View.VISIBLE else View.GONE
                titleView.setText(R.string.search_empty_title)
                subtitleView.setText(R.string.search_empty_subtitle)
                chatAdapter.updateWrappers(it.chats, searchAdapter.getQuery(), it.enabled)
                if (it.enabled) {
                    chatAdapter.notifyDataSetChanged()
                } else {
                    // Appended results are announced as an insertion after the existing rows. For
                    // example, with 5 rows and 3 new chats the call is notifyItemRangeInserted(5,
                    // 3).
                    chatAdapter.notifyItemRangeInserted(oldSize, it.chats.size)
                }
            } else {
                emptyView.visibility = if (it.chats.isEmpty()) View.VISIBLE else View.GONE
                titleView.setText(R.string.unarchived_empty_title)
                subtitleView.setText(R.string.unarchived_empty_subtitle)
                // The full list is shown with an empty query, and the whole adapter is rebound.
                chatAdapter.updateWrappers(it.chats, "")
                chatAdapter.notifyDataSetChanged()
            }
            // Any delivered result ends the loading placeholder, even if the loading flag has not
            // changed yet.
            concatAdapter.removeAdapter(emptyStateAdapter)
        })

        // 2 leaves the screen, 1 means a delete is running, negative values are delete errors
        viewModel.getActionStatusLiveData().observe(viewLifecycleOwner, { action ->
            if (action == 2) {
                Navigation.findNavController(requireView()).navigateUp()
                return@observe
            }
            // Edit mode is on only while status is 1. Every other value, including the error
            // codes, turns it off.
            val needChange = action == 1
            if (chatAdapter.editMode != needChange) {
                chatAdapter.editMode = needChange
                actionButton?.visibility = if (needChange) View.GONE else View.VISIBLE
                progressIndicator?.visibility = if (needChange) View.VISIBLE else View.GONE
                // Only the visible rows are rebound. For example, with first 3 and end 8 the call
                // is notifyItemRangeChanged(2, 6), and a first of 0 starts at 0.
                val first = pendingLayoutManager.findFirstVisibleItemPosition()
                val end = pendingLayoutManager.findLastVisibleItemPosition()
                chatAdapter.notifyItemRangeChanged((first - 1).coerceAtLeast(0), end - first + 1)
            }
            // Each failure status offers a retry that resends the selection as it stands at the
            // time of the retry. Status -3 uses a snackbar instead of a dialog.
            when (action) {
                -1 -> {
                    AlertDialogBuilder(requireContext()).withTitle(R.string.delete_failed)
                        .withMessage(R.string.delete_failed_message)
                        .setPositiveButton(R.string.retry) { _, _ ->
                            viewModel.deleteItems(ArrayList(chatAdapter.selectedIds.value!!))
                        }.setNegativeButton(R.string.dismiss, null).showDialog()
                }
                -2 -> {
                    AlertDialogBuilder(requireContext()).withTitle(R.string.delete_failed_owner)
                        .withMessage(R.string.delete_failed_owner_message)
                        .setPositiveButton(R.string.retry) { _, _ ->
                            viewModel.deleteItems(ArrayList(chatAdapter.selectedIds.value!!))
                        }.setNegativeButton(R.string.dismiss, null).showDialog()
                }
                -3 -> {
                    Snackbar.make(view, R.string.delete_failed_multi_owner, Snackbar.LENGTH_LONG).setAction(R.string.retry) {
                        viewModel.deleteItems(ArrayList(chatAdapter.selectedIds.value!!))
                    }.show()
                }
            }
        })
        // Keeps the delete button's enabled state in step with the selection. The button may still
        // be null if the menu has not been created yet.
        chatAdapter.selectedIds.observe(viewLifecycleOwner, {
            actionButton?.isEnabled = !it.isEmpty()
        })
    }

    companion object
}
