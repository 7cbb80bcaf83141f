/*
 * Holds the state behind the flow library screen. It loads the root template list and the
 * templates of a selected folder, keeps each list unique by boardId, and publishes them through
 * displayList and folderList. At the root, updateDisplayList splits the items into type-700
 * entries sorted by name and type-200 entries sorted by folderComparator, and puts the 700 entries
 * first. search filters the cached folderTemplates directly when currentFolder is set. Otherwise
 * it runs a coroutine that merges a server search with matching user and org templates, while an
 * empty keyword restores the cached list and searchGeneration stops an older root search from
 * overwriting a newer one.
 */
package com.belrazo.binder.ui.flowlibrary

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchCriteria
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchResult
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.WorkflowLibraryInteractorImpl
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import java.util.UUID

class FlowLibraryViewModel : ViewModel() {
    var folderId: String? = null

    /** The workspace a flow started from the library lands in; null for the library itself. */
    var blankWorkspaceId: String? = null

    /** The last template load's error, null after a successful load. */
    var errorMessage: String? = null
    /**
     * When non-null, search and showCachedList work on folderTemplates and folderList instead of
     * templates and displayList.
     */
    var currentFolder: UserBinder? = null
    /**
     * Root list in the order updateDisplayList builds: the optional blank entry, then type-700
     * entries, then type-200 entries.
     */
    val displayList = MutableLiveData<List<UserBinder>>()
    /**
     * Contents of currentFolder, sorted by folderComparator when loaded, or only the keyword
     * matches among them while searching.
     */
    val folderList = MutableLiveData<List<UserBinder>>()

    val workflowLibraryInteractor = WorkflowLibraryInteractorImpl()

    val searchInteractor = GlobalSearchInteractorImpl()

    /** Incremented on every search so only the latest root search writes displayList. */
    private var searchGeneration = 0

    /**
     * Root templates from the last successful loadTemplates, unique by boardId and kept in arrival
     * order, and reused when the keyword is cleared.
     */
    val templates: MutableList<UserBinder> = arrayListOf()
    /**
     * Templates of currentFolder from the last successful loadFolderTemplates, unique by boardId
     * and sorted by folderComparator.
     */
    val folderTemplates: MutableList<UserBinder> = arrayListOf()

    /**
     * Compares lowercased displayName first, and on a tie compares the raw displayName in reverse,
     * so "abc" and "ABC" tie at first and then "abc" comes before "ABC".
     */
    private val nameComparator: Comparator<UserBinder> =
        NameTieBreakComparator(NameComparator())

    /**
     * Orders by newest lastUsedTime, then by newest lastModifiedTime (createdTime when that is 0),
     * then by newest createdTime; a null time sorts after any set one.
     */
    val folderComparator: Comparator<UserBinder> =
        SecondaryIdComparator(FolderIdComparator(DateComparator()))


    private fun showBlankWorkspace(): Boolean {
        return false
    }


    /**
     * Keeps only items whose type is "user_board", casts their entity to UserBinder and keeps the
     * server's order.
     */
    fun handleSearchResult(items: List<SearchItem>): List<UserBinder> {
        Log.d(
            "FlowTemplateViewModel",
            "handlerSearchResult: $items"
        )
        val list = arrayListOf<UserBinder>()

        items.forEach { t ->
            if (t.type == "user_board") {
                list.add(t.entity as UserBinder)
            }
        }

        return list
    }

