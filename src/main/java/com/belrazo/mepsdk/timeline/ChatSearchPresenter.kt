/*
 * Keeps an id-indexed cache of chat wrappers in step with repository events and runs keyword
 * searches over chat titles and members, reporting to an attached view. Repository callbacks
 * update wrappersById and then forward to the view. The nested SearchHelper fills two ordered
 * result maps from a local title scan and two TitleSearcher loaders, reusing cached wrappers by
 * board id where it can. A full search shows combined results only after both loaders report back,
 * while paging calls clear one map and show just that page.
 */
package com.belrazo.mepsdk.timeline

import app.feed.RepositoryListener
import app.feed.model.ActionResult
import app.timeline.GlobalSearchCallback
import app.timeline.TitleSearcher
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

class ChatSearchPresenter internal constructor(private val chatWrapperRepository: ChatListBase) : RepositoryListener<ChatWrapper> {
    /**
     * Insertion-ordered cache keyed by chat id, read by the search callbacks to reuse existing
     * wrappers; only the repository callbacks fill it.
     */
    private val wrappersById: MutableMap<String, ChatWrapper> = LinkedHashMap()
    private var view: SearchView? = null
    /**
     * Set by startSearch and emptied by reset; an empty value means no active search, so refresh
     * does nothing.
     */
    var searchKeyword: String = ""
    private val search = SearchHelper()
    fun setView(view: SearchView?) {
        this.view = view
        // Hands the current chats straight to the view without filling wrappersById, so the cache
        // stays empty until the repository itself calls onItemsLoaded.
        view?.onItemsLoaded(chatWrapperRepository.getChats())
    }

    fun hasKeyword(): Boolean {
        return searchKeyword.isNotEmpty()
    }

    fun getSearch(): SearchHelper {
        return search
    }

    fun getChatWrappers(): List<ChatWrapper> {
        return chatWrapperRepository.getChats()
    }

    interface SearchView : RepositoryListener<ChatWrapper> {
        fun onSearchReset()
        fun showTitleResults(wrappers: List<ChatWrapper>, hasMore: Boolean)
        fun showMemberResults(wrappers: List<ChatWrapper>, hasMore: Boolean)
        fun showSearchResults(keyword: String?, titleResults: List<ChatWrapper>, memberResults: List<ChatWrapper>)
    }

    fun reset() {
        searchKeyword = ""
        search.clearResults()
        view?.onSearchReset()
    }

    override fun onItemsLoaded(chatWrappers: Collection<ChatWrapper>) {
        // A full load replaces the cache rather than merging into it.
        wrappersById.clear()
        for (chatWrapper in chatWrappers) {
            wrappersById[chatWrapper.id] = chatWrapper
        }
        view?.onItemsLoaded(chatWrappers)
    }

    /**
     * A wrapper whose id is already cached overwrites the old entry.
     */
    override fun onCreated(chatWrappers: Collection<ChatWrapper>) {
        for (chatWrapper in chatWrappers) {
            wrappersById[chatWrapper.id] = chatWrapper
        }
        view?.onCreated(chatWrappers)
    }

    override fun onUpdated(chatWrappers: Collection<ChatWrapper>) {
        for (chatWrapper in chatWrappers) {
            wrappersById[chatWrapper.id] = chatWrapper
        }
        // The binders of the updated wrappers are posted on the default EventBus before the view
        // hears of the update.
        EventBus.getDefault().post(ActionResult(chatWrappers.map { it.binder }, 220))
        view?.onUpdated(chatWrappers)
    }

    override fun onDeleted(chatWrappers: Collection<ChatWrapper>) {
        for (chatWrapper in chatWrappers) {
            // Removing an id that is not cached does nothing; wrappers already copied into the
            // search result maps stay there.
            wrappersById.remove(chatWrapper.id)
        }
        view?.onDeleted(chatWrappers)
    }

