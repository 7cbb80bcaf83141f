/*
 * Shows the user's archived chats in a RecyclerView fed by an activity-scoped ChatListViewModel.
 * LiveData observers set in onViewCreated push the chat list, the paging state and the action
 * status into this fragment. A ConcatAdapter joins the chat adapter with an optional loading
 * footer. A scroll listener asks the model for the next page when the list stops at its last row.
 * When the workspace permits it, the options menu leads to a manage screen that uses the same
 * model.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.timeline.ChatClickListener
import app.timeline.EmptyAdapter
import app.ui.BaseFragment2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.util2.WorkspacePermissions
import com.belrazo.util.Log
import androidx.navigation.Navigation

class ArchivedConversationsFragment : BaseFragment2() {

    /**
     * Scoped to the activity, so any other fragment in the same activity that asks for this model
     * gets this same instance and its state.
     */
    private lateinit var viewModel: ChatListViewModel

    private lateinit var emptyView: View
    private lateinit var emptyTitleView: TextView
    private lateinit var emptySubtitleView: TextView

    private lateinit var recyclerView: RecyclerView
    /**
     * Built in onCreate, so it outlives each view. It holds conversationAdapter and, while a page
     * loads, loadingAdapter appended after it as a footer.
     */
    private lateinit var concatAdapter: ConcatAdapter

    private val chatClickListener : ChatClickListener = object : ChatClickListener {
        override fun onChatClicked(chat: ChatWrapper) {
            // Opens the clicked chat's user binder from the host activity.
            OpenChat(requireActivity(), null).execute(chat.userBinder())
        }
    }

    /**
     * Both adapters live as long as the fragment, not its view, which is why onDestroyView unhooks
     * them from the RecyclerView.
     */
    private val conversationAdapter = ChatListAdapter2(chatClickListener, null)
    private val loadingAdapter = EmptyAdapter()

    /**
     * Replaces the whole list and refreshes it with notifyDataSetChanged. Any data arriving also
     * drops the loading footer.
     */
    private fun updateChats(wrappers :List<ChatWrapper>) {
        Log.d(TAG, "archived data updated: size=" + wrappers.size)

        conversationAdapter.setWrappers(wrappers, "")
        conversationAdapter.notifyDataSetChanged()
        concatAdapter.removeAdapter(loadingAdapter)

        val adapters = concatAdapter.adapters
        // The contains check keeps the chat adapter in the concat list exactly once.
        if (!adapters.contains(conversationAdapter)) {
            concatAdapter.addAdapter(conversationAdapter)
        }

        // update empty view
        if (conversationAdapter.itemCount <= 0) {
            // For example, an empty list gives itemCount 0, so the archived-specific empty texts
            // are shown in place of the list.
            emptyView.visibility = View.VISIBLE
            emptyTitleView.setText(StringRes.archived_conversations_empty_title)
            emptySubtitleView.setText(StringRes.archived_conversations_empty_subtitle)
        } else {
            emptyView.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)

        // get model
        viewModel = ViewModelProvider(requireActivity()).get(ChatListViewModel::class.java)

        val adapters = arrayOf(conversationAdapter)
        concatAdapter = ConcatAdapter(*adapters)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first drops any items already in the menu, so without permission the menu ends
        // up empty.
        menu.clear()
        if (WorkspacePermissions.isPermitted()) {
            inflater.inflate(MenuRes.menu_archived_conversations, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_archived_conversations, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds.menu_archived_manage -> {
                // Both calls act on the shared model, so a fragment reached by this navigation
                // that reads the model sees the reset status.
                viewModel.resetActionStatus()
                viewModel.showArchived()
                Navigation.findNavController(requireView()).navigate(ViewIds.action_archived_to_manage)
            }
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // tool bar
        val toolbar: Toolbar = view.findViewById<MaterialToolbar>(ViewIds.archived_binders_toolbar)
        (requireActivity() as AppCompatActivity).apply {
            setSupportActionBar(toolbar)
            supportActionBar?.run {
                this.setDisplayHomeAsUpEnabled(true)
            }
        }
        toolbar.setNavigationOnClickListener {
            // The up arrow finishes the whole host activity rather than popping a back stack
            // entry.
            requireActivity().finish()
        }

        recyclerView = view.findViewById(ViewIds.archived_binders_list)
        val linearLayoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // itemCount comes through the ConcatAdapter and so includes the footer.
                        // With 20 chats the last index is 19, so stopping with row 19 visible
                        // loads more. While the footer is shown there are 21 rows and it takes
                        // index 20.
                        val isLastItemPosition =
                            linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.itemCount - 1
                        if (isLastItemPosition) {
                            // Paging is asked for only once scrolling goes idle, not on every
                            // scroll frame.
                            if (viewModel.hasMoreArchived()) {
                                viewModel.loadMoreArchived()
                            }
                        }
                    }
                }
            }
        })
        // The adapter is attached before the observers below, so the first LiveData dispatch
        // updates a list that is already connected.
        recyclerView.adapter = concatAdapter

        emptyView = view.findViewById(ViewIds.archived_binders_empty)
        emptyTitleView = view.findViewById(ViewIds.archived_empty_title)
        emptySubtitleView = view.findViewById(ViewIds.archived_empty_subtitle)

        val loadingView: View = view.findViewById(ViewIds.archived_binders_progress)

        viewModel.getActionStatusLiveData().observe(viewLifecycleOwner) {
            when (it)  {
                // Only status 2 shows a message. Any other value is ignored here.
                2 -> {
                    Snackbar.make(view, StringRes.archived_action_failed, Snackbar.LENGTH_SHORT).show()
                }
            }
        }

        // true appends the footer after the chats, and false removes it again.
        viewModel.getLoadMoreArchivedLiveData().observe(viewLifecycleOwner) {
            if (it) {
                concatAdapter.addAdapter(loadingAdapter)
            } else {
                    concatAdapter.removeAdapter(loadingAdapter)
            }
        }

        // Tied to viewLifecycleOwner, so these observers stop when the view is destroyed and are
        // added again once for each new view.
        viewModel.getItemsLiveData().observe(viewLifecycleOwner) {
            updateChats(it)
        }
    }

    override fun onDestroyView() {
        // Detaching before super lets the fragment-lifetime adapters drop their link to the
        // destroyed RecyclerView.
        recyclerView.adapter = null
        super.onDestroyView()
    }

    companion object {
        private val TAG = ArchivedConversationsFragment::class.java.simpleName
    }
}
