/*
 * Holds the state of the chat list screen and exposes it through LiveData. UserBinderSource pushes
 * its full chat list into itemsLiveData on every change. UserBinderObserver events keep
 * sortedItems up to date, and sortedItems is published to resultLiveData while no search is
 * running. During a search, UserSearchController pages arrive through searchListener, build up in
 * items, and are published with their own flags. Listeners are registered in init and removed in
 * onCleared. Deletion progress is reported as integer codes in actionStatusLiveData.
 */
package com.belrazo.mepsdk.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.feed.RepositoryListener
import app.timeline.BinderUsersCallback
import app.timeline.ChatListState
import app.timeline.UserBinderSource
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl
import com.belrazo.util.Log
import java.util.TreeSet

class ChatListViewModel : ViewModel() {
    companion object {
        private val TAG = ChatListViewModel::class.java.simpleName
    }

    // status codes: 0 none, 1 deleting, 2 all deleted, -1 failed, -2 failed with code 3000, -3 not all deleted
    private val actionStatusLiveData: MutableLiveData<Int> = MutableLiveData(0)
    /**
     * Holds the whole list from chatListManager and is republished on every event from that
     * source.
     */
    private val itemsLiveData = MutableLiveData<List<ChatWrapper>>()
    /**
     * This is what the list renders: either the sorted cache or the accumulated search results,
     * chosen by searching.
     */
    private val resultLiveData = MutableLiveData<ChatListState>()
    private val loadingLiveData = MutableLiveData<Boolean>()
    private val loadingMoreLiveData = MutableLiveData<Boolean>()
    private val loadMoreArchivedLiveData = MutableLiveData<Boolean>()
    private val chatListManager = UserBinderSource()
    private val chatCache = UserBinderObserver
    private val searchController: UserSearchController
    private val deleteHelper = UserBindersInteractorImpl()
    /**
     * A TreeSet uses its comparator both for ordering and for equality, so wrappers that compare
     * equal under defaultOrder are kept only once, and removeAll matches elements the same way.
     */
    private val sortedItems: TreeSet<ChatWrapper> = TreeSet(ChatListBase.defaultOrder)
    /**
     * Search results collected across pages; cleared whenever search state is reset.
     */
    private val items: MutableList<ChatWrapper> = ArrayList<ChatWrapper>()
    private var searching = false

    private val itemsChangeListener: RepositoryListener<ChatWrapper> =
        object : RepositoryListener<ChatWrapper> {
            // Load and update events leave sortedItems untouched; only create and delete change
            // it.
            override fun onItemsLoaded(objects: Collection<ChatWrapper>) {}
            override fun onCreated(objects: Collection<ChatWrapper>) {
                // New chats always enter the set, but they are published only outside a search so
                // the visible results are not replaced. They appear after the next refresh.
                sortedItems.addAll(objects)
                if (!searching) {
                    getResultLiveData().setValue(
                        ChatListState(
                            sortedItems.toList()
                        )
                    )
                }
            }

            override fun onUpdated(objects: Collection<ChatWrapper>) {
            }

            // During a search the deleted ids are filtered out of the published list, but the
            // items list itself keeps them.
            override fun onDeleted(objects: Collection<ChatWrapper>) {
                sortedItems.removeAll(objects.toSet())
                if (searching) {
                    val map = objects.associateBy { it.id }
                    getResultLiveData().setValue(
                        ChatListState(
                            items.filter { !map.containsKey(it.id) },
                            true, true
                        )
                    )
                } else {
                    getResultLiveData().setValue(
                        ChatListState(
                            sortedItems.toList()
                        )
                    )
                }
            }
        }

    private val chatChangeListener: RepositoryListener<ChatWrapper> =
        object : RepositoryListener<ChatWrapper> {
            // Every event ignores its argument and republishes the full list from chatListManager.
            override fun onItemsLoaded(objects: Collection<ChatWrapper>) {
                getItemsLiveData().setValue(chatListManager.getChats())
            }

            override fun onCreated(objects: Collection<ChatWrapper>) {
                getItemsLiveData().setValue(chatListManager.getChats())
            }

            override fun onUpdated(objects: Collection<ChatWrapper>) {
                getItemsLiveData().setValue(chatListManager.getChats())
            }

            override fun onDeleted(objects: Collection<ChatWrapper>) {
                getItemsLiveData().setValue(chatListManager.getChats())
            }
        }

    private val searchListener: BinderUsersCallback = object : BinderUsersCallback {
        // Called at the start of a search, before any results arrive. An empty items list sets
        // loadingMore; otherwise it sets loading.
        override fun onComplete() {
            if (isListEmpty()) {
                getLoadingMoreLiveData().setValue(true)
            } else {
                getLoadingLiveData().setValue(true)
            }
        }

        fun isListEmpty(): Boolean {
            return items.isEmpty()
        }

        // Both flags are cleared first, so a late page that arrives after clearSearchState still
        // ends the spinner before it is dropped.
        override fun onUsersLoaded(userBinders: Collection<UserBinder>) {
            getLoadingMoreLiveData().setValue(false)
            getLoadingLiveData().setValue(false)
            if (!searching) {
                return
            }
            // Read before adding the new page. The first page after search() gets true and later
            // pages get false. For example, pages of 5 and then 3 give true and then false, while
            // items grows from 0 to 5 to 8.
            val wasEmpty = isListEmpty()
            val list = ArrayList<ChatWrapper>()
            for (binder in userBinders) {
                list.add(ChatWrapper.create(binder, false))
            }
            items.addAll(list)
            getResultLiveData().setValue(ChatListState(list, wasEmpty, true))
        }

        // Errors only stop the loading indicators; the results already shown stay as they are.
        override fun onError(code: Int, message: String?) {
            getLoadingMoreLiveData().setValue(false)
            getLoadingLiveData().setValue(false)
        }
    }

