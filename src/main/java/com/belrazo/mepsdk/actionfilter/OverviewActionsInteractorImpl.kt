/*
 * Builds the three action lists of an overview screen (your turn, pending and completed) from
 * paged search caches and hands them to a listener. Each retrieve or load-more call takes a page
 * and rebuilds the matching source and action lists from it. It keeps asking for further pages
 * while that list holds at most 50 actions and more exist, then dispatches either the your-turn
 * and pending lists together or the completed list alone. loadActions builds filtered repos from
 * type and ownership filters and sets filterActive, which reload and refresh clear; setLoading and
 * start page whichever repo that state selects. The listener is stored only by loadBinderActions,
 * so that call must come before any dispatch.
 */
package com.belrazo.mepsdk.actionfilter

import app.search2.ActionRepos
import app.search2.SearchResultCache
import app.util2.StringUtils
import binder.steps.StepRowViews
import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.util.Log
import signature.SignatureHelper

/**
 * All list state lives in plain mutable fields that every callback and public method reads and
 * writes, with no locking in this class.
 */
class OverviewActionsInteractorImpl : ActionsInteractor {
    /**
     * Unfiltered repos taken from ActionRepos at construction; retrieveData reads all three, and
     * setLoading and start fall back to them when no filter repo applies.
     */
    private val pendingRepo: SearchResultCache = ActionRepos.getPendingRepo()
    private val yourTurnRepo: SearchResultCache = ActionRepos.getYourTurnRepo()
    private val completedRepo: SearchResultCache = ActionRepos.getCompletedRepo()

    //======= Search result ===========================================
    private val yourTurnSource = ArrayList<GlobalSearchInteractor.SearchItem>()
    /**
     * Raw search items from the page most recently built into each list. Every build call clears
     * and refills its source, so these never accumulate across calls; completedSource also feeds
     * the third flag passed to onActions.
     */
    private val pendingSource = ArrayList<GlobalSearchInteractor.SearchItem>()
    private val completedSource = ArrayList<GlobalSearchInteractor.SearchItem>()

    //======= Action list =============================================
    private val yourTurnActions = ArrayList<ActionEntity>()
    /**
     * Actions derived from the matching source list. Their sizes drive the paging loop, and they
     * are the lists handed to the listener.
     */
    private val pendingActions = ArrayList<ActionEntity>()
    private val completedActions = ArrayList<ActionEntity>()

    private var completedRequested = false
    /**
     * Whether the repo reported more pages for each list, taken from the latest page seen and
     * forwarded to the listener.
     */
    private var completedHasMore = false
    private var pendingHasMore = false
    private var yourTurnHasMore = false
    /**
     * True after loadActions and false after reload or refresh. It selects the filter repos in
     * setLoading and start, and forces the third onActions flag to true.
     */
    private var filterActive = false
    /**
     * Set only by loadBinderActions; dispatchResults reads it, so a dispatch before that call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var callback: ActionsInteractor.Listener
    /**
     * Filter repos created by loadActions: the your-turn and pending ones in your-turn mode, the
     * completed one otherwise. They stay uninitialized until such a call, which setLoading and
     * start check with isInitialized.
     */
    private lateinit var pendingFilterRepo: SearchResultCache
    private lateinit var filterRepo: SearchResultCache
    private lateinit var completedFilterRepo: SearchResultCache