    fun search(keyword: String, callback: Callback<Void?>?) {
        // The counter goes up before either branch, so clearing the keyword also makes any root
        // search still running discard its result.
        val generation = ++searchGeneration
        if (keyword.isEmpty()) {
            showCachedList(callback)
        } else {
            // Local matching uses the trimmed, lowercased keyword, so " Tax " matches "tax
            // report", while searchFromServer receives the keyword as typed.
            val normalizedKeyword = keyword.trim().lowercase(Locale.ROOT)
            val currentFolder = currentFolder

            // The folder branch runs synchronously and searches only the cached folderTemplates,
            // with no server call.
            if (currentFolder != null) {
                val tmpList: MutableList<UserBinder> = arrayListOf()
                folderTemplates.forEach {
                    val workflowName = it.workflow?.name ?: ""
                    // Search keyword locally
                    if (workflowName.contains(normalizedKeyword, true)) {
                        tmpList.add(it)
                    }
                }
                folderList.value = tmpList.toList()
                callback?.onSuccess(null)
            } else {
                // The server search finishes before the interactor's user and org templates are
                // read, so all three sources are matched inside one coroutine.
                viewModelScope.launch {
                    val usList = searchFromServer(keyword)
                    val userTemplates = workflowLibraryInteractor.getUserTemplates().values.toList()
                    val tmpList: MutableList<UserBinder> = arrayListOf()
                    userTemplates.forEach {
                        // Type-700 entries match on displayName and all other entries match on the
                        // workflow name, which counts as empty when absent.
                        val workflowName = if (it.isBoardType700) {
                            it.displayName
                        } else {
                            it.workflow?.name ?: ""
                        }
                        // Search keyword locally
                        if (workflowName.contains(normalizedKeyword, true)) {
                            tmpList.add(it)
                        }
                    }

                    val tmpOrgList = arrayListOf<UserBinder>()
                    // Only type-700 org templates are kept before the keyword match.
                    val orgTemplates = workflowLibraryInteractor.getOrgTemplates().values.toList()
                    orgTemplates.forEach {
                        if (it.isBoardType700) {
                            tmpOrgList.add(it)
                        }
                    }

                    val localOrgList = arrayListOf<UserBinder>()
                    tmpOrgList.forEach {
                        val workflowName = if (it.isBoardType700) {
                            it.displayName
                        } else {
                            it.workflow?.name ?: ""
                        }
                        // Search keyword locally
                        if (workflowName.contains(normalizedKeyword, true)) {
                            localOrgList.add(it)
                        }
                    }

                    // The merge order is org matches, then user matches, then server results, so
                    // deduplication keeps the local copy of a board that the server also returns.
                    val localList: MutableList<UserBinder> = arrayListOf()
                    localList.addAll(localOrgList)
                    localList.addAll(tmpList)
                    usList?.let {
                        localList.addAll(usList)
                    }
                    val uID = HashSet<String?>()
                    // HashSet.add returns false for a boardId it has already seen, so only the
                    // first entry per id survives, and entries with a null boardId collapse to
                    // one.
                    val mergedList = localList.filter { uID.add(it.boardId) }
                    // A newer search has moved the counter on, so this result is dropped without
                    // touching displayList.
                    if (generation == searchGeneration) {
                        updateDisplayList(mergedList, false, true)
                    }
                    // The callback still reports success when the result was discarded.
                    callback?.onSuccess(null)
                }
            }
        }
    }