    inner class SearchHelper {
        /**
         * True during the first round of a search started by startSearch; the paging calls set it
         * false, which switches the title and member callbacks into page mode.
         */
        private var inSearch = false
        private var titleDone = false
        private var memberDone = false
        /**
         * In page mode a callback reports true while fewer than this many results are collected.
         */
        private val pageSize = 40
        /**
         * Keyed by board id, so a board found twice appears once and keeps its first position.
         */
        private val titleResults: MutableMap<String, ChatWrapper> = LinkedHashMap()
        private val memberResults: MutableMap<String, ChatWrapper> = LinkedHashMap()
        private val titleLoader = TitleSearcher()
        private val memberLoader = TitleSearcher(true)
        private val titleCallback: GlobalSearchCallback = object : GlobalSearchCallback {
            override fun onSuccess(aVoid: Void?) {
                // During a first search this only marks titles as done and waits for the member
                // side; in page mode it shows the title page on its own.
                if (inSearch) {
                    titleDone = true
                    dispatchIfComplete()
                } else {
                    Log.d(TAG, "search(key=$searchKeyword) more title: ${titleResults.size}, ${hasMoreTitles()}")
                    view?.showTitleResults(titleResults.values.toList(), titleLoader.hasMore())
                }
            }

            override fun onError(code: Int, message: String?) {
                // Errors take the success path, so whatever was collected is still shown and a
                // failed loader does not keep dispatchIfComplete waiting.
                onSuccess(null)
            }

            override fun onSearchResults(items: List<GlobalSearchInteractor.SearchItem>): Boolean {
                // Boards already present, such as local title matches, are skipped and keep their
                // wrapper and position.
                val idList = items.filterNot { titleResults.containsKey(it.boardId) }
                for (item in idList) {
                    val wrapper = wrappersById[item.boardId]
                            ?: ChatWrapper.create(UserBinder(SdkManager.getSdk().userObjectId,
                                    item.userBoardId), false)
                    titleResults[item.boardId] = wrapper
                }
                // During a first search the result is true only while nothing has been found; in
                // page mode it is true below pageSize, e.g. 25 collected gives true and 40 gives
                // false.
                return if (inSearch) {
                    titleResults.isEmpty()
                } else {
                    titleResults.size < pageSize
                }
            }
        }
        private val memberCallback: GlobalSearchCallback = object : GlobalSearchCallback {
            override fun onSuccess(aVoid: Void?) {
                if (inSearch) {
                    memberDone = true
                    dispatchIfComplete()
                } else {
                    Log.d(TAG, "search(key=$searchKeyword) more member: ${memberResults.size}, ${hasMoreMembers()}")
                    view?.showMemberResults(memberResults.values.toList(), memberLoader.hasMore())
                }
            }

            override fun onError(code: Int, message: String?) {
                onSuccess(null)
            }

            override fun onSearchResults(items: List<GlobalSearchInteractor.SearchItem>): Boolean {
                // Unlike the title callback, this one does not skip known boards; a repeat board
                // id replaces the wrapper but keeps its original slot.
                for (item in items) {
                    val userBinder = UserBinder(SdkManager.getSdk().userObjectId, item.userBoardId)
                    val wrapper = wrappersById[item.boardId]
                            ?: ChatWrapper.create(userBinder, false)
                    // Sets the members followed by the teams of the board as selected items; when
                    // the wrapper comes from the cache, this changes the shared cached object.
                    wrapper.selectedItems = buildList<BoardUser> {
                        addAll(userBinder.innerBoard.members)
                        addAll(userBinder.innerBoard.teams)
                    }
                    memberResults[item.boardId] = wrapper
                }
                return if (inSearch) {
                    memberResults.isEmpty()
                } else {
                    memberResults.size < pageSize
                }
            }
        }
        /**
         * Used by a non-full search; it shows results directly on completion instead of going
         * through dispatchIfComplete.
         */
        private val regularCallback: GlobalSearchCallback = object : GlobalSearchCallback {
            override fun onSuccess(aVoid: Void?) {
                Log.d(TAG, "search(key=$searchKeyword) non-regular: title=${titleResults.size}, member=${memberResults.size}")
                view?.showSearchResults(searchKeyword, titleResults.values.toList(), memberResults.values.toList())
            }

            override fun onError(code: Int, message: String?) {
                onSuccess(null)
            }

            override fun onSearchResults(items: List<GlobalSearchInteractor.SearchItem>): Boolean {
                // Only boards already in the cache are kept.
                val idList = items.filter { it.boardId in wrappersById }
                for (item in idList) {
                    val userBinder = UserBinder(SdkManager.getSdk().userObjectId, item.userBoardId)
                    val wrapper = wrappersById[item.boardId]
                            ?: ChatWrapper.create(userBinder, false)
                    wrapper.selectedItems = buildList<BoardUser> {
                        addAll(userBinder.innerBoard.members)
                        addAll(userBinder.innerBoard.teams)
                    }
                    memberResults[item.boardId] = wrapper
                }
                // Always reports false, whatever was found.
                return false
            }
        }

        fun clearResults() {
            titleResults.clear()
            memberResults.clear()
            // Returns the helper to its idle state; startSearch relies on this before it sets
            // inSearch again.
            inSearch = false
            titleDone = false
            memberDone = false
        }

        fun startSearch(keyword: String, full: Boolean) {
            clearResults()
            inSearch = true
            searchKeyword = keyword
            // Local matches go in first, so they lead the title results and the title callback
            // skips them if they come back from the loader.
            addLocalTitleMatches(keyword)
            if (full) {
                titleLoader.search(keyword, titleCallback)
                memberLoader.search(keyword, memberCallback)
            } else { // title search not done.
                // The title side is marked done at once, so in a non-full search the title results
                // hold only local matches.
                titleDone = true
                memberLoader.search(keyword, regularCallback)
            }
        }

        private fun addLocalTitleMatches(key: String) {
            val idList = getChatWrappers().filter {
                // Case-insensitive substring match; an empty key matches every title.
                it.title.contains(key, ignoreCase = true)
            }
            idList.forEach {
                titleResults[it.id] = it
            }
            Log.d(TAG, "local title search: ${titleResults.size} results")
        }

        fun loadMoreMembers() {
            // Ignored while this loader is still busy; otherwise the member map is emptied so the
            // view gets only the new page.
            if (!memberLoader.isSearching()) {
                inSearch = false
                memberResults.clear()
                memberLoader.searchMore(memberCallback)
            }
        }

        fun loadMoreTitles() {
            // Same as loadMoreMembers, for the title loader and its map.
            if (!titleLoader.isSearching()) {
                inSearch = false
                titleResults.clear()
                titleLoader.searchMore(titleCallback)
            }
        }

        fun hasMoreMembers(): Boolean {
            return memberLoader.hasMore()
        }

        fun hasMoreTitles(): Boolean {
            return titleLoader.hasMore()
        }

        /**
         * Runs the search for the current keyword again; nothing to do without one.
         */
        fun refresh() {
            if (hasKeyword()) {
                // Always runs a full search, even if the last one was non-full.
                startSearch(searchKeyword, true)
            }
        }

        private fun dispatchIfComplete() {
            // Called after each callback of a first search. If the title side finishes first, only
            // titleDone is true and nothing is shown; when the member side finishes, both are true
            // and the view gets one combined call.
            if (titleDone && memberDone) {
                Log.d(TAG, "search(key=$searchKeyword) regular: title=[${titleResults.size}, ${hasMoreTitles()}], member=[${memberResults.size}, ${hasMoreMembers()}]")
                view?.showSearchResults(searchKeyword, titleResults.values.toList(), memberResults.values.toList())
            }
        }
    }

    companion object {
        private val TAG = ChatSearchPresenter::class.java.simpleName
    }
}
