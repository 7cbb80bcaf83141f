/*
 * Runs a user search in two stages. The first is a local case-insensitive title match over
 * UserBinderObserver's chats. The second is a remote TitleSearcher search that adds hits not
 * already matched locally. The listener gets onComplete when a search starts, onUsersLoaded with
 * the collected binders on success, and onError on failure. allResults and matchedResults are
 * shared with the inner SearchCallback, which uses them to skip duplicates and reuse known
 * binders.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.BinderUsersCallback
import app.timeline.GlobalSearchCallback
import app.timeline.TitleSearcher
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem
import com.belrazo.util.Log

class UserSearchController(private val listener: BinderUsersCallback) {
    companion object {
        private val TAG = UserSearchController::class.java.simpleName
    }

    private val allResults: MutableMap<String, ChatWrapper> = LinkedHashMap()
    private val matchedResults: MutableMap<String, ChatWrapper> = LinkedHashMap()
    private val resultCache = TitleSearcher()

    /**
     * LinkedHashMap keeps the defaultOrder insertion order, so local matches stay sorted. For
     * example, the keyword "proj" matches the title "Project X".
     */
    private fun searchLocally(keyword: String) {
        allResults.clear()
        UserBinderObserver.getChats().sortedWith(ChatListBase.defaultOrder).forEach {
            allResults[it.id] = it
        }
        matchedResults.clear()
        allResults.forEach { (key, value) ->
            if (value.title.contains(keyword, true)) {
                matchedResults[key] = value
            }
        }
        Log.d(TAG, "local search: ${matchedResults.size} results")
    }

    fun clearCache() {
        resultCache.reset()
    }

    /**
     * Local matches seed the results list, so they come before any remote hits.
     */
    fun search(keyword: String) {
        clearCache()
        if (keyword.isNotBlank()) {
            listener.onComplete()
            searchLocally(keyword)
            val results = matchedResults.values.map { it.binder }.toMutableList()
            resultCache.search(keyword, SearchCallback(results))
        }
    }

    fun hasMoreResults(): Boolean {
        return resultCache.hasMore()
    }

    /**
     * Continues with a fresh empty list, so only the new remote items are reported. matchedResults
     * from the last search still filters duplicates.
     */
    fun resetSearch() {
        listener.onComplete()
        resultCache.searchMore(SearchCallback())
    }

    private inner class SearchCallback(private val results: MutableList<UserBinder> = ArrayList()) :
        GlobalSearchCallback {
        override fun onError(code: Int, msg: String?) {
            Log.d(TAG, "onError: code=$code, msg=$msg")
            // A null message is passed on as an empty string.
            listener.onError(code, msg ?: "")
        }

        override fun onSuccess(v: Void?) {
            Log.d(TAG, "onCompleted: ${results.size} returned")
            listener.onUsersLoaded(results)
        }

        /**
         * Items already matched locally are skipped. A known binder is reused from allResults;
         * otherwise a new one is built from the SDK user id and the item's board id. The whole
         * batch is added before the limit is checked, so 35 collected plus a batch of 10 gives 45
         * and returns false.
         */
        override fun onSearchResults(items: List<SearchItem>): Boolean {
            val list = items.filter { !matchedResults.containsKey(it.entity.id) } // ignore local searched
            val map = list.map {
                allResults[it.entity.id]?.binder ?: UserBinder(SdkManager.getSdk().userObjectId, it.userBoardId)
            }
            results.addAll(map)
            Log.d(TAG, "onResult: ${items.size} items, ${map.size} added, total ${results.size} results")
            // keep receiving results until 40 have been collected
            return results.size < 40
        }
    }
}
