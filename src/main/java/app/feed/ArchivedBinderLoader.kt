/*
 * Keeps an in-memory map of the user's archived binders, in insertion order and keyed by board id,
 * and passes changes on to registered listeners. The first page is requested once the core
 * connection is up, either at construction or on the first connected callback, or when a listener
 * is added while nothing is loaded. Later pages come through loadNextPage. The repository listener
 * is attached only after the first page succeeds; from then on, cache events are filtered by
 * isArchive and become created, updated or deleted notifications. release resets this state so
 * that a fresh load can start.
 */
package app.feed

import apimodel.ApiRequest
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import java.util.UUID

class ArchivedBinderLoader internal constructor(private val repository: UserBinderCache) {


    private val userService = SdkManager.getSdk()
    /**
     * Listeners are notified in registration order. A second add of the same listener is ignored
     * by the set, and addListener relies on that so it does not send loaded items twice.
     */
    private val listeners = LinkedHashSet<RepositoryListener<UserBinder>>()
    private val binderById = LinkedHashMap<String, UserBinder>()
    /**
     * -1 means no page has been read yet. 0 means there is no further page, which is also the
     * value when a response omits next_page_start. Any other value is the next page_start to
     * request.
     */
    private var nextPageStart = -1L
    // 0: first page not read, 1: reading first page, 2: first page read
    private var readState = 0
    /**
     * Attached only once the first page has arrived. It keeps binderById limited to binders whose
     * isArchive is true and reports only actual changes to that set.
     */
    private val repositoryListener = object : RepositoryListener<UserBinder> {
        override fun onCreated(objects: Collection<UserBinder>) {
            val added = mutableListOf<UserBinder>()
            for (it in objects) {
                // An archived binder already in the map is skipped, so a board that came in a page
                // and then again from the cache is announced only once.
                if (it.isArchive && !binderById.containsKey(it.boardId)) {
                    added.add(it)
                    binderById[it.boardId] = it
                }
            }
            Log.d(TAG, "onCreated, size=${added.size}")
            if (added.isNotEmpty()) {
                // The listeners are copied first so that a callback may add or remove listeners
                // without breaking the iteration.
                listeners.toList().forEach { it.onCreated(added) }
            }
        }

        override fun onUpdated(objects: Collection<UserBinder>) {
            val deleted = mutableListOf<UserBinder>()
            val updated = mutableListOf<UserBinder>()
            val created = mutableListOf<UserBinder>()
            for (it in objects) {
                // Example: a batch of A (archived, new), B (archived, cached), C (not archived,
                // cached) and D (not archived, not cached) yields created [A], updated [B] and
                // deleted [C]. D is dropped.
                val existed = binderById.containsKey(it.boardId)
                if (it.isArchive) {
                    if (!existed) {
                        binderById[it.boardId] = it
                        created.add(it)
                    } else {
                        updated.add(it)
                    }
                } else {
                    if (existed) {
                        binderById.remove(it.boardId)
                        deleted.add(it)
                    }
                }
            }
            Log.d(TAG, "onUpdated, deleted=${deleted.size}, updated=${updated.size}, created=${created.size}")
            // Deletions are sent first, then updates, then creations.
            if (deleted.isNotEmpty()) {
                listeners.toList().forEach { it.onDeleted(deleted) }
            }
            if (updated.isNotEmpty()) {
                listeners.toList().forEach { it.onUpdated(updated) }
            }
            if (created.isNotEmpty()) {
                listeners.toList().forEach { it.onCreated(created) }
            }
        }

        override fun onDeleted(objects: Collection<UserBinder>) {
            val deleted = mutableListOf<UserBinder>()
            for (it in objects) {
                val existed = binderById.remove(it.boardId)
                if (existed != null) {
                    deleted.add(it)
                }
            }
            Log.d(TAG, "onDeleted, deleted=${deleted.size}")
            if (deleted.isNotEmpty()) {
                listeners.toList().forEach { it.onDeleted(deleted) }
            }
        }

        // Bulk loads from the repository are ignored; initial content comes only from the
        // paginated request.
        override fun onItemsLoaded(objects: Collection<UserBinder>) {
        }
    }

    private val loadListener = object : CoreManager.ConnectionListener {
        override fun onConnectionChanged(connected: Boolean) {
            if (connected) {
                // The listener removes itself on the first connect, so a later reconnect does not
                // reload. The readState check skips a load that addListener has already started or
                // finished.
                CoreManager.getInstance().removeConnectionListener(this)
                if (readState == 0) {
                    loadFirstPage()
                }
            }
        }
    }

