/*
 * Keeps a sorted list of the session's standard binders for the view, and merges local title
 * matches with paged remote member search results. Store listener events filter binders by
 * archived mode and call sortAndNotify, which pushes the list to the view. onQueryChanged and
 * filterFlows both drop remote results whose board already appears among the local matches.
 * initialize must run before attachView.
 */
package com.belrazo.mepsdk.binderlist

import app.feed.ConversationManager
import app.feed.CoreManager
import app.feed.RepositoryListener
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.util.Log
import java.util.Locale
import java.util.UUID

/**
 * Searches member binders, locally among the loaded ones and remotely through the global search.
 */
class MemberSearchPresenter : YourFlowsPresenter {
    private val searchInteractor: GlobalSearchInteractorImpl = GlobalSearchInteractorImpl()
    private var view: YourFlowsView? = null
    /**
     * Loaded binders that are standard and match the archived mode, kept sorted by sortAndNotify;
     * local keyword matches come from this list.
     */
    private val allMembers = ArrayList<UserBinder>()
    private lateinit var conversationManager: ConversationManager
    /**
     * Remote search matches gathered across pages; cleared only when a fresh, non-append search
     * starts.
     */
    private val searchResults = mutableListOf<UserBinder>()
    private lateinit var criteria: GlobalSearchInteractor.SearchCriteria
    private var criteriaId: String = ""
    private var offset: Int = 0
    /**
     * True only between a retry decision in onSuccess and the recursive filterFlows call, telling
     * it to keep results, offset and criteria.
     */
    private var retrying: Boolean = false
    private var showArchived: Boolean = false
    private val memberListener = object : RepositoryListener<UserBinder> {
        override fun onItemsLoaded(collection: Collection<UserBinder>?) {
            if (collection == null) return
            // Remembered before clearing, so a reload that leaves nothing, such as three members
            // that are all now filtered out, still sends the view an empty list.
            val hadMembers = allMembers.isNotEmpty()
            allMembers.clear()
            val members = collection.filter { isDisplayableBinder(it) && matchesArchivedMode(it) }.map { it }
            val changed = allMembers.addAll(members)
            if (changed || hadMembers) {
                sortAndNotify()
            }
        }

        override fun onCreated(collection: Collection<UserBinder>?) {
            if (collection == null) return
            val members = collection.filter { isDisplayableBinder(it) && matchesArchivedMode(it) }.map { it }
            val changed = allMembers.addAll(members)
            if (changed) {
                sortAndNotify()
            }
        }

        override fun onUpdated(collection: Collection<UserBinder>?) {
            if (collection == null) return
            // Removes the old entries equal to the updated binders, then re-adds only those that
            // still qualify, so a binder that became archived drops out.
            val removed = allMembers.removeAll(collection)
            val members = collection.filter { isDisplayableBinder(it) && matchesArchivedMode(it) }.map { it }
            val changed = allMembers.addAll(members)
            if (changed || removed) {
                sortAndNotify()
            }
        }

        override fun onDeleted(collection: Collection<UserBinder>?) {
            if (collection == null) return
            val changed = allMembers.removeAll(collection)
            if (changed) {
                sortAndNotify()
            }
        }
    }

    private fun buildMatchedBinders(list: List<GlobalSearchInteractor.SearchItem>?): List<UserBinder> {
        val result = arrayListOf<UserBinder>()
        if (list.isNullOrEmpty())
            return result
        for (item in list) {
            // The first loaded member with the same board wins; break keeps one result per item,
            // and an item with no loaded member yields nothing.
            for (userBinder in allMembers) {
                if (item.boardId == userBinder.boardId) {
                    // Builds a new binder from the item's user board id, owned by the current SDK
                    // user, instead of reusing the loaded one.
                    val binder = UserBinder().apply {
                        id = item.userBoardId
                        objectId = SdkManager.getSdk().userId
                    }
                    result.add(binder)
                    break
                }
            }
        }
        return result
    }

    private fun sortAndNotify() {
        // The binders' value caches are on only while the comparator runs and are off again before
        // the view sees the list.
        allMembers.forEach { it.setCacheEnabled(true) }
        if (allMembers.size > 1) {
            allMembers.sortWith(UserBinderComparator())
        }
        // Turn the caches off again
        allMembers.forEach { it.setCacheEnabled(false) }
        view?.showFlows(allMembers)
    }

    private fun matchesArchivedMode(binder: UserBinder): Boolean {
        return if (showArchived) binder.isArchived() else !binder.isArchived()
    }

