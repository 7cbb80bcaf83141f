package com.belrazo.mepsdk.actionfilter

import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BaseTask
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.TodoInteractor
import com.belrazo.binder.model.interactor.TodoListInteractorImpl
import binder.steps.StepRowViews
import com.belrazo.util.Log
import signature.SignatureHelper
import kotlin.math.ceil
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class BinderActionsInteractorImpl(paged2: Boolean = true) : ActionsInteractor,
    BinderInteractor.BinderListener, TodoInteractor.TodoListener,
    BinderContentInteractor2.SignatureFilesListener,
    BinderInteractor.TransactionListener {

    companion object {
        private const val TAG = "BinderActionsInteractorImpl"
    }
    /**
     * Set in loadBinderActions; reload and refresh pass its objectId to loadAccount.
     */
    private var binder: BinderEntity? = null
    /**
     * False until the first reload or refresh asks for the account; after that those calls only
     * rebuild from the caches.
     */
    private var isBound = false
    /**
     * Once refresh sets this, updateView reports only the done list through onCompletedActions.
     */
    private var pendingReload = false
    /**
     * Assigned in loadBinderActions, so calling updateView before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mCallback: ActionsInteractor.Listener

    lateinit var binderInteractor: BinderInteractor
    private lateinit var binderTodoInteractor: TodoInteractor
    lateinit var binderFileFolderInteractor: BinderContentInteractor2

    /**
     * Chooses between the paged and unpaged branches of updateView.
     */
    private var paged = paged2
    /**
     * Raw items from the fetches and change callbacks; rebuildLists derives the three action lists
     * from these caches.
     */
    private val todos: MutableList<BaseTask> = mutableListOf()
    private val signatureFiles: MutableList<SignatureFile> = mutableListOf()
    private val transactions: MutableList<BinderTransaction> = mutableListOf()
    /**
     * Read by the comparator on every comparison; sortActions also rebuilds, while setSortType
     * only stores the value.
     */
    private var sortType = SortOrder.CREATION_TIME

    /**
     * Derived lists, cleared and refilled on every rebuild.
     */
    private val yourTurnItems = mutableListOf<ActionEntity>()
    private val pendingItems = mutableListOf<ActionEntity>()
    private val doneItems = mutableListOf<ActionEntity>()
    /**
     * The number of 50-item pages shown for each list, starting at 1; updateView recomputes the
     * maxima and clamps the indexes to them.
     */
    private var yourTurnIndex = 1
    private var pendingIndex = 1
    private var maxYourTurn: Int = 1
    private var maxPending: Int = 1

    private fun rebuildLists() {
        yourTurnItems.clear()
        pendingItems.clear()
        doneItems.clear()

        for (t in todos) {
            val action = ActionEntity(t.objectId, 0, "todo", t)
            if (t.isCompleted) {
                doneItems.add(action)
            } else {
                if (StepRowViews.isAssignable(t.assignee)) {
                    // Only your-turn items are marked checked.
                    action.checked = true
                    yourTurnItems.add(action)
                } else {
                    pendingItems.add(action)
                }
            }
        }

        for (s in signatureFiles) {
            val action = ActionEntity(s.objectId, 0, "signature", s)
            // Signature files whose status2 is 10 are left out of all three lists.
            if (s.status2 == 10) {
                continue
            }
            // A signature file counts as done when it is either pending or completed.
            if (s.isPending || s.isCompleted) {
                doneItems.add(action)
            } else {
                if (SignatureHelper.isUsersTurn(s.currentSignee)) {
                    action.checked = true
                    yourTurnItems.add(action)
                } else {
                    pendingItems.add(action)
                }
            }
        }

        for (p in transactions) {
            val action = ActionEntity(p.objectId, 0, "transaction", p)
            // A started transaction counts as done; otherwise an actionable step decides between
            // your turn and pending.
            if (p.isStarted) {
                doneItems.add(action)
            } else {
                if (p.hasActionableStep()) {
                    action.checked = true
                    yourTurnItems.add(action)
                } else {
                    pendingItems.add(action)
                }
            }
        }

        yourTurnItems.sortWith(comparator)
        pendingItems.sortWith(comparator)
        doneItems.sortWith(comparator)
        updateView()
    }

    private fun retrieveData() {
        MainScope().launch {
            channelFlow {
                Log.d(TAG, "retrieve data")
                fetchTransactions()?.let { transactions.addAll(it) }
                fetchTodos()?.let { todos.addAll(it) }
                fetchSignatureFiles()?.let { signatureFiles.addAll(it) }
                send(true)
            }.collect {
                rebuildLists()
            }
        }
    }

    private fun updateView() {
        if (pendingReload) {
            mCallback.onCompletedActions(doneItems, hasMore = false)
        } else {
            // Example: with 120 your-turn items, ceil(2.4) gives 3 pages. Index 1 shows subList(0,
            // 50), and index 3 fails 150 < 120, so the whole list is shown. An empty list gives
            // ceil(0) = 0, which is forced up to 1 page.
            if (paged) {
                // 先更新总页数
                maxYourTurn = if(ceil(yourTurnItems.size * 1.0 / 50).toInt() == 0) 1 else
                    ceil(yourTurnItems.size * 1.0 / 50).toInt()

                maxPending =
                    if (ceil(pendingItems.size * 1.0 / 50).toInt() == 0) 1 else
                        ceil(pendingItems.size * 1.0 / 50).toInt()

                // Clamping keeps an index valid when a list shrinks: index 3 with a list that
                // drops to 40 items gives a max of 1, so the index resets to 1.
                if (yourTurnIndex > maxYourTurn) {
                    yourTurnIndex = maxYourTurn
                }

                if (pendingIndex > maxPending) {
                    pendingIndex = maxPending
                }

                val showYourTurnItems: MutableList<ActionEntity> =
                    if (yourTurnIndex * 50 < yourTurnItems.size)
                        yourTurnItems.subList(0, yourTurnIndex * 50)
                    else
                        yourTurnItems

                val showPendingItems: MutableList<ActionEntity> =
                    if (pendingIndex * 50 < pendingItems.size)
                        pendingItems.subList(0, pendingIndex * 50)
                    else
                        pendingItems

                Log.d(
                    TAG,
                    "yourTurnIndex=$yourTurnIndex,maxYourTurn=$maxYourTurn,yourTurn size=${yourTurnItems.size},pendingIndex=$pendingIndex,maxPending=$maxPending,pending size=${pendingItems.size}"
                )
                // The last two flags tell the listener whether more pending or your-turn pages
                // remain; the third says whether any done items exist.
                mCallback.onActions(
                    showYourTurnItems,
                    showPendingItems,
                    doneItems.isNotEmpty(),
                    pendingIndex < maxPending,
                    yourTurnIndex < maxYourTurn
                )
            } else {
                mCallback.onActions(yourTurnItems, pendingItems, doneItems.isNotEmpty())
            }
        }
    }

    /**
     * For each side this reads createdTime, plus name or title only under ALPHABETICALLY and
     * dueDate or expirationDate only under DUE_DATE. Signature files never get a due value, and
     * entities of other types keep "" and 0, so they sort as undated and untitled.
     */
    private val comparator = Comparator<ActionEntity> { old, new ->
        var text1 = ""
        var text2 = ""
        var time1 = 0L
        var time2 = 0L
        var expire1 = 0L
        when (old.entity) {
            is SignatureFile -> {
                val f = old.entity as SignatureFile
                time1 = f.createdTime
                if (sortType == SortOrder.ALPHABETICALLY) {
                    text1 = f.name
                }
            }
            is Task -> {
                val t = old.entity as Task
                time1 = t.createdTime
                if (sortType == SortOrder.ALPHABETICALLY) {
                    text1 = t.name
                }
                if (sortType == SortOrder.DUE_DATE) {
                    expire1 = t.dueDate
                }
            }
            is BinderTransaction -> {
                val t = old.entity as BinderTransaction
                time1 = t.createdTime
                if (sortType == SortOrder.ALPHABETICALLY) {
                    text1 = t.title
                }
                if (sortType == SortOrder.DUE_DATE) {
                    expire1 = t.expirationDate
                }
            }
        }
        var expire2 = 0L
        when (new.entity) {
            is SignatureFile -> {
                val f = new.entity as SignatureFile
                time2 = f.createdTime
                if (sortType == SortOrder.ALPHABETICALLY) {
                    text2 = f.name
                }
            }
            is Task -> {
                val t = new.entity as Task
                if (sortType == SortOrder.ALPHABETICALLY) {
                    text2 = t.name
                }
                if (sortType == SortOrder.DUE_DATE) {
                    expire2 = t.dueDate
                }
                time2 = t.createdTime
            }
            is BinderTransaction -> {
                val t = new.entity as BinderTransaction
                if (sortType == SortOrder.ALPHABETICALLY) {
                    text2 = t.title
                }
                if (sortType == SortOrder.DUE_DATE) {
                    expire2 = t.expirationDate
                }
                time2 = t.createdTime
            }
        }

        // Titles are compared case-insensitively in ascending order; "apple" against "Apple" gives
        // 0, so the newer createdTime comes first.
        if (sortType == SortOrder.ALPHABETICALLY) {
            val result = text1.compareTo(text2, true)
            if (result == 0) {
                if (time1 > time2) {
                    -1
                } else if (time1 < time2) {
                    1
                } else {
                    0
                }
            } else {
                result
            }
        } else {
            // Items with a positive due value sort before those without (due 100 against 0 gives
            // -1). Among dated items the earlier due value comes first, and equal due values fall
            // back to newest created first.
            if (sortType == SortOrder.DUE_DATE) {
                if (expire1 > 0) {
                    if (expire2 > 0) {
                        if (expire1 > expire2) {
                            1
                        } else if (expire1 < expire2) {
                            -1
                        } else {
                            if (time1 > time2) {
                                -1
                            } else if (time1 < time2) {
                                1
                            } else {
                                0
                            }
                        }
                    } else {
                        -1
                    }
                } else {
                    // An undated left side loses to a dated right side; two undated items are
                    // ordered newest created first.
                    if (expire2 > 0) {
                        1
                    } else {
                        if (time1 > time2) {
                            -1
                        } else if (time1 < time2) {
                            1
                        } else {
                            0
                        }
                    }
                }
            } else {
                // The default order, CREATION_TIME included, puts the largest createdTime first.
                if (time1 > time2) {
                    -1
                } else if (time1 < time2) {
                    1
                } else {
                    0
                }
            }
        }
    }


    /**
     * Suspends until SignatureFilesCallback resumes with the subscribed files, or with null on
     * error.
     */
    private suspend fun fetchSignatureFiles() =
        suspendCancellableCoroutine<List<SignatureFile>?> { continuation ->
            binderFileFolderInteractor.subscribeSignatureFiles(
                SignatureFilesCallback(
                    continuation
                )
            )
        }

    private suspend fun fetchTodos() =
        suspendCancellableCoroutine<List<BaseTask>?> { continuation ->
            binderTodoInteractor.subscribeTodoList(
                BinderTodosCallback(
                    continuation
                )
            )
        }

    /**
     * Suspends until BinderTransactionsCallback resumes with the transactions, or with null on
     * error.
     */
    private suspend fun fetchTransactions() =
        suspendCancellableCoroutine<List<BinderTransaction>?> { continuation ->
            binderInteractor.subscribeTransactions(
                BinderTransactionsCallback(
                    continuation
                )
            )
        }


    /**
     * Rebuilds and reports from the cached items without fetching anything.
     */
    private fun refresh2() {
        rebuildLists()
    }

    override fun onItemsLoaded(items: List<BoardUser>?) {
        Log.d(TAG, "onBinderMembersUpdated")
    }

    override fun onBinderOpened() {
        Log.d(TAG, "onBinderUpdated")
    }

    override fun onBinderClosed() {
        Log.d(TAG, "onBinderRSVPUpdated")
    }

    override fun onSignatureFilesUpdated(files: List<SignatureFile>?) {
        refresh2()
    }

    override fun onSyncStarted() {
        Log.d(TAG, "onBinderUpToDate")
    }

    override fun onSyncFinished() {
        Log.d(TAG, "onBinderThumbnailUpdated")
    }

    /**
     * Starts the full three-part fetch in retrieveData.
     */
    override fun onOfflineChanged(isOffline: Boolean) {
        retrieveData()
    }


    override fun sortActions(sortType: SortOrder) {
        this.sortType = sortType
        refresh2()
    }

    override fun onItemsUpdated(items: List<BoardUser>?) {
        Log.d(TAG, "onBinderMembersDeleted")
    }

    /**
     * removeAll matches entries by equals, so only files equal to ones already cached are dropped.
     */
    override fun onSignatureFilesDeleted(signatures: List<SignatureFile>?) {
        signatures?.let {
            signatureFiles.removeAll(it)
        }
        refresh2()
    }

    override fun onSignatureFilesAdded(files: List<SignatureFile>?) {
        files?.let {
            signatureFiles.addAll(it)
        }
        refresh2()
    }

    override fun start() {
    }

    override fun setSortType(sortType: SortOrder) {
        this.sortType = sortType
    }

    override fun onConnected() {
        Log.d(TAG, "onBinderDeleted")
    }

    override fun onRequestFailed(code: Int, message: String?) {
        Log.d(TAG, "onBinderLoadFailed")
    }

    /**
     * Resetting isBound makes the next reload or refresh ask for the account again. Listeners and
     * subscriptions on all three interactors are released here.
     */
    override fun stop() {
        isBound = false
        binderInteractor.clearListeners()
        binderTodoInteractor.unsubscribeTodoList()
        binderFileFolderInteractor.clearState()
    }

    override fun onTodosAdded(todos2: MutableList<BaseTask>?) {
        todos2?.let {
            todos.addAll(it)
        }
        refresh2()
    }

    override fun onTransactionsCreated(transactions2: MutableList<BinderTransaction>?) {
        transactions?.let {
            transactions2?.let {
                transactions.removeAll(it)
            }
        }
        refresh2()
    }

    /**
     * Must run before reload, refresh or any fetch. Each call creates fresh interactors, registers
     * this object as their listener and resets isBound.
     */
    override fun loadBinderActions(binder: BinderEntity?, callback: ActionsInteractor.Listener) {
        this.binder = binder
        this.isBound = false
        this.mCallback = callback

        binderInteractor = BinderInteractor2()
        binderInteractor.addTransactionListener(this)
        binderInteractor.addBinderListener(this)


        binderTodoInteractor = TodoListInteractorImpl()
        binderTodoInteractor.init(binder, this)

        binderFileFolderInteractor = BinderFileFolderInteractor()
        binderFileFolderInteractor.initializeWithDefaults(binder, null, this)
    }

    override fun onTransactionsDeleted(transactions2: MutableList<BinderTransaction>?) {
        transactions2?.let {
            transactions.addAll(it)
        }
        refresh2()
    }

    override fun onTodosDeleted(todos2: MutableList<BaseTask>?) {
        todos2?.let {
            todos.removeAll(it)
        }
        refresh2()
    }

    override fun loadActions(
        types: IntArray?,
        refresh: Boolean,
        callback: ActionsInteractor.Listener
    ) {
    }

    override fun onItemProgress(member: BoardUser?, progress: Long) {
        Log.d(TAG, "onBinderMemberTyping")
    }

    override fun onRefresh() {
        Log.d(TAG, "onBinderSessionsUpdated")
    }

    /**
     * Shows one more page of the chosen list. Past the last page updateView clamps the index back:
     * with 60 pending items the max is 2, so index 3 returns to 2.
     */
    override fun setLoading(yourTurn: Boolean) {
        if (yourTurn) {
            yourTurnIndex++
        } else {
            pendingIndex++
        }

        updateView()
    }

    override fun onRequestWarning(code: Int, message: String?) {
        Log.d(TAG, "onBinderLoadError")
    }

    override fun onTodosUpdated(todos2: MutableList<BaseTask>?) {
        refresh2()
    }

    override fun onItemChanged(update: BinderInteractor.ItemUpdate?) {
        Log.d(TAG, "onUserEnterBinder")
    }

    override fun onTransactionsUpdated(transactions2: MutableList<BinderTransaction>?) {
        refresh2()
    }

    override fun onRequestCanceled(code: Int, message: String?) {
        Log.d(TAG, "onBinderUpToDateFailed")
    }

    override fun onStatusChanged(status: Int) {

    }

    override fun onItemsDeleted(items: MutableList<BoardUser>?) {
        Log.d(TAG, "onBinderMembersCreated")
    }

    override fun onCompleted2() {
        Log.d(TAG, "onBinderRoutingStatusUpdated")
    }

    /**
     * The first call after loading asks binderInteractor to load the binder's account; later calls
     * only rebuild. isBound becomes true even when no binder was given.
     */
    override fun reload() {
        if (isBound) {
            refresh2()
        } else {
            binder?.let {
                binderInteractor.loadAccount(it.objectId, null)
            }
            isBound = true
        }
    }

    /**
     * Works like reload, but first sets pendingReload, so every later updateView reports only the
     * done list.
     */
    override fun refresh() {
        pendingReload = true
        if (isBound) {
            refresh2()
        } else {
            binder?.objectId?.let {
                binderInteractor.loadAccount(it, null)
            }
            isBound = true
        }
    }
}
