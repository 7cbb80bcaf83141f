package com.belrazo.mepsdk.contentlibrary

import com.belrazo.binder.model.entity.BaseTask
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.GroupObject
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.TodoInteractor
import com.belrazo.binder.model.interactor.TodoListInteractorImpl
import com.belrazo.binder.model.interactor.UserBinderInteractor
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.util.Log
import app.feed.AclManager
import app.feed.CoreManager
import app.feed.model.ActionResult
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Open so subclasses can replace loadBinders; they see binderListInteractor, binderInteractor,
 * binders and orgId, which are readable but only set here.
 */
open class ContentLibraryPresenter2 : ContentLibraryListener {
    companion object {
        private const val TAG = "ContentLibraryList"
    }

    /**
     * Null while detached; every callback reaches the view through a safe call, so results
     * arriving after detachView are dropped.
     */
    private var view: ContentLibraryView? = null

    protected var binderListInteractor: UserBinderInteractor? = null
        private set

    protected var binderInteractor: BinderInteractor? = null
        private set

    /**
     * Set up for the default binder by loadDefaultBinderFiles and used by fetchBinderFiles and
     * fetchSignatures.
     */
    private var binderFileInteractor: BinderContentInteractor2? = null

    private var todoInteractor: TodoInteractor? = null

    private var searchInteractor: GlobalSearchInteractor? = null

    /**
     * A new random UUID is made for each fresh search; the previous id is used to clear that
     * search's cache in the interactor.
     */
    private var searchId: String? = null

    /**
     * Kept apart from binderInteractor so that opening another binder for a click does not touch
     * the listener registered for the default binder.
     */
    private var loadBinderInteractor: BinderInteractor? = null

    /**
     * Recreated on every openBinderWithFile call; cleanup clears the last one.
     */
    private var signatureInteractor: BinderContentInteractor2? = null

    /**
     * lateinit, so loadDefaultBinderFiles and handleSearchResult throw
     * UninitializedPropertyAccessException if they run before initialize.
     */
    private lateinit var mGroupObject: GroupObject

    /**
     * Running total of the totalCount values returned so far; it is passed as the page number of
     * the next request and reset to 0 only by a fresh search.
     */
    private var searchOffset = 0

    private var searchRequest: GlobalSearchInteractor.SearchCriteria? = null

    // bit flags of the content types to show
    private var supportType = 0

    private var fullAccess = false

    private lateinit var aclManager: AclManager

    protected val binders = mutableListOf<BinderEntity>()

    private val binderFiles = mutableListOf<Document2>()

    private val transactions = mutableListOf<BinderTransaction>()

    private val todos = mutableListOf<BinderTodo>()

    /**
     * Starts empty, so until a default binder starts syncing, every clicked item takes the
     * loadTempBinder path.
     */
    private var currentBinderId = ""

    /**
     * MainScope runs on the main dispatcher; once cleanup cancels it, later launches from
     * loadDefaultBinderFiles do not run, so the presenter cannot be reused after cleanup.
     */
    private val scope = MainScope()

    protected var orgId = ""
        private set

    /**
     * Loading starts right away, so initialize and the supportType and orgId setters must have run
     * already; without initialize the interactors are null and only the loading indicator appears.
     */
    override fun attachView(view: ContentLibraryView?) {
        this.view = view
        refreshList()
    }

    override fun detachView() {
        this.view = null
    }

    /**
     * The binder argument is not read. Registering with EventBus here and unregistering in cleanup
     * means each initialize needs a matching cleanup, because the default EventBus rejects a
     * subscriber that is already registered.
     */
    override fun initialize(binder: BinderEntity?) {
        this.binderListInteractor = UserBindersInteractorImpl()
        binderInteractor = BinderInteractor2()
        this.binderFileInteractor = BinderFileFolderInteractor()
        todoInteractor = TodoListInteractorImpl()
        searchInteractor = GlobalSearchInteractorImpl()
        this.mGroupObject = CoreManager.getInstance().orgManager.group
        this.aclManager = CoreManager.getInstance().aclManager
        EventBus.getDefault().register(this)
    }

