/*
 * Backs a notifications screen by turning notification repository events into view updates and
 * turning taps into chat navigation. initialize must run before attachView, and attachView
 * registers this object as a notification listener only after the team subscription answers.
 * Loaded and created batches are filtered by NotificationFilter, and the binders they reference
 * are fetched in the bound coroutine scope before the view gets them. A tap goes from
 * handleEntityAction through fetchBinder, openEntity and a BinderLoadPresenter, then opens the
 * chat and queues an activity task that acts once the chat screen is in front. The shared state is
 * the view, the teams cache, the single pending load and the scope.
 */
package com.belrazo.mepsdk.notifications

import android.app.Activity
import android.os.Handler
import android.os.Looper

import app.binder.controller.ChatController
import app.binder.support.InteractorFactory
import app.binder.support.SharedCache
import app.feed.CoreManager
import app.feed.RepositoryListener
import app.feed.UserNotificationManager
import app.resources.MepClient
import app.resources.StringRes
import app.search2.BinderLoadPresenter

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderQueryInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl
import com.belrazo.binder.ui.freemium.FreemiumProjectActivity
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.util2.BaseActivityTask
import com.belrazo.mepsdk.util2.TaskQueue
import com.belrazo.util.Log

import app.callback.ResultCallback

import dialog.AlertDialogBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class NotificationsPresenter2 : NotificationsPresenter, RepositoryListener<UserNotification>,
    BinderQueryInteractor2.BinderListListener {
    /**
     * Every callback reads this through view?., so results that arrive after detachView are
     * dropped. Only attachView and detachView change it.
     */
    var view: NotificationsView? = null
        private set
    /**
     * Set in initialize. Any method that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userNotificationManager: UserNotificationManager

    private lateinit var userTeamsInteractor: BinderQueryInteractor2
    /**
     * Cache that the subscription in attachView fills and that onTeamsAdded and onTeamsDeleted
     * adjust. Lookups for notifications whose locKey is not "GMGM" search only this list.
     */
    val teams: MutableList<UserTeam> = ArrayList<UserTeam>()

    /**
     * Holds at most one binder load: openEntity cancels the previous load before it starts a new
     * one, and both load callbacks clear it.
     */
    private var pendingRequest: BinderLoadPresenter? = null
    /**
     * Until bindScope is called this stays null, and onItemsLoaded and onCreated then do nothing
     * because scope?.launch is skipped.
     */
    private var scope: CoroutineScope? = null

    override fun bindScope(scope: CoroutineScope) {
        this.scope = scope
    }

    override fun findRelation(userId: String): UserRelation? {
        return CoreManager.getInstance().syncManager.getMember(userId)
    }

    override fun onTeamsAdded(teams: Collection<UserTeam>?) {
        // Duplicates are not checked, so a team added twice appears twice. Lookups use find and
        // stop at the first match.
        teams?.let { this.teams.addAll(it) }
    }

    override fun onTeamsDeleted(teams: Collection<UserTeam>?) {
        // Removal depends on UserTeam equality with the cached entries.
        teams?.let { this.teams.removeAll(teams) }
    }

    override suspend fun getTeamForNotification(ntf: UserNotification): UserTeam? {
        // For example, a notification with locKey "GMGM" and groupId g triggers a fresh
        // managed-team query, while one with "GIM" returns the first cached team whose groupId is
        // g, or null.
        return if (ntf.locKey == "GMGM") {
            // The managed teams are asked for, and the lookup suspends until they answer.
            findTeamSuspend(ntf.groupId)
        } else {
            teams.find { ntf.groupId == it.groupId }
        }
    }

    /**
     * Opens the binder's chat at feedSequence, then queues a task that waits for a chat or
     * freemium project activity to be in front. An error from openChat is ignored, and no task is
     * queued in that case.
     */
    fun openTodo(todo: Task, feedSequence: Long) {
        MepClient.openChat(todo.objectId, feedSequence, object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().addTask(object : BaseActivityTask() {
                    // The task queue runs the task only for these two activity types, and run
                    // checks the type again before acting.
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity ||
                                activity is FreemiumProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if(activity is OpenChat.ChatActivity ||
                            activity is FreemiumProjectActivity){
                            Handler(Looper.getMainLooper()).postDelayed({ openTodoChat(todo) },
                                500)
                        }
                    }

                    private fun openTodoChat(todo: Task) {
                        // The controller comes from SharedCache, keyed by the binder id and
                        // "ChatController". Anything that is not a ChatController counts as
                        // missing: a warning is logged and nothing opens.
                        val item = SharedCache.getInstance()[todo.objectId, "ChatController"]
                        var controller = if(item is ChatController) item else null
                        if (controller == null) {
                            Log.w("NotificationsPresenter", "openTodo: invalid chat controller!")
                        }
                        controller?.openTodo(todo.sequence.toString())
                    }
                })
            }

            override fun onError(code: Int, message: String?) {
            }
        })
    }

    /**
     * Opens the binder of the signature file, then the signature in its chat.
     * @param signature the signature file object to be shown
     */
    fun openSignature(signature: SignatureFile, feedSequence: Long) {
        // Follows the same path as openTodo, but the chat controller receives the signature's id
        // rather than a sequence.
        MepClient.openChat(signature.objectId, feedSequence, object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().addTask(object : BaseActivityTask() {
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity ||
                                activity is FreemiumProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if(activity is OpenChat.ChatActivity ||
                            activity is FreemiumProjectActivity){
                            Handler(Looper.getMainLooper()).postDelayed({ openSignatureChat(signature) },
                                500)
                        }
                    }

                    private fun openSignatureChat(signature: SignatureFile) {
                        val item = SharedCache.getInstance()[signature.objectId, "ChatController"]
                        var controller = if(item is ChatController) item else null
                        if (controller == null) {
                            Log.w("NotificationsPresenter", "openSignature: invalid chat controller!")
                        }
                        controller?.openSignature(signature.id)
                    }
                })
            }

            override fun onError(code: Int, message: String?) {
            }
        })
    }

    private fun openEntity(
        entity: EntityBase,
        notification: UserNotification,
        noFeed: Boolean
    ) {
        // A new tap discards any earlier load, so only the latest request's callbacks act.
        cancelPending()

        val entityType: String
        val entitySequence: Long
        when (entity) {
            is Task -> {
                entityType = "todo"
                entitySequence = notification.todoSequence
            }

            is SignatureFile -> {
                entityType = "signature"
                entitySequence = notification.signatureSequence
            }

            is BinderTransaction -> {
                entityType = "transaction"
                entitySequence = notification.transactionSequence
            }

            else -> {
                entityType = ""
                entitySequence = 0L
            }
        }

        pendingRequest =
            BinderLoadPresenter(notification.boardId, entityType, entitySequence, object : Callback<EntityBase> {
                override fun onError(code: Int, description: String) {
                    cancelPending()
                    // The last argument is true only when the error code is 3000.
                    view?.showEntityDialog(entity, notification, code == 3000)
                }

                override fun onSuccess(result: EntityBase?) {
                    cancelPending()
                    // When noFeed is true (the binder's isBoardType100 flag from
                    // handleEntityAction), the chat opens at feed sequence 0 instead of the
                    // notification's feed sequence.
                    val feedSequence = if (noFeed) 0L else notification.feedSequence
                    // A null result means the entity was not found. For noFeed binders this goes
                    // to checkBinderAccess, and for all others to the delete confirmation.
                    if (result != null) {
                        when (entity) {
                            is SignatureFile -> {
                                openSignature(entity, feedSequence)
                            }

                            is Task -> {
                                openTodo(entity, feedSequence)
                            }

                            is BinderTransaction -> {
                                openTransaction(entity, feedSequence, noFeed)
                            }
                        }
                        view?.hideProgress()
                    } else {
                        view?.hideProgress()
                        if (noFeed) {
                            checkBinderAccess(notification.boardId)
                        } else {
                            view?.showDeleteConfirmation(notification)
                        }
                    }
                }
            })
        // The load starts only after the field is assigned, so cancelPending in either callback
        // clears this very request.
        pendingRequest!!.loadBinder()
    }

    /**
     * Opens the binder chat at sequence 0, then shows a non-cancelable dialog with a single OK
     * button once a FreemiumProjectActivity is in front. A chat activity never satisfies canRun
     * here.
     */
    private fun checkBinderAccess(boardId: String) {
        MepClient.openChat(boardId, 0, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().addTask(object : BaseActivityTask() {
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is FreemiumProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is FreemiumProjectActivity) {
                            AlertDialogBuilder(activity)
                                .setTitle(activity.getString(StringRes.chatOpenedTitle))
                                .setMessage(StringRes.chatOpenedMessage)
                                .setCancelable(false)
                                .setPositiveButton(StringRes.ok, null)
                                .show()
                        }
                    }
                })
            }

            override fun onError(code: Int, message: String?) {
            }
        })
    }

    private fun cancelPending() {
        // Calling this with nothing pending does nothing, so it may be called repeatedly.
        pendingRequest?.cleanup()
        pendingRequest = null
    }

    /**
     * Before offering deletion, looks the binder up by session key and board id. If the current
     * user is a participant, the user joins the meeting instead. Every other outcome, including
     * lookup errors, shows the confirmation.
     */
    override fun showDeleteConfirmation(notification: UserNotification) {
        val binderInteractor = InteractorFactory.getInstance().binderInteractor
        binderInteractor.findBinder(
            notification.sessionKey,
            notification.boardId,
            null,
            object : Callback<UserBinder?> {
                override fun onSuccess(ub: UserBinder?) {
                    view?.hideProgress()
                    if (ub != null) {
                        val parts = ub.participants
                        if (parts != null && !parts.isEmpty()) {
                            // The loop stops at the first participant marked isMyself, and the
                            // return below keeps the code from falling through to the confirmation
                            // dialog.
                            for (p in parts) {
                                if (p.isMyself) {
                                    if (ub.isRecurringMeet) {
                                        // For a recurring meeting, the instance to join is the
                                        // first binder that fetchMeetBinder returns. A null or
                                        // empty result, or an error, falls back to the
                                        // confirmation.
                                        MeetUtils.fetchMeetBinder(ub,
                                            object : Callback<Collection<UserBinder?>?> {
                                                override fun onSuccess(binders: Collection<UserBinder?>?) {
                                                    if (binders != null) {
                                                        val instance = binders.firstOrNull()
                                                        if (instance != null) {
                                                            view?.joinMeeting(instance)
                                                            return
                                                        }
                                                    }
                                                    view?.showDeleteConfirmation(notification)
                                                }

                                                override fun onError(
                                                    errorCode: Int,
                                                    errorMsg: String?
                                                ) {
                                                    view?.showDeleteConfirmation(notification)
                                                }
                                            })
                                    } else {
                                        view?.joinMeeting(ub)
                                    }
                                    return
                                }
                            }
                        }
                    }
                    // if I am not a participant, just show the delete confirm dialog
                    view?.showDeleteConfirmation(notification)
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    view?.hideProgress()
                    view?.showDeleteConfirmation(notification)
                }
            })
    }

    /**
     * Success does nothing here. On failure the view gets the notification and a flag that is true
     * only for error code 3000.
     */
    override fun deleteNotification(notification: UserNotification) {
        userNotificationManager.removeNotification(notification, object : Callback<Void?> {
            override fun onSuccess(result: Void?) {}
            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.showRemoveDialog(notification, errorCode == 3000)
            }
        })
    }

    override fun clearAll() {
        // Uses the current wall-clock time in milliseconds as the cutoff. Failure reports a flag
        // that is true only for code 3000.
        userNotificationManager.removeNotificationsBefore(
            System.currentTimeMillis(),
            object : Callback<Void?> {
                override fun onSuccess(result: Void?) {
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    view?.showClearConfirmDialog(errorCode == 3000)
                }
            })
    }

    /**
     * Keeps the notifications that NotificationFilter accepts and collects their board ids in the
     * same order, keeping duplicates. For example, three notifications with one service request
     * among them yield two ids. The binders are loaded before progress is hidden and the view is
     * updated.
     */
    override fun onItemsLoaded(objs: Collection<UserNotification>) {
        scope?.launch {
            val result = mutableListOf<UserNotification>()
            objs.forEach { if (NotificationFilter.shouldShow(it)) result.add(it) }
            val binderIds = mutableListOf<String>()
            result.forEach { binderIds.add(it.boardId) }
            val binders = loadBindersSuspend(binderIds)
            view?.hideProgress()
            view?.onNotificationsUpdated(result, binders)
        }
    }

    /**
     * Runs the same filter-and-load steps as onItemsLoaded but delivers through
     * onNotificationsLoaded and leaves the progress indicator alone.
     */
    override fun onCreated(objs: Collection<UserNotification>) {
        scope?.launch {
            val result = mutableListOf<UserNotification>()
            objs.forEach { if (NotificationFilter.shouldShow(it)) result.add(it) }
            val binderIds = mutableListOf<String>()
            result.forEach { binderIds.add(it.boardId) }
            val binders = loadBindersSuspend(binderIds)
            view?.onNotificationsLoaded(result, binders)
        }
    }

    /**
     * Runs synchronously, without the scope or a binder load, and only while a view is attached.
     */
    override fun onUpdated(objs: Collection<UserNotification>) {
        view?.let { view ->
            val result = mutableListOf<UserNotification>()
            objs.forEach { if (NotificationFilter.shouldShow(it)) result.add(it) }
            view.onNotificationsCleared(result)
        }
    }

    override fun onDeleted(objs: Collection<UserNotification>) {
        // Deleted items reach the view unfiltered, as a new list copied from the collection.
        view?.let { it.onNotificationsAdded(objs.toList()) }
    }

    /**
     * Must run before attachView, cleanup and onViewDestroyed because it sets both lateinit
     * fields. Making this object the interactor's listener is what routes team add, delete and
     * update events to the callbacks above.
     */
    override fun initialize(props: Void?) {
        userNotificationManager = CoreManager.getInstance().presenceManager
        userTeamsInteractor = UserTeamsInteractorImpl()
        userTeamsInteractor.setListener(this)
    }

    /**
     * Shows progress and subscribes to teams. Both outcomes register the notification listener, so
     * notification events start only after the teams cache has been filled or the subscription has
     * failed.
     */
    override fun attachView(v: NotificationsView?) {
        this.view = v
        view?.showProgress()
        userTeamsInteractor!!.subscribe(object : Callback<Collection<UserTeam>?> {
            override fun onSuccess(result: Collection<UserTeam>?) {
                // The subscription result replaces the cache instead of merging into it. On error
                // the cache is left unchanged.
                teams.clear()
                if (result != null) {
                    teams.addAll(result)
                }
                userNotificationManager.addListener(this@NotificationsPresenter2)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                userNotificationManager.addListener(this@NotificationsPresenter2)
            }
        })
    }

    /**
     * Only drops the view. The listeners stay registered until cleanup.
     */
    override fun detachView() {
        view = null
    }

    override fun cleanup() {
        // Undoes the registrations made in attachView and initialize.
        userNotificationManager.removeListener(this)
        userTeamsInteractor!!.unsubscribe()
    }

    override fun onViewDestroyed() {
        // Records the access time when the view is destroyed, separately from detachView.
        userNotificationManager.updateAccessTime()
    }

    override fun onTeamsUpdated(teams: Collection<UserTeam?>?) {
        // Only logs, and the teams cache stays unchanged.
        Log.d("NotificationsPresenter", "onTeamsUpdated")
    }

    fun openTransaction(
        transaction: BinderTransaction,
        feedSequence: Long,
        noFeed: Boolean
    ) {
        // After the chat screen is in front, a new BinderInteractor2 loads the account for the
        // transaction's binder id when that id is non-null. It then fetches the item info and
        // passes the resulting BoardItem, which may be null, to view.openMeeting.
        MepClient.openChat(transaction.objectId, feedSequence, object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().addTask(object : BaseActivityTask() {
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity ||
                                activity is FreemiumProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if(activity is OpenChat.ChatActivity ||
                            activity is FreemiumProjectActivity){
                            val binderInteractor = BinderInteractor2()
                            binderInteractor.addBinderListener(null)
                            val binderId = transaction.objectId
                            if (binderId != null) {
                                binderInteractor.loadAccount(binderId, null)
                            }
                            binderInteractor.fetchItemInfo(
                                transaction,
                                object : Callback<BoardItem?> {
                                    override fun onSuccess(bi: BoardItem?) {
                                        view?.openMeeting(bi)
                                    }

                                    // Item lookup failures are ignored, so the view receives no
                                    // call.
                                    override fun onError(errorCode: Int, errorMsg: String?) {}
                                })
                        }
                    }
                })
            }
            override fun onError(code: Int, message: String?) {
            }
        })
    }


    /**
     * Each call creates a new interactor and queries the managed teams. The result is the first
     * team whose groupId matches, and null covers both no match and an error.
     */
    private suspend fun findTeamSuspend(teamId: String): UserTeam? {
        return suspendCancellableCoroutine { cont ->
            UserTeamsInteractorImpl().retrieveManagedTeams(object : Callback<Collection<UserTeam?>?> {
                override fun onSuccess(result: Collection<UserTeam?>?) {
                    // The second argument to resume is the onCancellation handler, and null means
                    // no cleanup runs if the coroutine was cancelled.
                    cont.resume(result?.firstOrNull { it?.groupId == teamId }, null)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    cont.resume(null, null)
                }
            })
        }
    }

    /**
     * Never throws: an error resumes with the empty list. Null entries are dropped, so the result
     * can be shorter than binderIds. For example, ids [a, b] returning [binderA, null] give
     * [binderA].
     */
    private suspend fun loadBindersSuspend(binderIds: List<String>): List<UserBinder> {
        return suspendCancellableCoroutine { cont ->
            val binders = ArrayList<UserBinder>()
            CoreManager.getInstance().sessionManager.loadBinders(binderIds, object : Callback<Collection<UserBinder?>?> {
                override fun onSuccess(result: Collection<UserBinder?>?) {
                    if (result != null) {
                        binders.addAll(result.filterNotNull())
                    }
                    cont.resume(binders, null)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    cont.resume(binders, null)
                }
            })
        }
    }

    /**
     * Entry point for a tap on a notification. It first fetches the binder; a null binder leads to
     * the delete confirmation. With no entity, the chat opens at sequence 0 without a callback.
     * Otherwise openEntity runs, and progress stays visible until that load's callback hides it.
     */
    override fun handleEntityAction(
        entity: EntityBase?,
        notification: UserNotification
    ) {
        view?.showProgress()
        CoreManager.getInstance().sessionManager.fetchBinder(
            notification.boardId,
            object : Callback<UserBinder?> {
                override fun onSuccess(userBinder: UserBinder?) {
                    if(userBinder == null) {
                        view?.hideProgress()
                        view?.showDeleteConfirmation(notification)
                        return
                    }

                    if(entity != null) {
                        openEntity(entity, notification, userBinder.isBoardType100)
                    } else {
                        view?.hideProgress()
                        MepClient.openChat(notification.boardId, 0, null)
                    }
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    view?.hideProgress()
                    // The entity passed to the view may be null here, and the flag is true only
                    // when the error code is 3000.
                    view?.showEntityDialog(entity, notification, errorCode == 3000)
                }
            })
    }

    /**
     * Decides which notifications are shown.
     * Service request notifications are never shown.
     */
    companion object NotificationFilter {

        /**
         * Service requests are rejected first. Listed keys are shown, and every other key is
         * hidden. "BTOM" is shown only when the notification is neither a content library nor a
         * workflow template folder and its boardType is empty or "BOARD_TYPE_WORKFLOW". For
         * example, "BTOM" with boardType "BOARD_TYPE_WORKFLOW" yields true, while any other
         * non-empty type yields false.
         */
        fun shouldShow(ntf: UserNotification): Boolean {
            if (ntf.isServiceRequest) {
                return false
            }
            when (ntf.locKey) {
                "GIM", "MBM", "SAM", "SHM", "BARM", "GAMM", "GMGM", "MTOM",
                "SADM", "SBDM", "SDAM", "TADM", "TASM", "TBDM", "TDAM",
                "TRAM", "TREM", "TRPM", "BIRMM", "BORMM", "TRADM", "TRBDM",
                "TRROM", "UCAIM", "UCASM" -> return true
                "BTOM" -> {
                    return if (ntf.isContentLibrary || ntf.isWorkflowTemplateFolder) {
                        false
                    } else ntf.boardType.isEmpty() || ntf.boardType == "BOARD_TYPE_WORKFLOW"
                }

                else -> {}

            }
            return false
        }

    }


}
