/*
 * Runs a paged title search for timeline boards, searching by board name or by member depending on
 * the constructor flag. search() clears the previous run's state, builds criteria with a new
 * random id and starts the page loop. searchMore() resumes that loop from the stored offset. Each
 * page drops archived binders before reaching the caller, and the caller's onSearchResults()
 * return value decides whether the next page is fetched at once. Replies that arrive after the
 * keyword has changed become errors.
 */
package app.timeline

import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl
import com.belrazo.util.Log
import java.util.UUID

class TitleSearcher(member: Boolean = false) {
    /**
     * The tag suffix tells member and board-name searchers apart in the log, and searchField
     * becomes the criteria's data source.
     */
    private val tag: String = javaClass.simpleName + (if (member) "_M" else "_N")
    private val searchField: String = if (member) "member" else "board_name"

    private var keyword = "" // 当前正在搜索的关键字; 在首次搜索将其值设定；
    private var searchId = ""
    private var request: GlobalSearchInteractor.SearchCriteria? = null
    /**
     * This value is passed to setPageNumber. It starts at 0 and grows by each full page's
     * totalCount.
     */
    private var offset = 0
    /**
     * Set only when a page reports a totalCount below 100; after that, searchMore() refuses with
     * -201.
     */
    private var overTotalCount = false
    /**
     * True while a page request is outstanding, which blocks searchMore() calls that overlap it.
     */
    private var inSearching = false
    private val interactor = GlobalSearchInteractorImpl()


    /**
     * 清除数据，终止正在进行的搜索;
     */
    fun reset() {
        Log.d(tag, "clean up")
        keyword = ""
        if (searchId.length > 0) {
            interactor.clearCache(searchId)
            searchId = ""
        }
        request = null
        offset = 0
        overTotalCount = false
        inSearching = false
    }

    /**
     * 搜索title; 页的截止由GlobalSearchCallback.onSearchResults()的返回值控制;
     */
    fun search(key: String, callback: GlobalSearchCallback) {
        if (key.isBlank()) {
            Log.d(tag, "search canceled: keyword is blank")
            callback.onError(-100, "blank keyword")
            return
        }
        // A non-empty keyword means an earlier run exists, so its cache, offset and end flags are
        // cleared before the new run starts.
        if (keyword.length > 0) { // reset
            reset()
        }

        Log.d(tag, "search(key=" + key + ")...")
        searchId = UUID.randomUUID().toString()
        request = GlobalSearchInteractor.SearchCriteria(searchId)
            .setCategory("timeline_boards")
            .setDataSource(searchField)
            .setKeyword(key)
            .setPageSize(100)
        keyword = key
        searchPage(callback)
    }

    /**
     * 继续搜索title DATA; 页的截止由GlobalSearchCallback.onSearchResults()的返回值控制;
     */
    fun searchMore(callback: GlobalSearchCallback) {
        // Codes -200 to -202 reject resuming when there is no search, after the end, or while a
        // page is still loading.
        if (keyword.length == 0) {
            Log.d(tag, "searchMore canceled: keyword is blank")
            callback.onError(-200, "blank keyword")
            return
        }
        if (overTotalCount) {
            Log.d(tag, "searchMore canceled: already searched to end")
            callback.onError(-201, "no more data")
            return
        }
        if (inSearching) {
            Log.d(tag, "searchMore canceled: already in-searching")
            callback.onError(-202, "already in searching")
            return
        }

        Log.d(tag, "searchMore()...")
        searchPage(callback)
    }


    fun hasMore(): Boolean {
        return !overTotalCount
    }

    fun isSearching(): Boolean {
        return inSearching
    }


    /**
     * 1) 若关键字变化 or searching线程正常，设置相应的状态、返回相应的数据;
     * 2) 若有更多数据，触发下次请求;
     * 3) 加载完毕时结束本次数据循环,并清除必要的状态;(inSearching=false, keyword保持不变)
     */
    private fun searchPage(callback: GlobalSearchCallback) {

        // Snapshot of the keyword this loop serves. If search() or reset() later replaces keyword
        // with a different value, pending replies report -300 or -400 instead.
        val keyword0 = keyword
        fun isKeywordChanged(): Boolean = keyword0 != keyword


        // callback for each page's searching;
        val cbPage = object : Callback<GlobalSearchInteractor.SearchResult> {
            override fun onSuccess(result: GlobalSearchInteractor.SearchResult) {
                if (isKeywordChanged()) {
                    Log.d(tag, "searchTitleUntil($keyword0) onCompleted, aborted - keyword changed")
                    callback.onError(-300, "keyword is changed")
                    return
                }

                val searchItems = result.items
                val unarchivedItems = ArrayList<GlobalSearchInteractor.SearchItem>()
                // Each item is checked through a UserBinder built from the current user's id and
                // the item's board id. Archived items are dropped, so the caller may get fewer
                // items than searchItems holds.
                for (item in searchItems) {
                    val binder = UserBinder(SdkManager.getSdk().userObjectId, item.userBoardId)
                    if (binder.isArchive)
                        continue
                    unarchivedItems.add(item)
                }

                // Called before the end test, so the last page is delivered too; a return of true
                // asks for the next page immediately.
                val cbContinue = callback.onSearchResults(unarchivedItems)

                Log.d(tag, "searchTitleUntil($keyword0): ${result.totalCount} searched, ${searchItems.size} items")
                when {
                    // For example, a totalCount of 40 ends the whole run and makes hasMore()
                    // false. A totalCount of 100 adds 100 to offset and then either chains to the
                    // next page or pauses.
                    result.totalCount < 100 -> { // ALL COMPLETED
                        inSearching = false
                        overTotalCount = true
                        Log.d(tag, "searchTitleUntil($keyword0) completed: all data searched!")
                        callback.onSuccess(null)
                    }
                    else -> {
                        offset += result.totalCount

                        // When the caller returns false, the loop pauses with overTotalCount still
                        // false, so searchMore() can continue from offset.
                        if (cbContinue) {
                            request!!.setPageNumber(offset)
                            Log.d(tag, "searchTitleUntil($keyword0): search next")
                            interactor.search(request, this)
                        } else {
                            inSearching = false
                            Log.d(tag, "searchTitleUntil($keyword0) completed: enough data searched.")
                            callback.onSuccess(null)
                        }
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                if (isKeywordChanged()) {
                    Log.d(tag, "searchTitleUntil($keyword0) onError, aborted - keyword changed")
                    callback.onError(-400, "keyword is changed")
                    return
                }

                // A failure ends the run but keeps offset and keyword, so searchMore() requests
                // the same page again.
                inSearching = false
                Log.d(tag, "searchTitleUntil($keyword0) error: $errorCode, $message")
                callback.onError(errorCode, message)
            }
        }


        // DO SEARCH
        inSearching = true
        request!!.setPageNumber(offset)
        interactor.search(request, cbPage)
    }

    companion object

}