    init {
        if (CoreManager.getInstance().isConnected) {
            loadFirstPage()
        } else {
            CoreManager.getInstance().addConnectionListener(loadListener)
        }
    }

    private fun loadFirstPage() {
        readArchivedBinders(0, DEFAULT_PAGE_SIZE, null)
    }

    /**
     * Sends one page request asynchronously. A pageStart of 0 marks the first page, which drives
     * readState, the onItemsLoaded broadcast and the repository subscription. Other pages only
     * send onCreated, and only for boards not yet cached.
     */
    private fun readArchivedBinders(pageStart: Long, pageSize: Int, callback: Callback<Void>?) {
        val isFirstPage = pageStart == 0L
        val req = ApiRequest("READ_ARCHIVED_USERBOARD_BY_PAGINATION")
        req.requestId = UUID.randomUUID().toString()
        req.userId = userService.userId
        req.addParameter("page_start", pageStart)
        req.addParameter("page_size", pageSize)
        if (isFirstPage) {
            readState = 1
        }
        Log.d(TAG, "readArchivedBinders, req=$req")
        userService.startRequestAsync(req) { resp, _ ->
            Log.d(TAG, "readArchivedBinders, resp=$resp")
            // A failed first page sets readState back to 0, so the next new listener retries. The
            // cache is left untouched, and the callback, if any, receives the error.
            if (!resp.isSuccess) {
                if (isFirstPage) {
                    readState = 0
                }
                callback?.onError3(resp.errorCode, resp.errorMessage)
                return@startRequestAsync
            }
            val respData = resp.data
            // Example: a first-page answer with next_page_start 50 makes loadNextPage ask for
            // page_start 50 with page_size 100.
            nextPageStart = respData?.getLong("next_page_start") ?: 0
            val items = respData?.getList("boards")
            val added = items?.mapNotNull {
                val boardId = it.getString("board_id")
                if (binderById.containsKey(boardId)) {
                    // skip existed one
                    null
                } else {
                    val itemId = it.getString("item_id")
                    // Entries built from a page carry only the user id and item_id. They are keyed
                    // by board_id, the same key the repository events use.
                    val binder = UserBinder(userService.userId, itemId)
                    // cached loaded item
                    binderById[boardId] = binder
                    binder
                }
            } ?: emptyList()
            Log.d(TAG, "readArchivedBinders, count=${added.size}")
            if (isFirstPage) {
                readState = 2
                // The first page is announced through onItemsLoaded even when it is empty. The
                // repository listener is attached only now, after the map holds the server's list.
                listeners.toList().forEach { it.onItemsLoaded(added) }
                repository.addListener(repositoryListener)
            } else if (added.isNotEmpty()) {
                listeners.toList().forEach { it.onCreated(added) }
            }
            callback?.onSuccess(null)
        }
    }

    /**
     * Registered listeners are kept. Because readState returns to 0, the next newly added listener
     * triggers a fresh first-page load.
     */
    fun release() {
        repository.removeListener(repositoryListener)
        binderById.clear()
        nextPageStart = -1
        readState = 0
        CoreManager.getInstance().removeConnectionListener(loadListener)
    }

    /**
     * Also true at -1, before any page has loaded.
     */
    fun hasMorePages(): Boolean {
        return nextPageStart != 0L
    }

    fun getBinders(): Collection<UserBinder> {
        return binderById.values.toList()
    }

    fun loadNextPage(callback: Callback<Void>?) {
        // The -1 check stops paging before the first page has answered. In that case, or when no
        // page remains, the callback succeeds at once without a request.
        if (hasMorePages() && nextPageStart != -1L) {
            readArchivedBinders(nextPageStart, DEFAULT_PAGE_SIZE2, callback)
        } else {
            callback?.onSuccess(null)
        }
    }

    fun addListener(listener: RepositoryListener<UserBinder>) {
        if (listeners.add(listener)) {
            // A listener added during the first read (state 1) gets nothing now, but it is already
            // in the set when onItemsLoaded goes out. A listener added after that read receives a
            // snapshot of the current map.
            when (readState) {
                0 -> loadFirstPage()
                2 -> listener.onItemsLoaded(getBinders())
                else -> {
                }
            }
        }
    }

    fun removeListener(listener: RepositoryListener<UserBinder>) {
        listeners.remove(listener)
    }

    companion object {
        private val TAG = ArchivedBinderLoader::class.java.simpleName
        private const val DEFAULT_PAGE_SIZE2 = 100
        private const val DEFAULT_PAGE_SIZE = 50
    }
}