    /**
     * Adds a listener to binderInteractor and loads the binder; listeners added here stay
     * registered until cleanup calls clearListeners.
     */
    private fun loadBinder(binder: BinderEntity) {
        binderInteractor?.addBinderListener(object : BinderInteractor.BinderListener {
            override fun onConnected() {
            }

            override fun onCompleted2() {
            }

            override fun onStatusChanged(status: Int) {
            }

            // Sync start is the point where the binder's content can be read, so the current
            // binder id is recorded and its content fetched using a bare entity carrying only the
            // id.
            override fun onSyncStarted() {
                val binderEntity = BinderEntity()
                binderEntity.objectId = binder.binderId
                currentBinderId = binder.binderId
                loadDefaultBinderFiles(binderEntity)
            }

            override fun onSyncFinished() {
            }

            override fun onItemsDeleted(items: List<BoardUser>) {
            }

            override fun onItemsLoaded(items: List<BoardUser>) {
            }

            override fun onItemsUpdated(items: List<BoardUser>) {
            }

            override fun onItemProgress(item: BoardUser, progress: Long) {
            }

            override fun onBinderOpened() {
            }

            override fun onBinderClosed() {
            }

            override fun onRequestFailed(errorCode: Int, message: String) {
                view?.showAlert(errorCode, message)
            }

            // Going offline also triggers a load, so cached content is shown when no sync happens;
            // each trigger clears the lists and fetches again.
            override fun onOfflineChanged(isOffline: Boolean) {
                if (isOffline) {
                    val binderEntity = BinderEntity()
                    binderEntity.objectId = binder.binderId
                    currentBinderId = binder.binderId
                    loadDefaultBinderFiles(binderEntity)
                }
            }

            override fun onRefresh() {
            }

            override fun onItemChanged(item: BinderInteractor.ItemUpdate) {
            }

            override fun onRequestCanceled(errorCode: Int, message: String) {
            }

            override fun onRequestWarning(errorCode: Int, message: String) {
                view?.showAlert(errorCode, message)
            }
        })
        binderInteractor?.loadAccount(binder.binderId, null)
    }

    override fun refreshList() {
        loadBinders()
    }

    /**
     * Both flags are derived from supportType at call time, so supportType must be configured
     * before this runs.
     */
    open fun loadBinders() {

        view?.showLoading()

        binderListInteractor?.searchBinders(
            orgId,
            null,
            isBinderFileSupported(),
            isExtraSupported(),
            object : Callback<List<BinderEntity>> {
                override fun onSuccess(result: List<BinderEntity>?) {
                    setBinders(result)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showError(errorCode, message)
                }
            })
    }

    fun setBinders(binders: List<BinderEntity>?) {
        this.binders.clear()
        val mains = binders?.filter { it.isDefault }
        val extras = binders?.filter { !it.isDefault }
        this.binders.addAll(extras.orEmpty())

        if (mains != null && mains.isNotEmpty()) {
            loadBinder(mains[mains.size - 1])
        } else {
            displayAll()
        }
    }

    fun displayAll() {
        val items = mutableListOf<EntityBase>()
        items.addAll(binders)
        items.addAll(binderFiles)
        items.addAll(transactions)
        items.addAll(todos)
        view?.hideLoading()
        view?.setItems(items)
    }

    fun isExtraSupported() = supportType and 2 != 0 || hasTransactionSupport() || isTodoSupported()

    /**
     * Each release uses a safe call, so cleanup also works when initialize never ran, apart from
     * the EventBus unregister and scope cancel.
     */
    override fun cleanup() {
        binderListInteractor?.reset()
        binderFileInteractor?.clearState()
        todoInteractor?.unsubscribeTodoList()
        binderInteractor?.clearListeners()
        searchInteractor?.close()
        loadBinderInteractor?.clearListeners()
        signatureInteractor?.clearState()
        EventBus.getDefault().unregister(this)
        scope.cancel()
    }