    private fun isDisplayableBinder(binder: UserBinder): Boolean {
        return binder.isStandard()
    }

    override fun detachView() {
        view = null
        conversationManager.removeStoreListener(memberListener)
    }

    /**
     * conversationManager is set by initialize, so that call must come first; once the listener is
     * registered, store events drive sortAndNotify.
     */
    override fun attachView(view: YourFlowsView) {
        this.view = view
        conversationManager.addStoreListener(memberListener)
    }

    override fun cleanup() {
        view = null
        conversationManager.removeStoreListener(memberListener)
    }

    private fun filterByKeyword(keyWords: String): List<UserBinder> {
        val matchList = arrayListOf<UserBinder>()
        allMembers.forEach {
            // Case-insensitive substring match on the display title using the root locale; an
            // empty keyword matches every member.
            if (BinderUtil.getDisplayTitle(it).lowercase(Locale.ROOT)
                    .contains(keyWords.lowercase(Locale.ROOT))
            ) {
                matchList.add(it)
            }
        }
        return matchList
    }

    override fun onQueryChanged(keyWords: String) {
        val filterList = filterByKeyword(keyWords)
        val copyList = ArrayList<UserBinder>(searchResults)
        val iterator = copyList.iterator()
        // Drops remote results whose board already appears among the local matches, so the view
        // never gets the same board in both lists.
        while (iterator.hasNext()) {
            val binder = iterator.next()
            filterList.forEach {
                if (binder.boardId == it.boardId) {
                    iterator.remove()
                }
            }
        }
        view?.let {
            it.showFlowsAndMembers(filterList as MutableList<UserBinder>, copyList)
        }
    }

    override fun initialize(data: Void?) {
        conversationManager = CoreManager.getInstance().sessionManager
    }

    override fun setArchivedMode(archived: Boolean) {
        // Only affects later store events and searches; allMembers is not refiltered here.
        showArchived = archived
    }

    override fun filterFlows(keyWords: String, append: Boolean) {
        if (searchInteractor == null)
            return
        // Append and retry calls keep the results gathered so far; a fresh search starts empty.
        if (!retrying && !append) {
            searchResults.clear()
        }
        val filterList = filterByKeyword(keyWords)
        if (!append && !retrying) {
            // A fresh search restarts paging and uses new criteria under a random id, clearing the
            // interactor's cache for the old id.
            offset = 0
            searchInteractor.clearCache(criteriaId)
            criteriaId = UUID.randomUUID().toString()
            criteria = GlobalSearchInteractor.SearchCriteria(criteriaId).setCategory("member")
        }
        retrying = false
        if (showArchived) {
            criteria.setDataSource("archived_boards")
        }
        criteria.setKeyword(keyWords).setPageNumber(offset).setPageSize(PAGE_SIZE)

        searchInteractor.search(criteria, object : Callback<GlobalSearchInteractor.SearchResult> {
            override fun onSuccess(result: GlobalSearchInteractor.SearchResult?) {
                if (result != null) {
                    // Offset grows by the reported total count and becomes the page number of the
                    // next request.
                    offset += result.totalCount
                    val items = result.items
                        .filter {
                            // Keeps only items whose board has a local session record that is a
                            // standard binder.
                            CoreManager.getInstance().sessionManager.getRecord(it.boardId)?.let { binder ->
                                isDisplayableBinder(binder)
                            } ?: false
                        }.map { it }

                    val emptyList = ArrayList<GlobalSearchInteractor.SearchItem>(items)
                    Log.d("YourFlowsPresenter", "items is empty={},response.count={}", emptyList.isEmpty(), result.totalCount)
                    val existList = filterList.map { it.boardId }.toSet()
                    emptyList.removeAll {
                        existList.contains(it.boardId)
                    }
                    val matchBinders = buildMatchedBinders(emptyList)
                    searchResults.addAll(matchBinders)
                    // Requests another page while results are short and the server still reported
                    // items; for example, 5 results against a page size of 20 with totalCount 20
                    // retries at offset 20, and totalCount 0 shows what was gathered.
                    if ((searchResults.isEmpty() || searchResults.size < PAGE_SIZE || emptyList.isEmpty()) && result.totalCount > 0) {
                        retrying = true
                        filterFlows(keyWords, append)
                    } else {
                        view?.showFlowsAndMembers(filterList as MutableList<UserBinder>, searchResults)
                    }
                }
            }

            override fun onError(code: Int, message: String) {
                // A failure shows nothing; the view is asked to schedule another filter.
                view?.scheduleFilter()
            }
        })
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