    /**
     * Returns the items of the page the repo hands back at once and stores its hasMore. The page
     * delivered to the callback rebuilds completedActions and keeps calling loadMore while the
     * list has at most 50 actions and more pages exist, otherwise dispatching the completed list.
     * For example, 20 actions with hasMore true load another page, while 51 actions dispatch.
     */
    private fun retrieveCompletedActions(repo: SearchResultCache): List<GlobalSearchInteractor.SearchItem> {
        val page = repo.retrieve(object : Callback<SearchResultCache.SearchPage?> {
            override fun onSuccess(result: SearchResultCache.SearchPage?) {
                result?.let {
                    completedHasMore = it.hasMore
                    buildCompletedActions(it.items)
                    if (completedActions.size <= 50 && it.hasMore) {
                        loadMoreCompletedActions(repo)
                    } else {
                        dispatchResults(true)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
        // The returned page also updates hasMore, so retrieveData has a value to dispatch whether
        // or not a callback page has arrived yet.
        completedHasMore = page.hasMore
        return page.items
    }

    /**
     * Same pattern for the pending list: the callback rebuilds pendingActions and pages on while
     * at most BINDER_ACTION_LIMIT actions exist, then dispatches the your-turn and pending lists
     * together.
     */
    private fun retrievePendingActions(repo: SearchResultCache): List<GlobalSearchInteractor.SearchItem> {
        val page = repo.retrieve(object : Callback<SearchResultCache.SearchPage?> {
            override fun onSuccess(result: SearchResultCache.SearchPage?) {
                result?.let {
                    Log.d(TAG, "retrievePendingActions ... hasMore=" + it.hasMore + " size=" + it.items.size)
                    pendingHasMore = it.hasMore
                    buildPendingActions(it.items)
                    if (pendingActions.size <= BINDER_ACTION_LIMIT && it.hasMore) {
                        loadMorePendingActions(repo)
                    } else {
                        dispatchResults(false)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
        pendingHasMore = page.hasMore
        return page.items
    }

    /**
     * Your-turn counterpart. A finished your-turn loop also dispatches both lists through
     * onActions, so the two loops started by loadActions each report on their own.
     */
    private fun retrieveYourTurnActions(repo: SearchResultCache): List<GlobalSearchInteractor.SearchItem> {
        Log.d(TAG, "retrieveYourTurnActions ...")
        val page = repo.retrieve(object : Callback<SearchResultCache.SearchPage?> {
            override fun onSuccess(result: SearchResultCache.SearchPage?) {
                result?.let {
                    Log.d(TAG, "retrieveYourTurnActions ...hasMore=" + it.hasMore + ", size=" + it.items.size)
                    yourTurnHasMore = it.hasMore
                    buildYourTurnActions(it.items)
                    if (yourTurnActions.size <= BINDER_ACTION_LIMIT && it.hasMore) {
                        loadMoreYourTurnActions(repo)
                    } else {
                        dispatchResults(false)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
        yourTurnHasMore = page.hasMore
        return page.items
    }

    /**
     * Replaces rather than appends: both lists are cleared and rebuilt from the given items only.
     * Items in a skipped binder are left out, as are entities buildYourTurnAction rejects.
     */
    private fun buildYourTurnActions(items: List<GlobalSearchInteractor.SearchItem>) {
        yourTurnSource.clear()
        yourTurnActions.clear()
        yourTurnSource.addAll(items)
        for (item in yourTurnSource) {
            val entity = item.entity
            // A BinderEntity made from the item's objectId supplies that binder's last workflow; a
            // null workflow keeps the item.
            val binder = BinderEntity(entity.objectId)
            val workflow: Workflow? = binder.lastWorkflow
            if (workflow != null) {
                // skip actions whose binder's last workflow has status 30
                if (workflow.status == 30) {
                    continue
                }
            }

            val action = buildYourTurnAction(entity, item)
            action?.let {
                // Only your-turn actions are marked checked; the pending and completed builds
                // never set it.
                it.checked = true
                yourTurnActions.add(it)
            }
        }
    }

    /**
     * Picks your-turn items: a Task assignable per StepRowViews and not completed, a SignatureFile
     * whose current signee SignatureHelper accepts and that is not pending, or a BinderTransaction
     * not started with an actionable step. Any other entity type, or one failing its test, yields
     * null. The tests mirror buildPendingAction, so a given Task, SignatureFile or
     * BinderTransaction passes at most one of the two builders.
     */
    private fun buildYourTurnAction(
        entity: EntityBase,
        item: GlobalSearchInteractor.SearchItem
    ): ActionEntity? {
        if (entity is Task) {
            if (StepRowViews.isAssignable(entity.assignee) && !entity.isCompleted) {
                return ActionEntity(item.id, item.feedSequence, "todo", entity)
            }
        } else if (entity is SignatureFile) {
            if (SignatureHelper.isCurrentSignee(entity.currentSignee) && !entity.isPending) {
                return ActionEntity(item.id, item.feedSequence, "signature", entity)
            }
        } else if (entity is BinderTransaction) {
            if (!entity.isStarted && entity.hasActionableStep()) {
                return ActionEntity(item.id, item.feedSequence, "transaction", entity)
            }
        }
        return null
    }

    /**
     * Pending counterpart of buildYourTurnActions with the same clear-and-refill and workflow
     * skip, but the actions are added unchecked.
     */
    private fun buildPendingActions(items: List<GlobalSearchInteractor.SearchItem>) {
        pendingSource.clear()
        pendingActions.clear()
        pendingSource.addAll(items)
        for (item in items) {
            val entity = item.entity
            val binder = BinderEntity(entity.objectId)
            val workflow: Workflow? = binder.lastWorkflow
            if (workflow != null) {
                // skip actions whose binder's last workflow has status 30
                if (workflow.status == 30) {
                    continue
                }
            }

            val action = buildPendingAction(entity, item)
            if (action != null) {
                pendingActions.add(action)
            }
        }
    }

    /**
     * Same three entity types with the ownership test inverted. It accepts an unfinished Task that
     * is not assignable, a non-pending SignatureFile whose current signee is someone else, or an
     * unstarted BinderTransaction with no actionable step.
     */
    private fun buildPendingAction(
        entity: EntityBase,
        item: GlobalSearchInteractor.SearchItem
    ): ActionEntity? {
        if (entity is Task) {
            if (!entity.isCompleted && !StepRowViews.isAssignable(entity.assignee)) {
                return ActionEntity(item.id, item.feedSequence, "todo", entity)
            }
        } else if (entity is SignatureFile) {
            if (!entity.isPending && !SignatureHelper.isCurrentSignee(entity.currentSignee)) {
                return ActionEntity(item.id, item.feedSequence, "signature", entity)
            }
        } else if (entity is BinderTransaction) {
            if (!entity.isStarted && !entity.hasActionableStep()) {
                return ActionEntity(item.id, item.feedSequence, "transaction", entity)
            }
        }
        return null
    }

    /**
     * Keeps every Task, SignatureFile and BinderTransaction from the items with no state or
     * workflow check; other entity types are dropped. Like the other builders, it clears both
     * lists first.
     */
    private fun buildCompletedActions(items: List<GlobalSearchInteractor.SearchItem>) {
        completedSource.clear()
        completedActions.clear()
        completedSource.addAll(items)

        for (item in completedSource) {
            val entity = item.entity
            if (entity is Task) {
                val action = ActionEntity(item.id, item.feedSequence, "todo", entity)
                completedActions.add(action)
            } else if (entity is SignatureFile) {
                val action = ActionEntity(item.id, item.feedSequence, "signature", entity)
                completedActions.add(action)
            } else if (entity is BinderTransaction) {
                val action = ActionEntity(item.id, item.feedSequence, "transaction", entity)
                completedActions.add(action)
            }
        }
    }

    /**
     * Requests the next pending page and repeats the retrieve callback's logic: rebuild from that
     * page's items, store hasMore, then recurse while the list holds at most 50 actions and more
     * pages remain. For example, a page yielding 40 actions with hasMore true triggers another
     * loadMore, while one yielding 60 dispatches even if more exist.
     */
    private fun loadMorePendingActions(repo: SearchResultCache) {
        repo.loadMore(object : Callback<SearchResultCache.SearchPage?> {
            override fun onSuccess(result: SearchResultCache.SearchPage?) {
                result?.let {
                    Log.d(TAG, "loadMorePending ... hasMore=" + it.hasMore + " size=" + it.items.size)
                    buildPendingActions(it.items)
                    pendingHasMore = it.hasMore
                    if (pendingActions.size <= BINDER_ACTION_LIMIT && it.hasMore) {
                        loadMorePendingActions(repo)
                    } else {
                        dispatchResults(false)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * Your-turn counterpart of loadMorePendingActions; both setLoading and the your-turn callback
     * loop enter here.
     */
    private fun loadMoreYourTurnActions(repo: SearchResultCache) {
        Log.d(TAG, "yourTurnLoadMore...")
        repo.loadMore(object : Callback<SearchResultCache.SearchPage?> {
            override fun onSuccess(result: SearchResultCache.SearchPage?) {
                result?.let {
                    Log.d(TAG, "yourTurnLoadMore ...hasMore=" + it.hasMore + ", size=" + it.items?.size)
                    yourTurnHasMore = it.hasMore
                    buildYourTurnActions(it.items)
                    if (yourTurnActions.size <= BINDER_ACTION_LIMIT && it.hasMore) {
                        loadMoreYourTurnActions(repo)
                    } else {
                        dispatchResults(false)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * Completed counterpart: start and the completed callback loop call it, and its end dispatches
     * only the completed list.
     */
    private fun loadMoreCompletedActions(repo: SearchResultCache) {
        repo.loadMore(object : Callback<SearchResultCache.SearchPage?> {
            override fun onSuccess(result: SearchResultCache.SearchPage?) {
                result?.let {
                    Log.d(TAG, "loadMoreCompletedActions ... hasMore=" + it.hasMore + "  size=" + it.items.size)
                    completedHasMore = it.hasMore
                    buildCompletedActions(it.items)
                    if (completedActions.size <= BINDER_ACTION_LIMIT && it.hasMore) {
                        loadMoreCompletedActions(repo)
                    } else {
                        dispatchResults(true)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * Routes to one of two listener calls, and the completed branch sends only the completed list
     * and its hasMore. The third onActions argument is true when the last completed build had any
     * items or a filter is active. For example, after reload with an empty completed page and no
     * filter it is false.
     */
    private fun dispatchResults(completed: Boolean) {
        if (completed) {
            callback.onCompletedActions(completedActions, completedHasMore)
        } else {
            callback.onActions(
                yourTurnActions, pendingActions,
                !completedSource.isEmpty() || filterActive, pendingHasMore, yourTurnHasMore
            )
        }
    }

    override fun loadActions(types: IntArray?, yourTurn: Boolean, listener: ActionsInteractor.Listener) {
        filterActive = true

        // typeKeys names the list being filtered (your turn or completed); tabKeys is filled only
        // in your-turn mode and names the pending list.
        val typeKeys = StringBuilder()
        val tabKeys = StringBuilder()
        var onlyAssignedToMe = false
        var onlyAssignedToOthers = false
        var onlyCreatedByMe = false
        var onlyCreatedByOthers = false
        types?.let {
            // 1..7 and 12..14 are action types, 8..11 are creator / assignee filters
            for (type in types) {
                when (type) {
                    6 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "todo_my_turn",
                            "todo_pending",
                            "todo_completed"
                        )
                    }

                    3 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "esign_my_turn",
                            "esign_pending",
                            "esign_completed"
                        )
                    }

                    1 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "acknowledge_my_turn",
                            "acknowledge_pending",
                            "acknowledge_completed"
                        )
                    }

                    2 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "approval_my_turn",
                            "approval_pending",
                            "approval_completed"
                        )
                    }

                    13 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "docusign_my_turn",
                            "docusign_pending",
                            "docusign_completed"
                        )
                    }

                    7 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "transaction_my_turn",
                            "transaction_pending",
                            "transaction_completed"
                        )
                    }

                    // Type 14 adds both the integration keys and the docusign keys, so it also
                    // selects what type 13 selects.
                    14 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "integration_my_turn",
                            "integration_pending",
                            "integration_completed"
                        )
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "docusign_my_turn",
                            "docusign_pending",
                            "docusign_completed"
                        )
                    }

                    12 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "form_request_my_turn",
                            "form_request_pending",
                            "form_request_completed"
                        )
                    }

                    4 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "file_request_my_turn",
                            "file_request_pending",
                            "file_request_completed"
                        )
                    }

                    5 -> {
                        appendFilterKeys(
                            typeKeys,
                            tabKeys,
                            yourTurn,
                            "meet_request_my_turn",
                            "meet_request_pending",
                            "meet_request_completed"
                        )
                    }

                    // These set ownership flags only. With no action type in types, typeKeys stays
                    // empty and the defaults below apply under the ownership filter.
                    8 -> onlyCreatedByMe = true
                    9 -> onlyCreatedByOthers = true
                    10 -> onlyAssignedToMe = true
                    11 -> onlyAssignedToOthers = true
                }
            }
        }

        val qt = buildActionFilter(
            onlyCreatedByMe,
            onlyCreatedByOthers,
            onlyAssignedToMe,
            onlyAssignedToOthers
        )
        // No action type selected means the default set. Your-turn mode fills both key lists with
        // the my_turn and pending keys, while completed mode fills only the completed keys. Unlike
        // keys from appendFilterKeys, these have no trailing comma.
        if (StringUtils.isNullOrEmpty(typeKeys.toString())) {
            if (yourTurn) {
                typeKeys.append("acknowledge_my_turn").append(",")
                    .append("esign_my_turn").append(",")
                    .append("approval_my_turn").append(",")
                    .append("file_request_my_turn").append(",")
                    .append("form_request_my_turn").append(",")
                    .append("todo_my_turn").append(",")
                    .append("transaction_my_turn").append(",")
                    .append("integration_my_turn")
                tabKeys.append("acknowledge_pending").append(",")
                    .append("esign_pending").append(",")
                    .append("approval_pending").append(",")
                    .append("file_request_pending").append(",")
                    .append("form_request_pending").append(",")
                    .append("todo_pending").append(",")
                    .append("transaction_pending").append(",")
                    .append("integration_pending")
            } else {
                typeKeys.append("acknowledge_completed").append(",")
                    .append("approval_completed").append(",")
                    .append("esign_completed").append(",")
                    .append("file_request_completed").append(",")
                    .append("form_request_completed").append(",")
                    .append("todo_completed").append(",")
                    .append("transaction_completed").append(",")
                    .append("integration_completed")
            }
        }

        // Each call replaces the filter repos, so later setLoading or start pages follow the
        // newest filter. Your-turn mode starts two independent loops that each dispatch; completed
        // mode uses a type repo rather than a search repo.
        if (yourTurn) {
            filterRepo = ActionRepos.createSearchRepo(typeKeys.toString(), qt, "createYourTurnFilterActionsRepo")
            pendingFilterRepo =
                ActionRepos.createSearchRepo(tabKeys.toString(), qt, "createPendingFilterActionsRepo")
            retrieveYourTurnActions(filterRepo)
            retrievePendingActions(pendingFilterRepo)
        } else {
            completedFilterRepo = ActionRepos.createTypeRepo(typeKeys.toString(), qt, "createPendingFilterActionsRepo")
            retrieveCompletedActions(completedFilterRepo)
        }
    }

    /**
     * A true yourTurn pages the your-turn list one more step; otherwise it pages the pending list,
     * and the completed list pages through start instead. The filter repo is used only while
     * filterActive is set and that repo exists.
     */
    override fun setLoading(yourTurn: Boolean) {
        if (yourTurn) {
            if (filterActive && ::filterRepo.isInitialized) {
                loadMoreYourTurnActions(filterRepo)
            } else {
                loadMoreYourTurnActions(yourTurnRepo)
            }
        } else {
            // pendingFilterRepo is assigned only by a yourTurn loadActions call. Without one, the
            // unfiltered pending repo is paged.
            if (filterActive && ::pendingFilterRepo.isInitialized) {
                loadMorePendingActions(pendingFilterRepo)
            } else {
                loadMorePendingActions(pendingRepo)
            }
        }
    }

    /**
     * Drops any filter and reloads all three lists from the unfiltered repos.
     */
    override fun reload() {
        filterActive = false
        retrieveData(false)
    }

    /**
     * Drops any filter and reloads only the completed list.
     */
    override fun refresh() {
        completedRequested = true
        filterActive = false
        retrieveData(true)
    }

    /**
     * Each retrieve returns the current page, which is built and dispatched here at once, and also
     * starts its own callback loop that rebuilds and dispatches again. Completed is built before
     * the non-completed dispatch so the onActions flag reflects the completed page.
     */
    private fun retrieveData(completedOnly: Boolean) {
        if (completedOnly) {
            Log.d(TAG, "retrieve completed data ...")
            buildCompletedActions(retrieveCompletedActions(completedRepo))
            dispatchResults(true)
        } else {
            Log.d(TAG, "retrieveData ...")
            buildYourTurnActions(retrieveYourTurnActions(yourTurnRepo))
            buildPendingActions(retrievePendingActions(pendingRepo))
            buildCompletedActions(retrieveCompletedActions(completedRepo))
            dispatchResults(false)
        }
    }

    /**
     * Continues completed paging on the repo chosen by the current filter state. With filterActive
     * set, that is completedFilterRepo from the last completed-mode loadActions call, if any.
     */
    override fun start() {
        if (filterActive && ::completedFilterRepo.isInitialized) {
            loadMoreCompletedActions(completedFilterRepo)
        } else {
            loadMoreCompletedActions(completedRepo)
        }
    }

    override fun sortActions(sortType: SortOrder) {
    }

    override fun setSortType(sortType: SortOrder) {
    }

    override fun stop() {
    }

    /**
     * Stores the listener used by every dispatch; this must run before any load or paging call.
     */
    override fun loadBinderActions(binder: BinderEntity?, listener: ActionsInteractor.Listener) {
        callback = listener
    }

    /**
     * Appends one key per list with a trailing comma. In your-turn mode the my_turn key goes to
     * typeKeys and the pending key to tabKeys; otherwise only the completed key goes to typeKeys.
     */
    private fun appendFilterKeys(
        typeKeys: StringBuilder,
        tabKeys: StringBuilder,
        yourTurn: Boolean,
        yourTurnKey: String,
        pendingKey: String,
        completedKey: String
    ) {
        if (yourTurn) {
            typeKeys.append(yourTurnKey).append(",")
            tabKeys.append(pendingKey).append(",")
        } else {
            typeKeys.append(completedKey).append(",")
        }
    }

    companion object {
        private const val TAG = "OverviewActionsInteractorImpl"
        /**
         * Paging continues while a list has at most this many actions, so a list can end with more
         * than 50 once its last page is built.
         */
        private const val BINDER_ACTION_LIMIT = 50

        /**
         * Calls each selected criteria method on the same criteria object and returns it. The
         * flags are independent, so selecting both created-by-me and created-by-others applies
         * both calls.
         */
        private fun applyActionFilters(
            onlyCreatedByMe: Boolean,
            onlyCreatedByOthers: Boolean,
            onlyAssignedToMe: Boolean,
            onlyAssignedToOthers: Boolean,
            ac: GlobalSearchInteractor.AggregatedCriteria
        ): GlobalSearchInteractor.AggregatedCriteria {
            if (onlyCreatedByMe) {
                ac.createdByMe()
            }

            if (onlyCreatedByOthers) {
                ac.createdByOthers()
            }

            if (onlyAssignedToMe) {
                ac.assignedToMe()
            }

            if (onlyAssignedToOthers) {
                ac.assignedToOthers()
            }
            return ac
        }

        /**
         * Captures the four flags in a QueryTransform so a repo can apply them to the criteria it
         * builds; with all flags false the criteria pass through unchanged.
         */
        private fun buildActionFilter(
            onlyCreatedByMe: Boolean,
            onlyCreatedByOthers: Boolean,
            onlyAssignedToMe: Boolean,
            onlyAssignedToOthers: Boolean
        ): ActionRepos.QueryTransform {
            return ActionRepos.QueryTransform { ac ->
                applyActionFilters(
                    onlyCreatedByMe,
                    onlyCreatedByOthers,
                    onlyAssignedToMe,
                    onlyAssignedToOthers,
                    ac
                )
            }
        }
    }
}