    /**
     * The lists are cleared synchronously before the coroutine starts, so a displayAll in between
     * would show no binder content.
     */
    fun loadDefaultBinderFiles(binder: BinderEntity) {
        binderFileInteractor?.initializeWithDefaults(binder, null, null)
        todoInteractor?.init(binder, null)
        binderFiles.clear()
        transactions.clear()
        todos.clear()
        scope.launch {
            // Every step runs on the main thread and waits for its fetch, so kinds are fetched one
            // after another in a fixed order, and the lists are filled and shown without racing
            // the UI.
            launch(Dispatchers.Main) {

                if (supportType and 1 != 0) {
                    // The local name hides the field, so the field is reached with
                    // this@ContentLibraryPresenter2.
                    val binderFiles = fetchBinderFiles()
                    if (binderFiles != null) this@ContentLibraryPresenter2.binderFiles.addAll(
                        binderFiles
                    )
                }

                // Signature files go into the same binderFiles list, after the ordinary files.
                if (supportType and 2 != 0) {
                    val signatures = fetchSignatures()
                    if (signatures != null) this@ContentLibraryPresenter2.binderFiles.addAll(
                        signatures
                    )
                }

                if (hasTransactionSupport()) {
                    val fetchedTransactions = fetchTransactions()
                    if (fetchedTransactions != null) {
                        for (t in fetchedTransactions) {
                            // Each transaction type needs its own supportType bit plus an ACL or
                            // group permission, unless fullAccess is set. For example, supportType
                            // 0x4 with canPrint false and fullAccess false drops every type 10
                            // transaction; types without a branch are always dropped.
                            when (t.type) {
                                10 -> {
                                    if ((aclManager.canPrint() || fullAccess) && supportType and 4 != 0) {
                                        transactions.add(t)
                                    }
                                }
                                20 -> {
                                    if ((aclManager.canAnnotate() || fullAccess) && supportType and 8 != 0) {
                                        transactions.add(t)
                                    }
                                }
                                30 -> {
                                    if ((aclManager.canRequestReview() || fullAccess) && supportType and 0x10 != 0) {
                                        transactions.add(t)
                                    }
                                }
                                50 -> {
                                    if ((aclManager.canViewVersions() || fullAccess) && supportType and 0x20 != 0) {
                                        transactions.add(t)
                                    }
                                }
                                // Only type 78 transactions whose subType is "Jumio" are
                                // considered; they are gated by the group setting isJumioEnabled
                                // rather than the ACL.
                                78 -> {
                                    if (t.subType == "Jumio") {
                                        if ((mGroupObject.isJumioEnabled || fullAccess) && supportType and 0x200 != 0) {
                                            transactions.add(t)
                                        }
                                    }
                                }
                                40 -> {
                                    // '&&' binds tighter than '||', so this reads as
                                    // (canExportAudit and isAuditExportEnabled) or fullAccess,
                                    // then the 0x80 bit.
                                    if ((aclManager.canExportAudit() && mGroupObject.isAuditExportEnabled || fullAccess) && supportType and 0x80 != 0) {
                                        transactions.add(t)
                                    }
                                }
                                79 -> {
                                    if ((aclManager.canSearchMessages() || fullAccess) && supportType and 0x100 != 0) {
                                        transactions.add(t)
                                    }
                                }
                            }
                        }
                    }
                }

                Log.d(TAG, "loadDefaultBinderFiles: isTodoSupported=${isTodoSupported()}")
                if (isTodoSupported()) {
                    val loadTodos = loadTodos()
                    if (loadTodos != null) {
                        for (todo in loadTodos) {
                            if (!aclManager.canSearchMessages() && !fullAccess) {
                                continue
                            }
                            todos.add(todo as BinderTodo)
                        }
                    }
                }
                // Reached even when every fetch failed, because each fetch resumes with null after
                // showing its alert.
                displayAll()
            }
        }
    }