    /**
     * searchListener is declared above this block, so it is already initialized when it is passed
     * here; a declaration placed below init would still be null at this point.
     */
    init {
        searchController = UserSearchController(searchListener)
        chatListManager.addListener(chatChangeListener)
        chatCache.addListener(itemsChangeListener)
    }

    /**
     * Setting searching to false makes any page still in flight be discarded in onUsersLoaded.
     */
    private fun clearSearchState() {
        items.clear()
        searching = false
        searchController.clearCache()
    }

    /**
     * A blank keyword only clears the search state and publishes nothing; refresh republishes the
     * sorted list.
     */
    fun search(keyword: String) {
        clearSearchState()
        if (keyword.isNotBlank()) {
            searching = true
            searchController.search(keyword)
        }
    }

    /**
     * Success is judged by count alone. For example, with 3 ids and 2 returned the status becomes
     * -3. Status 1 is set before the request starts.
     */
    fun deleteItems(itemIds: List<String>) {
        getActionStatusLiveData().setValue(1)
        deleteHelper.checkEmails(
            itemIds, true, false,
            object : Callback<List<String>> {
                override fun onSuccess(successItemIds: List<String>) {
                    if (successItemIds.size == itemIds.size) {
                        getActionStatusLiveData().setValue(2)
                    } else {
                        getActionStatusLiveData().setValue(-3)
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    if (code == 3000) {
                        getActionStatusLiveData().setValue(-2)
                    } else {
                        getActionStatusLiveData().setValue(-1)
                    }
                }
            })
    }

    fun hasMoreSearchResults(): Boolean {
        return searchController.hasMoreResults()
    }

    fun getActionStatusLiveData(): MutableLiveData<Int> {
        return actionStatusLiveData
    }

    fun getItemsLiveData(): MutableLiveData<List<ChatWrapper>> {
        return itemsLiveData
    }

    fun getLoadMoreArchivedLiveData(): MutableLiveData<Boolean> {
        return loadMoreArchivedLiveData
    }

    fun getResultLiveData(): MutableLiveData<ChatListState> {
        return resultLiveData
    }

    fun getLoadingLiveData(): MutableLiveData<Boolean> {
        return loadingLiveData
    }

    fun getLoadingMoreLiveData(): MutableLiveData<Boolean> {
        return loadingMoreLiveData
    }

    /**
     * UserBinderObserver is a shared object, so the listener must be removed or it would keep
     * calling into this cleared ViewModel.
     */
    override fun onCleared() {
        chatListManager.removeListener(chatChangeListener)
        chatCache.removeListener(itemsChangeListener)
        clearSearchState()
    }

    fun hasMoreArchived(): Boolean {
        return chatListManager.hasMoreBinders()
    }

    /**
     * Answers with the connection state of the cache rather than with a page count.
     */
    fun hasMore(): Boolean {
        return chatCache.isConnected
    }

    /**
     * The flag stays true until refresh reports back, whether it succeeds or fails.
     */
    fun loadMoreArchived() {
        loadMoreArchivedLiveData.setValue(true)
        Log.d(TAG, "loadMoreArchived...")
        chatListManager.refresh(object : Callback<Void?> {
            override fun onSuccess(v: Void?) {
                Log.d(TAG, "loadMoreArchived completed")
                loadMoreArchivedLiveData.setValue(false)
            }

            override fun onError(code: Int, msg: String?) {
                Log.d(TAG, "loadMoreArchived error: code=$code, msg=$msg")
                loadMoreArchivedLiveData.setValue(false)
            }
        })
    }

    /**
     * Shares loadingLiveData with the search callbacks, so a search finishing during a load can
     * clear the flag early.
     */
    fun loadMore() {
        loadingLiveData.value = true
        chatCache.loadUserBinder(object : Callback<Void> {
            override fun onSuccess(v: Void?) {
                loadingLiveData.value = false
            }

            override fun onError(code: Int, msg: String?) {
                loadingLiveData.value = false
            }
        })
    }

    /**
     * Rebuilds sortedItems from a fresh cache snapshot and drops any search that is running.
     */
    fun showArchived() {
        clearSearchState()
        sortedItems.clear()
        sortedItems.addAll(chatCache.getChats())
        resultLiveData.setValue(ChatListState(sortedItems.toList()))
    }

    fun resetActionStatus() {
        actionStatusLiveData.setValue(0)
    }

    /**
     * Republishes the current sorted set without reloading it.
     */
    fun refresh() {
        clearSearchState()
        resultLiveData.setValue(ChatListState(sortedItems.toList()))
    }

    /**
     * Continues the controller's result paging; the results come back through searchListener and
     * are shown only while searching is still true.
     */
    fun clearSearch() {
        searchController.resetSearch()
    }
}