    /**
     * Requests a single page of up to 1000 template-library results for the keyword. An error
     * resumes with null, so search goes on with local matches only.
     */
    private suspend fun searchFromServer(text: String): List<UserBinder>? = suspendCancellableCoroutine { cont ->
        val requestId = UUID.randomUUID().toString()
        val searchCriteria = SearchCriteria(requestId)
            .setSearchWorkflowTemplateLibrary(true)
            .setKeyword(text)
            .setPageNumber(0)
            .setPageSize(1000)
        searchInteractor.search(searchCriteria, object : Callback<SearchResult?> {
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    "FlowTemplateViewModel",
                    "searchFromServer: errorCode=$errorCode, message=$message"
                )
                cont.resume(null, null)
            }

            override fun onSuccess(searchResult: SearchResult?) {
                searchResult?.also {
                    val items = it.items
                    cont.resume(handleSearchResult(items), null)
                }
            }
        })
    }

    /**
     * Restores the unfiltered cache for whichever level is showing, with no server request.
     */
    private fun showCachedList(callback: Callback<Void?>?) {
        if (currentFolder != null) {
            folderList.value = folderTemplates.toList()
        } else {
            // The root list is rebuilt with addBlank true, while search results pass false.
            updateDisplayList(templates, true, true)
        }
        callback?.onSuccess(null)
    }

    /**
     * Entries that are neither type 700 nor type 200 are dropped. For example, [folder F (200),
     * workspace "b", workspace "A"] becomes ["A", "b", F].
     */
    fun updateDisplayList(dataList: List<UserBinder>, addBlank: Boolean, isRoot: Boolean) {
        val newList = arrayListOf<UserBinder>()
        val tmpWorkspaceList = dataList.filter {
            it.isBoardType700
        }.toMutableList()
        tmpWorkspaceList.sortWith(nameComparator)
        val tmpFolderList = dataList.filter {
            it.isBoardType200
        }.toMutableList()
        tmpFolderList.sortWith(folderComparator)

        // The blank placeholder goes at the head only when both showBlankWorkspace() and addBlank
        // allow it.
        if (showBlankWorkspace() && addBlank) {
            newList.add(0, blankBinder)
        }
        if (tmpWorkspaceList.isNotEmpty()) {
            newList.addAll(tmpWorkspaceList)
        }
        if (tmpFolderList.isNotEmpty()) {
            newList.addAll(tmpFolderList)
        }
        displayList.value = newList
    }

    /**
     * Fetches the templates of currentFolder. An error is logged and forwarded, and it leaves
     * folderTemplates and folderList unchanged.
     */
    fun loadFolderTemplates(callback: Callback<Void?>?) {
        workflowLibraryInteractor.retrieveFolderTemplates(
            currentFolder,
            object : Callback<List<UserBinder>> {
                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "FlowTemplateViewModel",
                        "retrieveFolderTemplateList: errorCode=$errorCode, message=$message"
                    )
                    callback?.onError(errorCode, message)
                }

                override fun onSuccess(data: List<UserBinder>?) {
                    Log.d(
                        "FlowTemplateViewModel",
                        "retrieveFolderTemplateList: "
                    )
                    // The list is cleared before refilling, so a null data result leaves the
                    // folder empty.
                    folderTemplates.clear()
                    data?.forEach { it1 ->
                        val any = folderTemplates.any {
                            TextUtils.equals(it.boardId, it1.boardId)
                        }
                        if (!any) {
                            folderTemplates.add(it1)
                        }
                    }

                    folderTemplates.sortWith(folderComparator)

                    folderList.value = folderTemplates.toList()
                    callback?.onSuccess(null)
                }
            }
        )

    }

    /**
     * Only records the id; it starts no loading.
     */
    fun load(blankWorkspaceId: String?) {
        this.blankWorkspaceId = blankWorkspaceId
    }

    fun loadTemplates(callback: Callback<Void?>?) {
        workflowLibraryInteractor.retrieveTemplates(object : Callback<List<UserBinder>> {
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    "FlowTemplateViewModel",
                    "retrieveTemplates: errorCode=$errorCode, message=$message"
                )
                // A failure with no message still sets errorMessage to a non-null value.
                errorMessage = message ?: ""
                callback?.onError(errorCode, message)
            }

            override fun onSuccess(data: List<UserBinder>?) {
                Log.d(
                    "FlowTemplateViewModel",
                    "retrieveTemplates: "
                )
                errorMessage = null
                // The list is cleared first, so a null result leaves the root empty, and
                // duplicates by boardId are skipped as the list is refilled.
                templates.clear()
                data?.forEach { it1 ->
                    val any = templates.any {
                        TextUtils.equals(it.boardId, it1.boardId)
                    }
                    if (!any) {
                        templates.add(it1)
                    }
                }

                updateDisplayList(templates, true, true)
                callback?.onSuccess(null)
            }
        })
    }

    /**
     * Falls back to comparing raw displayName in reverse when the delegate reports a tie.
     */
    private class NameTieBreakComparator(private val delegate: Comparator<UserBinder>) :
        Comparator<UserBinder> {
        override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
            return delegate.compare(lhs, rhs).takeIf {
                it != 0
            } ?: compareValues(rhs.displayName, lhs.displayName)
        }
    }

    /**
     * Falls back to createdTime, newest first, when the delegate reports a tie; a null time sorts
     * last.
     */
    private class SecondaryIdComparator(private val delegate: Comparator<UserBinder>) :
        Comparator<UserBinder> {
        override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
            return delegate.compare(lhs, rhs).takeIf {
                it != 0
            } ?: compareValues(rhs.workflow?.createdTime, lhs.workflow?.createdTime)
        }
    }

    /**
     * On a tie, compares lastModifiedTime and uses createdTime when it is 0. For example,
     * lastModified 0 with created 500 beats lastModified 300, so it sorts first.
     */
    private class FolderIdComparator(private val delegate: Comparator<UserBinder>) :
        Comparator<UserBinder> {
        override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
            return delegate.compare(lhs, rhs).takeIf {
                it != 0
            } ?: compareValues(
                rhs.workflow?.lastModifiedTime.let {
                    if (it == 0L) rhs.workflow?.createdTime else it
                },
                lhs.workflow?.lastModifiedTime.let {
                    if (it == 0L) lhs.workflow?.createdTime else it
                }
            )

        }
    }

    /**
     * Lowercases with Locale.ROOT so the order does not depend on the device language.
     */
    private class NameComparator : Comparator<UserBinder> {
        override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
            return compareValues(
                lhs.displayName.lowercase(Locale.ROOT),
                rhs.displayName.lowercase(Locale.ROOT)
            )
        }
    }

    /**
     * Most recent lastUsedTime first, because the arguments are swapped; a null time sorts after
     * any set one.
     */
    private class DateComparator : Comparator<UserBinder> {
        override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
            return compareValues(
                rhs.workflow?.lastUsedTime,
                lhs.workflow?.lastUsedTime
            )
        }
    }

    companion object {
        /**
         * One placeholder instance is shared, so every list that contains the blank entry holds
         * the same object.
         */
        private val BLANK_BINDER = UserBinder("blank_workspace", "")
        val blankBinder: UserBinder get() = BLANK_BINDER
    }
}