    /**
     * Wraps the callback API in a suspend call, and attachments are dropped from the result. If
     * binderFileInteractor is null no callback is registered, so the coroutine stays suspended
     * until cleanup cancels the scope.
     */
    private suspend fun fetchBinderFiles(): List<Document2>? =
        suspendCancellableCoroutine { continuation ->
            binderFileInteractor?.subscribeFiles(null, object : Callback<List<Document2>> {
                override fun onSuccess(result: List<Document2>?) {
                    continuation.resume(result?.filter { !it.isAttachment }, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showAlert(errorCode, message)
                    continuation.resume(null, null)
                }
            })
        }

    private suspend fun fetchSignatures(): List<Document2>? =
        suspendCancellableCoroutine { continuation ->
            binderFileInteractor?.subscribeSignatureFiles(object :
                Callback<List<SignatureFile>> {
                // The SignatureFile list is returned as a Document2 list, which is why signatures
                // can share the binderFiles list.
                override fun onSuccess(response: List<SignatureFile>) {
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showAlert(errorCode, message)
                    continuation.resume(null, null)
                }

            })
        }

    /**
     * Reads from binderInteractor, the interactor that loadBinder opened, so transactions belong
     * to the current default binder.
     */
    private suspend fun fetchTransactions(): List<BinderTransaction>? =
        suspendCancellableCoroutine { continuation ->
            binderInteractor?.subscribeTransactions(object : Callback<List<BinderTransaction>> {
                override fun onSuccess(response: List<BinderTransaction>) {
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showAlert(errorCode, message)
                    continuation.resume(null, null)
                }

            })
        }

    /**
     * Calls callback.onSuccess when the other binder starts syncing or goes offline, the same two
     * triggers loadBinder uses. Only the newest temporary binder keeps a listener, because the
     * previous interactor's listeners are cleared before it is replaced.
     */
    private fun loadTempBinder(binderId: String, callback: Callback<Void>) {
        loadBinderInteractor?.clearListeners()
        loadBinderInteractor = BinderInteractor2()
        loadBinderInteractor?.addBinderListener(object : BinderInteractor.BinderListener {
            override fun onConnected() {
            }

            override fun onCompleted2() {
            }

            override fun onStatusChanged(status: Int) {
            }

            override fun onItemsUpdated(items: MutableList<BoardUser>?) {
            }

            override fun onItemChanged(p0: BinderInteractor.ItemUpdate?) {
            }

            override fun onItemsDeleted(items: MutableList<BoardUser>?) {
            }

            override fun onItemsLoaded(items: MutableList<BoardUser>?) {
            }

            override fun onItemProgress(p0: BoardUser?, p1: Long) {
            }

            override fun onSyncStarted() {
                callback.onSuccess(null)
            }

            override fun onBinderOpened() {
            }

            override fun onSyncFinished() {
            }

            override fun onBinderClosed() {
            }

            override fun onRequestFailed(errorCode: Int, message: String) {
                view?.showAlert(errorCode, message)
            }

            override fun onOfflineChanged(isOffline: Boolean) {
                if (isOffline) {
                    callback.onSuccess(null)
                }
            }

            override fun onRefresh() {
            }

            override fun onRequestCanceled(errorCode: Int, message: String) {
            }

            override fun onRequestWarning(errorCode: Int, message: String) {
                view?.showAlert(errorCode, message)
            }
        })
        loadBinderInteractor?.loadAccount(binderId, null)
    }

    /**
     * Bit 0x1 enables binder files; it is also what gates file hits in search.
     */
    fun isBinderFileSupported(): Boolean = supportType and 1 != 0

    // true if any transaction type bit is set
    private fun hasTransactionSupport() =
        supportType and 4 != 0 || supportType and 8 != 0 || supportType and 0x10 != 0 || supportType and 0x20 != 0 || supportType and 0x80 != 0 || supportType and 0x100 != 0 || supportType and 0x200 != 0

    /**
     * The result is typed as BaseTask; loadDefaultBinderFiles casts each element to BinderTodo.
     */
    private suspend fun loadTodos() = suspendCancellableCoroutine<List<BaseTask>?> { continuation ->
        todoInteractor?.subscribeTodoList(object : Callback<List<BaseTask>> {
            override fun onSuccess(result: List<BaseTask>?) {
                continuation.resume(result, null)
            }

            override fun onError(errorCode: Int, message: String) {
                view?.showAlert(errorCode, message)
                continuation.resume(null, null)
            }
        })
    }

    /**
     * The item's objectId is compared with the current binder id and, when they differ, used as
     * the id of the binder to open. A file from another binder is opened only after
     * openBinderWithFile has loaded that binder's file list.
     */
    override fun onFileClick(binderFile: Document2) {
        if (binderFile.objectId == currentBinderId) {
            view?.openFile(binderFile)
        } else {
            // load binder first
            loadTempBinder(
                binderFile.objectId,
                object : Callback<Void> {
                    override fun onSuccess(result: Void?) {
                        val binder = BinderEntity()
                        binder.objectId = binderFile.objectId
                        openBinderWithFile(binder, binderFile)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "loadTempBinder errorCode={}, message={}", errorCode, message)
                    }
                })
        }
    }

    /**
     * Transactions from another binder open as soon as loadTempBinder reports success, without
     * loading any list first.
     */
    override fun onTransactionClick(binderTransaction: BinderTransaction) {
        if (binderTransaction.objectId == currentBinderId) {
            view?.openTransaction(binderTransaction)
        } else {
            // load binder first
            loadTempBinder(
                binderTransaction.objectId,
                object : Callback<Void> {
                    override fun onSuccess(result: Void?) {
                        view?.openTransaction(binderTransaction)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "loadTempBinder errorCode={},message={}", errorCode, message)
                    }
                })
        }
    }

    override fun onTodoClick(binderTodo: Task) {
        if (binderTodo.objectId == currentBinderId) {
            view?.openTodo(binderTodo)
        } else {
            // load binder first
            loadTempBinder(
                binderTodo.objectId,
                object : Callback<Void> {
                    override fun onSuccess(result: Void?) {
                        val todoListInteractor = TodoListInteractorImpl()
                        val binder = BinderEntity(binderTodo.objectId)
                        todoListInteractor.init(binder, null)
                        todoListInteractor.retrieveAllTodoList2(null)
                        view?.openTodo(binderTodo)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "loadTempBinder errorCode={}, message={}", errorCode, message)
                    }
                })
        }
    }

    private fun isTodoSupported() = supportType and 0x40 != 0

    /**
     * loadMore false starts a new search: offset back to 0, the old cache cleared, a new id and
     * criteria made, and the loading indicator shown. loadMore true reuses the criteria and
     * continues from searchOffset.
     */
    override fun showMessage(keyword: String, loadMore: Boolean) {
        Log.d(TAG, "search: keyword=$keyword, loadMore=$loadMore")
        if (!loadMore) {
            this.searchOffset = 0
            searchId?.let { searchInteractor?.clearCache(it) }
            searchId = UUID.randomUUID().toString()
            searchRequest =
                GlobalSearchInteractor.SearchCriteria(searchId!!)
                    .setCategory(buildSearchFilter())
                    .setSearchContentLibrary(true)
            view?.showLoading()
        }
        // Builds criteria when the first call has loadMore true and no search was started before.
        if (searchRequest == null) {
            if (searchId == null) searchId = UUID.randomUUID().toString()
            searchRequest =
                GlobalSearchInteractor.SearchCriteria(searchId!!)
                    .setCategory(buildSearchFilter())
                    .setSearchContentLibrary(true)
        }

        // The '!!' holds because both branches above leave searchRequest set.
        searchRequest!!.setKeyword(keyword).setPageNumber(searchOffset)
        // A fresh search asks for 60 items and each later page for 40.
        searchRequest!!.setPageSize(
            if (loadMore) 40 else 60
        )
        searchInteractor?.search(
            searchRequest,
            object : Callback<GlobalSearchInteractor.SearchResult> {
                override fun onSuccess(result: GlobalSearchInteractor.SearchResult?) {
                    // A null result returns without updating the view or the offset.
                    if (result == null) {
                        return
                    }

                    // If the service returns no items but a nonzero totalCount, the next page is
                    // fetched at once as a load-more. For example, a first reply with totalCount
                    // 60 and no items sets searchOffset to 60 and requests page number 60 with
                    // size 40, and those results are appended.
                    searchOffset += result.totalCount
                    if (result.getItems().isEmpty() && result.totalCount != 0) {
                        showMessage(keyword, true)
                        return
                    }

                    handleSearchResult(result.getItems(), loadMore)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showAlert(errorCode, message)
                }
            })
    }

    fun handleSearchResult(
        items: List<GlobalSearchInteractor.SearchItem>,
        loadMore: Boolean
    ) {
        Log.d(TAG, "handlerSearchResult: loadMore=$loadMore")
        val files = mutableListOf<Document2>()
        val transactions = mutableListOf<BinderTransaction>()
        val todos = mutableListOf<BinderTodo>()
        for (item in items) {
            val type = item.type
            if ("file" == type) {
                val binderFile = item.entity as Document2
                // Files are skipped when they are attachments, when their parent's
                // folder type is 20, or when bit 0x1 is off. Unlike signatures, a kept
                // file also records the board it came from.
                if (binderFile.isAttachment || binderFile.parent != null && binderFile.parent.folderType == 20 ||
                    supportType and 1 == 0
                ) {
                    continue
                }
                files.add(binderFile)
                binderFile.boardId = item.boardId
            } else if ("signature" == type) {
                // Signature hits need bit 0x2 but, unlike files, are kept even if they are
                // attachments.
                if (supportType and 2 != 0) {
                    val binderFile = item.entity as Document2
                    files.add(binderFile)
                    binderFile.boardId = item.boardId
                }
            } else if ("transaction" == type) {
                // Same per-type gates as loadDefaultBinderFiles, so a change to one filter usually
                // belongs in the other as well.
                if (hasTransactionSupport()) {
                    val transaction = item.entity as BinderTransaction
                    when (transaction.type) {
                        10 -> if ((aclManager.canPrint() || fullAccess) && supportType and 4 != 0) {
                            transactions.add(transaction)
                            // The search hit's board id is stored in customFolderName for each
                            // transaction kept.
                            transaction.customFolderName = item.boardId
                        }
                        20 -> if ((aclManager.canAnnotate() || fullAccess) && supportType and 8 != 0) {
                            transactions.add(transaction)
                            transaction.customFolderName = item.boardId
                        }
                        30 -> if ((aclManager.canRequestReview() || fullAccess) && supportType and 0x10 != 0) {
                            transactions.add(transaction)
                            transaction.customFolderName = item.boardId
                        }
                        50 -> if ((aclManager.canViewVersions() || fullAccess) && supportType and 0x20 != 0) {
                            transactions.add(transaction)
                            transaction.customFolderName = item.boardId
                        }
                        78 -> if (transaction.subType == "Jumio") {
                            if ((mGroupObject.isJumioEnabled || fullAccess) && supportType and 0x200 != 0) {
                                transactions.add(transaction)
                                transaction.customFolderName = item.boardId
                            }
                        }
                        40 -> if ((aclManager.canExportAudit() && mGroupObject.isAuditExportEnabled || fullAccess) && supportType and 0x80 != 0) {
                            transactions.add(transaction)
                            transaction.customFolderName = item.boardId
                        }
                        79 -> if ((aclManager.canSearchMessages() || fullAccess) && supportType and 0x100 != 0) {
                            transactions.add(transaction)
                            transaction.customFolderName = item.boardId
                        }
                    }
                }
            } else if ("todo" == type) {
                if (isTodoSupported()) {
                    val todo = item.entity as BinderTodo
                    if (!aclManager.canSearchMessages() && !fullAccess) {
                        continue
                    }
                    todos.add(todo)
                }
            }
        }

        val searchItems = mutableListOf<EntityBase>()
        searchItems.addAll(files)
        searchItems.addAll(transactions)
        searchItems.addAll(todos)

        view?.hideLoading()
        view?.appendItems(searchItems, loadMore)
    }

    /**
     * Only ever sets bit 0x2; passing false leaves the bit as it was.
     */
    override fun onSearchVisibilityChanged(visible: Boolean) {
        if (visible) {
            supportType = supportType or 2
        }
    }

    /**
     * Only ever sets bit 0x1; passing false leaves it unchanged.
     */
    override fun onSelectableChanged(selectable: Boolean) {
        if (selectable) {
            supportType = supportType or 1
        }
    }

    /**
     * Replaces the whole bit set, so bits set before this call are lost. For example,
     * onSelectableChanged(true) gives 1, then onPageChanged(4) gives 4, with bit 0x1 gone.
     */
    override fun onPageChanged(page: Int) {
        Log.d(TAG, "setSupportType: type=$page")
        supportType = page
    }

    override fun onLoadingChanged(loading: Boolean) {
        Log.d(TAG, "setTodoEnabled: enable=$loading")
        if (loading) {
            supportType = supportType or 0x40
        }
    }

    /**
     * 0x3bc is 0x4|0x8|0x10|0x20|0x80|0x100|0x200; bits 0x1, 0x2 and 0x40 are left as they were.
     */
    override fun onEmptyStateChanged(empty: Boolean) {
        if (empty) {
            // enables all transaction type bits
            supportType = supportType or 0x3bc
        }
    }

    /**
     * Stores the flag read by both filters; it does not reload content already shown.
     */
    override fun onProgressChanged(isFullAccess: Boolean) {
        this.fullAccess = isFullAccess
    }

    /**
     * Stored for the next searchBinders call and not reloaded here.
     */
    override fun onTitleChanged(orgId: String) {
        this.orgId = orgId
    }

    /**
     * Delivered by the default EventBus between initialize and cleanup; result codes 213 and 228
     * close the view and all others are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        when (event.code) {
            213,
            228,
            -> {
                view?.close()
            }
        }
    }

    /**
     * Always produces the same ten category names joined by commas with no spaces, in the order
     * listed.
     */
    private fun buildSearchFilter(): String {
        return String.format(
            "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
            "file",
            "esign",
            "transaction",
            "approval",
            "acknowledge",
            "file_request",
            "form_request",
            "meet_request",
            "todo",
            "intergration"
        )
    }

    /**
     * Public, and used after loadTempBinder for files from other binders. The runtime type picks
     * the subscription: signature files wait for the signature list and other files for the file
     * list, and the file opens once that list loads, while the list contents themselves are not
     * read.
     */
    fun openBinderWithFile(binder: BinderEntity, binderFile: Document2) {
        signatureInteractor?.clearState()
        signatureInteractor = BinderFileFolderInteractor()
        signatureInteractor?.initializeWithDefaults(binder, null, null)
        if (binderFile is SignatureFile) {
            signatureInteractor?.subscribeSignatureFiles(object :
                Callback<List<SignatureFile>> {
                override fun onSuccess(response: List<SignatureFile>) {
                    view?.openFile(binderFile)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showAlert(errorCode, message)
                }
            })
        } else {
            signatureInteractor?.subscribeFiles(null, object : Callback<List<Document2>> {
                override fun onSuccess(result: List<Document2>?) {
                    view?.openFile(binderFile)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showAlert(errorCode, message)
                }
            })
        }
    }
}
