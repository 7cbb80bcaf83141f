package com.belrazo.mepsdk.datetime

import android.text.TextUtils
import com.belrazo.binder.model.StepWrapper
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.TodoProfileInteractor
import com.belrazo.binder.model.interactor.ViewTokenInteractor
import com.belrazo.mepsdk.action.ActionCommitError
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.mepsdk.action.LoadState
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.PostActivityUtil
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import app.feed.model.ActionResult
import files.FileInfo
import flow.SignActionParams
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.feed2.ActionObjectSubscriber
import app.todo.AddTodoPresenter

/**
 * ViewModel to handle Todos
 *
 */
class NewTodoViewModel : ActionViewModel<Task>() {
    /**
     * the "editor type"/permission for editable on the todo
     */
    var editableControl = 0

    /**
     * the "editor type"/permission for completable on the todo
     */
    var completableControl = 0

    /**
     * Reminder time edited by the form. finishAction seeds it from the template's myReminderTime,
     * and the update paths call setReminder only when it differs from the existing Task's value.
     */
    var reminderTime = 0L

    init {
        // Every instance sets flowType.type to 200 at construction, before finishAction or any
        // commit reads flowType.
        flowType.type = 200
    }

    /**
     * Pushes form edits onto a to-do in the temporary binder, making one interactor call per
     * changed area with null callbacks, so nothing here waits for the server. It returns true when
     * any call was made, and commitPendingItem uses that result to choose between the
     * assignee-only route and the view-token route. Title and note go out in separate updateTodo
     * calls, each with the other field set to null.
     */
    private suspend fun updateTempBaseObject(customTodo: Task, act: TodoProfileInteractor) : Boolean {
        Log.d(TAG, "updateTempBaseObject: ")
        var sync = false

        if (flowType.title != customTodo.name) {
            Log.d(TAG, "updateTempBaseObject: title changed")
            act.updateTodo(flowType.title, null, false, null)
            sync = true
        }
        if (flowType.description != customTodo.note) {
            Log.d(TAG, "updateTempBaseObject: description changed")
            act.updateTodo(null, flowType.description, false, null)
            sync = true
        }
        // The due date and the editor types are compared with pendingItem rather than customTodo,
        // so the baseline here is the mock item the form was opened on, not its temporary copy.
        if (flowType.dueDate != pendingItem?.dueDate) {
            Log.d(TAG, "updateTempBaseObject: due date changed")
            act.setDueDate(flowType.dueDate, null)
            sync = true
        }

        // owner access control ////////////////////////////////////////////////////////////////////
        val oldEditableControl = pendingItem?.editableEditorType ?: 0
        // A null pendingItem counts as 0 for both controls, so with the form defaults of 0 no
        // editor-type update is sent.
        val oldCompletableControl = pendingItem?.completableEditorType ?: 0
        Log.d(TAG, "updateTempBaseObject: oldEditableControl=$oldEditableControl, " +
                "oldCompletableControl=$oldCompletableControl")
        // Both controls are sent together in one updateEditorTypes call whenever either of them
        // differs.
        if (editableControl != oldEditableControl || completableControl != oldCompletableControl) {
            Log.d(TAG, "updateTempBaseObject: edit controls changed")
            act.updateEditorTypes(editableControl, completableControl, null)
            sync = true
        }

        // reminder time ///////////////////////////////////////////////////////////////////////////
        if (reminderTime != customTodo.myReminderTime) {
            Log.d(TAG, "updateTempBaseObject: reminder time changed")
            act.setReminder(reminderTime, true, null)
            sync = true
        }

        // attachments /////////////////////////////////////////////////////////////////////////////
        val adds = uploadedFiles.toMutableMap()
        // Reconciles attachments. Each existing reference file that is not among the uploadedFiles
        // values deletes its whole reference, and each file that is found is dropped from adds.
        // What is left are files the to-do does not yet reference. For example, references holding
        // A and B with uploadedFiles {A, C} delete B's reference and leave adds = {C}.
        for (r in customTodo.todoReferences) {
            for (e in r.referenceFiles) {
                val found = uploadedFiles.values.find { it == e }
                if (found == null) {
                    act.deleteReference(r, true, null)
                    Log.d(TAG, "updateTempBaseObject: one attachment deleted")
                    sync = true
                } else {
                    // Removes every adds entry whose value equals the matched file, so all
                    // duplicates of that file in uploadedFiles are treated as already attached.
                    adds.values.removeIfCompatible { it == found }
                }
            }
        }
        // The files that survive the loop are created as new references in a single
        // createReferences call.
        if (adds.isNotEmpty()) {
            Log.d(TAG, "updateTempBaseObject: add new attachments")
            val addedFiles: MutableList<EntityBase> = ArrayList(adds.size)
            for (entry in adds.entries) {
                addedFiles.add(entry.value)
            }
            act.createReferences(addedFiles, null)
            sync = true
        } else {
            Log.d(TAG, "updateTempBaseObject: no new files added!")
        }
        Log.d(TAG, "updateTempBaseObject: changed=$sync")
        return sync
    }

    /**
     * Suspends until copyTodoToBinderAction resumes the continuation from its copy-success
     * callback. That copy starts only inside the sendInviteRequest lambda, so commitToBinder
     * finishes only after the invite and the copy have both come back.
     */
    private suspend fun copyToTargetBinder(tmpTodo: Task) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "copyToTargetBinder: ")
        sendInviteRequest {
            Log.d(TAG, "copyToTargetBinder: invite successfully!")
            // create todo in target binder.
            copyTodoToBinderAction(tmpTodo, this@NewTodoViewModel, continuation)
        }
    }

    /**
     * Attaches the staged uploads to a freshly created temp to-do. It resumes the caller once
     * createReferences answers, or at once when there is nothing to attach.
     */
    private suspend fun createTodoReferences(tmpTodo: Task) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "createTodoReferences: ")
        val act = TodoProfileInteractor()
        act.bindTodo(tmpTodo, null)

        // Assign the uploaded files to the todo object
        if (uploadedFiles.isNotEmpty()) {
            // Only uploads whose objectId equals the to-do's objectId are attached. An upload with
            // any other objectId is skipped here.
            uploadedFiles.values.filter { it.objectId == tmpTodo.objectId }
                .let { filtered ->
                    if (filtered.isNotEmpty()) {
                        act.createReferences(filtered, object : Callback<Void> {
                            override fun onError3(errorCode: Int, message: String?) {
                                Log.e(TAG, "createReferences: errorCode=$errorCode, message=$message")
                                // The error is logged and the continuation is resumed anyway, so a
                                // failed reference creation does not stop the commit sequence that
                                // awaits this function.
                                continuation.resume(null, null)
                            }

                            override fun onSuccess(v: Void?) {
                                Log.d(TAG, "createReferences: success!")
                                continuation.resume(null, null)
                            }
                        })
                    } else {
                        continuation.resume(null, null)
                    }
                }
        } else {
            continuation.resume(null, null)
        }
    }

    /**
     * Applies form edits directly to a live to-do. Three guards are checked in order, and the
     * first match posts FAILED with its error and returns. A deleted to-do gives 404, a completed
     * one without allowCompletedEdit gives 409, and a non-internal user on a to-do whose
     * editableEditorType is 10 gives 2083.
     */
    private fun updateBaseObject(customTodo: Task, act: TodoProfileInteractor) {
        when {
            customTodo.isDeleted -> {
                Log.d(TAG, "updateBaseObject: action deleted.")
                commitState.postValue(ActionCommitState.FAILED)
                // error 404: resource not found
                errorEvent.postValue(ActionCommitError(404, "Action was deleted"))
                return
            }

            customTodo.isCompleted && !flowType.allowCompletedEdit -> {
                Log.d(TAG, "updateBaseObject: action completed or declined.")
                commitState.postValue(ActionCommitState.FAILED)
                errorEvent.postValue(ActionCommitError(409, "Unable to save changes"))
                return
            }

            !MyProfileInteractorImpl.getInstance().settings.isInternal
                    && customTodo.editableEditorType == 10 -> {
                commitState.postValue(ActionCommitState.FAILED)
                errorEvent.postValue(ActionCommitError(2083, "Editor type internal only"))
                return
            }
        }

        // flowType.isCompleted is copied from the to-do before branching because applyUpdates
        // passes it to updateTodo and generateUpdatedFeed. A completed to-do goes through
        // markCompletedAndUpdate, which calls applyUpdates only from its success callback.
        flowType.isCompleted = customTodo.isCompleted
        if (flowType.isCompleted) {
            markCompletedAndUpdate(act, this, customTodo)
        } else {
            applyUpdates(this, customTodo, act)
        }
    }

    /**
     * A non-mock item posts SUCCESS without copying anything. A mock item's source binder is found
     * through its workflow step's temp-board view token.
     */
    private fun copyMockedTodoToTempBinder(mockedTodo: Task) {
        if (!mockedTodo.isMock) {
            Log.w(TAG, "copyMockedTodoToTempBinder: must be mocked to-do.")
            workflowEvents.postValue(LoadState.SUCCESS)
            return
        }

        Log.d(TAG, "copyMockedTodoToTempBinder: mockedTodo=$mockedTodo")
        val act = ViewTokenInteractor()
        // The interactor is initialised with the step's temp-board view token before readBinder.
        // The same interactor is then handed to copyTodoFromTemplate, so its findTodoObject lookup
        // runs with that token.
        act.init(mockedTodo.workflowStep.getTmpBoardViewToken())
        // A failed read posts FAILURE to workflowEvents. Only a successful read continues to
        // copyTodoFromTemplate, which posts the final load state.
        act.readBinder(null, object : Callback<BinderEntity> {
            override fun onError3(errorCode: Int, message: String) {
                workflowEvents.postValue(LoadState.FAILURE)
            }

            override fun onSuccess(sourceBinder: BinderEntity) {
                copyTodoFromTemplate(act, mockedTodo, this@NewTodoViewModel, sourceBinder)
            }
        })
    }

    /**
     * Always false for this view model, independent of any state.
     */
    override fun isAttachable() = false

    /**
     * Creates the to-do as a new workflow step: a temp-binder to-do, its references, a view token
     * for the temp binder, then the workflow and the step. The steps run in order inside one
     * main-scope coroutine because each suspend call waits for its server callback.
     */
    override fun commitNewStep() {
        Log.d(TAG, "createActionAsFlowStep: ")
        MainScope().launch {
            // Passing true makes the to-do's completable editor type 20 instead of
            // completableControl; see createTodoInTempBinder.
            val newTodo = createTodoInTempBinder(this@NewTodoViewModel, true)
            createTodoReferences(newTodo)
            // sendInviteRequest is a plain call, so the coroutine does not suspend on it. Its
            // lambda only logs.
            sendInviteRequest {
                Log.d(TAG, "createActionAsFlowStep: invite successfully!")
            }
            val viewToken = generateTempBinderViewToken()
            // An empty or null token posts FAILED with 500 and ends the coroutine before
            // createWorkflow, leaving the temp to-do in place.
            if (TextUtils.isEmpty(viewToken)) {
                commitState.postValue(ActionCommitState.FAILED)
                errorEvent.postValue(ActionCommitError(500, "invalid view token"))
                return@launch
            }

            createWorkflow()
            // The token was checked as non-empty above, so the !! holds. Only a true result from
            // addFlowStep raises the template's use count and clears loading. On false nothing
            // further happens here.
            if (addFlowStep(newTodo, viewToken!!)) {
                // get template binder to copy todo
                primaryItem?.let {
                    BinderUtil.increaseContentUseCount(it, null)
                }
                setLoading(false)
            }
        }
    }

    /**
     * Commits edits to an existing to-do by one of three routes. A mock step whose base object is
     * already live has that base object updated directly. A mock step that is still pending
     * updates its temporary copy in secondaryItem and then the workflow step. A non-mock to-do is
     * updated directly. pendingItem must be non-null, or the !! throws.
     */
    override fun commitPendingItem() {
        Log.d(TAG, "editAction: ")
        val act = TodoProfileInteractor()
        act.bindTodo(pendingItem, null)
        val customTodo = pendingItem!!
        if (customTodo.isMock) {
            Log.d(TAG, "editTodo: editing not-started flow step...")
            val step = customTodo.workflowStep
            if (step != null) {
                val actionBase = step.baseObject
                // A live base object means the step has started, so edits go to that Task rather
                // than to the mock. The due date is first passed through toServerTime.
                if (actionBase != null && !actionBase.isMock) {
                    val baseTodo = step.baseObject as? Task
                    if (baseTodo != null) {
                        Log.d(TAG, "editTodo: base object became in-progress.")
                        flowType.dueDate = toServerTime(flowType.dueDate)
                        val baseAct = TodoProfileInteractor()
                        baseAct.bindTodo(baseTodo, null)
                        updateBaseObject(baseTodo, baseAct)
                        return
                    }
                }
            }

            // original todo in temporary binder for updating
            val tmpTodo = secondaryItem
            // The temporary copy is the Task that updateTempBaseObject compares against and writes
            // to. The mock in pendingItem is still used for the workflow step update.
            if (tmpTodo != null) {
                val tmpAct = TodoProfileInteractor()
                tmpAct.bindTodo(tmpTodo, null)
                MainScope().launch {
                    launch(Dispatchers.Main) {
                        // changed decides the route. False means nothing on the copy changed, so
                        // only an assignee change can still need a step update. True means the
                        // copy was rewritten, and the step is updated with a token that points at
                        // it.
                        val changed = updateTempBaseObject(tmpTodo, tmpAct)
                        if (!changed) {
                            setLoading(true)
                            var assigneeUserId = ""
                            var assigneeTeamId = ""
                            // The first members3 entry is the assignee. A BoardUser of
                            // board-member type is sent as a team id and any other assignee as a
                            // user id, while an empty list leaves both ids empty. For example, a
                            // team with teamId T gives assigneeTeamId T and an empty
                            // assigneeUserId.
                            if (members3.isNotEmpty()) {
                                val assignee = members3[0].assignee
                                if (assignee is BoardUser && assignee.isBoardMemberType) {
                                    assigneeTeamId = assignee.teamId
                                } else {
                                    assigneeUserId = assignee?.userId ?: ""
                                }
                            }
                            // a team assignee is identified by its team id, otherwise by the user id
                            val currentAssigneeId =
                                if (assigneeTeamId.isEmpty()) assigneeUserId else assigneeTeamId
                            // When the resolved id equals the mock's current assignee
                            // displayTargetId and isAssigneeChanged() is false, there is nothing
                            // to commit, so COMMITTED is posted without a server call.
                            if (TextUtils.equals(currentAssigneeId, customTodo.assignee?.displayTargetId)
                                && !isAssigneeChanged()
                            ) {
                                commitState.postValue(ActionCommitState.COMMITTED)
                                return@launch
                            }
                            Log.d(TAG, "editTodo: assignee changed")
                            sendInviteRequest {
                                Log.d(TAG, "editTodo: invite successfully!")
                                // The step keeps the mock's own name, note, due date and editor
                                // types. Only the assignee ids are new, plus reviewFlag when the
                                // assignee changed, and no token payload is sent.
                                act.updateWorkflowStep(
                                    customTodo.name, customTodo.note, customTodo.dueDate,
                                    if (isAssigneeChanged()) reviewFlag else null,
                                    assigneeUserId, assigneeTeamId,
                                    customTodo.editableEditorType, customTodo.completableEditorType,
                                    null, object : Callback<Void> {
                                        override fun onError3(errorCode: Int, message: String?) {
                                            Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                                            commitState.postValue(ActionCommitState.FAILED)
                                            errorEvent.postValue(ActionCommitError(errorCode, message))
                                        }

                                        override fun onSuccess(v: Void?) {
                                            Log.d(TAG, "updateFlowStep: ")
                                            EventBus.getDefault().post(ActionResult(230))
                                            commitState.postValue(ActionCommitState.COMMITTED)
                                        }
                                    })
                            }
                            return@launch
                        }

                        setLoading(false)
                        // On this route the copy changed, so loading is cleared and a view token
                        // for the temp binder is generated. The token, the temp binder id and the
                        // copy go into SignActionParams so the step update can reference the
                        // edited copy.
                        val viewToken = generateTempBinderViewToken()
                        if (!TextUtils.isEmpty(viewToken)) {
                            val tokenPayload =
                                SignActionParams(tempBinder.objectId, viewToken, entity = tmpTodo)
                            var assigneeUserId = ""
                            var assigneeTeamId = ""
                            if (members3.isNotEmpty()) {
                                val assignee = members3[0].assignee
                                if (assignee is BoardUser && assignee.isBoardMemberType) {
                                    assigneeTeamId = assignee.teamId
                                } else {
                                    assigneeUserId = assignee?.userId ?: ""
                                }
                            }
                            sendInviteRequest {
                                Log.d(TAG, "editTodo: invite successfully!")
                                // Unlike the assignee-only route, the step fields come from the
                                // temporary copy tmpTodo rather than from the mock, and the token
                                // payload is included.
                                act.updateWorkflowStep(
                                    tmpTodo.name, tmpTodo.note, tmpTodo.dueDate,
                                    if (isAssigneeChanged()) reviewFlag else null,
                                    assigneeUserId, assigneeTeamId,
                                    tmpTodo.editableEditorType, tmpTodo.completableEditorType,
                                    tokenPayload, object : Callback<Void> {
                                        override fun onError3(errorCode: Int, message: String?) {
                                            Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                                            commitState.postValue(ActionCommitState.FAILED)
                                            errorEvent.postValue(ActionCommitError(errorCode, message))
                                        }

                                        override fun onSuccess(v: Void?) {
                                            Log.d(TAG, "updateFlowStep: ")
                                            EventBus.getDefault().post(ActionResult(230))
                                            commitState.postValue(ActionCommitState.COMMITTED)
                                        }
                                    })
                            }
                        } else {
                            // Without a token the step cannot reference the copy, so FAILED with
                            // 404 is posted and no invite is sent.
                            Log.w(TAG, "failed to generate temp binder view token.")
                            commitState.postValue(ActionCommitState.FAILED)
                            errorEvent.postValue(ActionCommitError(404, "no view token"))
                        }
                    }
                }
            }
        } else {
            // A non-mock pendingItem is a live to-do and is updated in place through the
            // interactor bound above.
            updateBaseObject(customTodo, act)
        }
    }

    /**
     * Creates a to-do straight into the target binder by staging it in the temp binder, attaching
     * the uploads, then copying it over. Each await below completes only when the callback before
     * it resumes its continuation.
     */
    override fun commitToBinder() {
        Log.d(TAG, "createAction: ")
        MainScope().launch {
            // create temp todo
            val tmpTodo = createTodoInTempBinder(this@NewTodoViewModel)

            // Create file references in the todo
            createTodoReferences(tmpTodo)

            // copy temp todo to target binder
            copyToTargetBinder(tmpTodo)
        }
    }

    /**
     * Prepares form state before any commit. With a pendingItem, its fields seed flowType and the
     * controls, and its assignee becomes the first entry of members3. A mock item is then copied
     * into the temp binder, while a live one only loads its attachments. Otherwise, when
     * primaryItem is set, that template Task is copied into the temp binder once its binder
     * account loads. With neither set, nothing is posted.
     */
    override fun finishAction() {
        Log.d(TAG, "createFromActionTemplate: ")
        val template = pendingItem
        if (template != null) {
            // The subscriber is kept in callbackHolder and subscribed to the pending Task.
            callbackHolder = ActionObjectSubscriber()
            callbackHolder!!.subscribeBaseObject(template)

            flowType.title = template.name
            flowType.description = template.note
            flowType.dueDate = template.dueDate
            editableControl = template.editableEditorType
            completableControl = template.completableEditorType
            reminderTime = template.myReminderTime

            val assignee = template.assignee
            if (assignee != null) {
                // members3[0] is the assignee every commit path reads.
                members3.add(StepWrapper(null, convertToWorkflowRole(assignee)))
            }

            // A mock item gets SUCCESS only after its source to-do is found and copied, in
            // copyTodoFromTemplate. A live item posts SUCCESS as soon as its attachments are
            // loaded.
            if (template.isMock) {
                copyMockedTodoToTempBinder(template)
            } else {
                loadAttachments(template)
                workflowEvents.postValue(LoadState.SUCCESS)
            }
            return
        }

        // Template route: INIT is posted, then the template's binder account is loaded, and the
        // copy starts from the listener's onOfflineChanged callback.
        val b = primaryItem
        if (b != null) {
            workflowEvents.postValue(LoadState.INIT)
            primaryInteractor = BinderInteractor2()
            primaryInteractor!!.addBinderListener(object : BinderInteractor.EmptyBinderListener() {
                override fun onOfflineChanged(offline: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess: ")

                    // set todo properties to flow template
                    retrieveDataFromTemplate(b)

                    // copy todo to temp binder
                    val act = TodoProfileInteractor()
                    act.bindTodo(b, null)
                    // On success the copy is kept in secondaryItem and SUCCESS is posted. A failed
                    // copy posts FAILURE and leaves secondaryItem unchanged.
                    act.copyTodoToBoard(tempBinder, object : Callback<Task> {
                        override fun onError3(errorCode: Int, message: String?) {
                            Log.e(TAG, "copyTodo: errorCode=$errorCode, message=$message")
                            workflowEvents.postValue(LoadState.FAILURE)
                        }

                        /**
                         * @param newTodo the newly created todo object.
                         */
                        override fun onSuccess(newTodo: Task?) {
                            Log.d(TAG, "copyTodo: success")
                            secondaryItem = newTodo
                            workflowEvents.postValue(LoadState.SUCCESS)
                        }
                    })
                }

                override fun onRequestFailed(errorCode: Int, message: String?) {
                    workflowEvents.postValue(LoadState.FAILURE)
                }
            })
            // The listener is registered before loadAccount so that its callbacks are in place
            // when the load reports back.
            primaryInteractor!!.loadAccount(b.objectId, null)
        }
    }

    /**
     * Copies the template's name and note into flowType. A due date of 0 leaves flowType.dueDate
     * untouched. A non-zero date is used as it is while in flight, and is passed through
     * toServerTime otherwise.
     */
    fun retrieveDataFromTemplate(template: Task) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        flowType.title = template.name
        flowType.description = template.note
        if (template.dueDate != 0L) {
            flowType.dueDate =
                if (isInFlight()) template.dueDate else toServerTime(template.dueDate)
        }
    }

    /**
     * Removing an upload that an existing to-do already references is handled locally and stops
     * there. Otherwise, or when there is no pendingItem, the base class removes it. A mock
     * pendingItem is checked against its temporary copy in secondaryItem, which must then be
     * non-null.
     */
    override fun removeAttachment(file: FileInfo?) {
        if (file != null) {
            if (pendingItem != null) {
                val result = if (pendingItem!!.isMock) {
                    removeAttachmentFromExisting(file, secondaryItem!!)
                } else {
                    removeAttachmentFromExisting(file, pendingItem!!)
                }

                if (result) {
                    Log.d(TAG, "removeAttachment: attachment is removed!")
                    return
                }
            }
            super.removeAttachment(file)
        }
    }

    /**
     * Looks up the Document2 stored under file.uuid and searches the to-do's reference files for
     * an equal one. When the uuid is absent the lookup is null and no Document2 matches, so the
     * result is false and the caller falls back to super.removeAttachment.
     */
    private fun removeAttachmentFromExisting(file: FileInfo, existingBase: Task): Boolean {
        val o = existingBase.todoReferences
            .flatMap { it.referenceFiles }
                .filterIsInstance<Document2>()
                .find { it == uploadedFiles[file.uuid] }
        return if (o != null) {
            Log.d(TAG, "removeAttachmentFromExistingObject: remove ${file.uuid} from local")
            // remove the invalid reference.
            (uploadedFiles as MutableMap<String, Document2>).remove(file.uuid)
            // Dropping the map entry means the next reconciliation in applyUpdates or
            // updateTempBaseObject finds the reference file missing and deletes its reference.
            // fileRemoved tells observers that the file is gone.
            fileRemoved.postValue(file)
            true
        } else {
            false
        }
    }

    /**
     * Gathers every Document2 among the to-do's reference files, skipping other reference types,
     * and registers each one through addAttachmentFrom so the form starts with the to-do's current
     * attachments.
     */
    private fun loadAttachments(todo: Task) {
        Log.d(TAG, "loadAttachments: ")
        val files = ArrayList<Document2>()
        for (ref in todo.todoReferences) {
            for (f in ref.referenceFiles) {
                if (f is Document2) {
                    files.add(f)
                }
            }
        }
        for (f in files) {
            addAttachmentFrom(f)
        }
    }

    companion object {
        private const val TAG = "NewTodoViewModel"

        /**
         * Copies the finished temp to-do into binderMember with the resolved assignee, then
         * attaches the uploads to the copy and resumes the continuation. Only the success callback
         * resumes; the error callback posts FAILED and the error instead. binderMember must be
         * non-null here.
         */
        private fun copyTodoToBinderAction(
            r: Task,
            n: NewTodoViewModel,
            continuation: CancellableContinuation<Void?>,
        ) {
            val newTodoInteractor = TodoProfileInteractor()
            var assigneeUserId = ""
            var assigneeTeamId = ""
            newTodoInteractor.bindTodo(r, null)
            val workflowRoles = n.members3
            // Same assignee rule as in commitPendingItem: a board-member BoardUser goes in as a
            // team id, and anyone else as a user id.
            if (workflowRoles.isNotEmpty()) {
                val assignee = workflowRoles[0].assignee
                if (assignee is BoardUser && assignee.isBoardMemberType) {
                    assigneeTeamId = assignee.teamId
                } else {
                    assigneeUserId = assignee?.userId ?: ""
                }
            }
            val targetBinder = n.binderMember!!
            newTodoInteractor.copyTodoToBoard(targetBinder, assigneeUserId, assigneeTeamId, true,
                    object : Callback<Task> {
                        override fun onError3(errorCode: Int, message: String) {
                            Log.e(TAG, "copyTodo errorCode = $errorCode, message = $message")
                            n.commitState.postValue(ActionCommitState.FAILED)
                            n.errorEvent.postValue(
                                    ActionCommitError(errorCode, message))
                        }

                        override fun onSuccess(newTodo: Task?) {
                            // A null copy skips logging and references but still reaches the
                            // use-count increase, COMMITTED and the resume below.
                            if (newTodo != null) {
                                // Log begin workflow event
                                PostActivityUtil.logTodoCreated(n.binderMember!!, newTodo)
                                val todoInteractor = TodoProfileInteractor()
                                todoInteractor.bindTodo(newTodo, null)
                                // Add new file references
                                val localFiles = n.uploadedFiles
                                if (localFiles.isNotEmpty()) {
                                    // Only uploads whose objectId equals the target binder's
                                    // objectId are referenced. Reference errors are only logged
                                    // and do not change commitState.
                                    localFiles.values.filter { it.objectId == n.binderMember!!.objectId }
                                            .let { filtered ->
                                                if (filtered.isNotEmpty()) {
                                                    todoInteractor.createReferences(filtered, true,
                                                            object : Callback<Void> {
                                                                override fun onError3(
                                                                    errorCode: Int,
                                                                    message: String?,
                                                                ) {
                                                                    Log.e(
                                                                            TAG,
                                                                            "createReferences: errorCode=$errorCode, "
                                                                                    + "message=$message"
                                                                    )
                                                                }

                                                                override fun onSuccess(v: Void?) {
                                                                    Log.d(
                                                                            TAG,
                                                                            "createReferences: success!"
                                                                    )
                                                                }
                                                            }
                                                    )
                                                }
                                            }
                                }
                            }

                            // get template binder to copy todo
                            val tmpl = n.primaryItem
                            if (tmpl != null) {
                                BinderUtil.increaseContentUseCount(tmpl, null)
                            }
                            // COMMITTED is posted and the continuation is resumed without waiting
                            // for createReferences, so reference creation may still be in flight
                            // when copyToTargetBinder returns.
                            n.commitState.postValue(ActionCommitState.COMMITTED)
                            continuation.resume(null, null)
                        }
                    }
            )
        }

        /**
         * Marks the to-do completed first and applies the remaining edits only after the server
         * accepts it. With allowCompletedEdit set, the outgoings of pendingItem's workflow step
         * are updated as well. An error posts FAILED and skips applyUpdates.
         */
        private fun markCompletedAndUpdate(
            act: TodoProfileInteractor,
            nTodoVM: NewTodoViewModel,
            customTodo: Task,
        ) {
            act.markCompleted(false, object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    if (nTodoVM.flowType.allowCompletedEdit) {
                        val copy: Task? = nTodoVM.pendingItem
                        nTodoVM.updateWorkflowStepOutgoings(copy?.workflowStep)
                    }
                    applyUpdates(nTodoVM, customTodo, act)
                }

                override fun onError3(errorCode: Int, message: String?) {
                    nTodoVM.commitState.postValue(ActionCommitState.FAILED)
                    nTodoVM.errorEvent.postValue(
                        ActionCommitError(
                            errorCode,
                            message
                        ))
                }
            })
        }

        /**
         * Creates a to-do in the temp binder from flowType, the reminder time and the editor-type
         * controls, then suspends until the Task comes back. complete=true, used by commitNewStep,
         * sends 20 as the completable editor type in place of completableControl. The continuation
         * is resumed only with a non-null Task.
         */
        private suspend fun createTodoInTempBinder(n: NewTodoViewModel, complete: Boolean = false): Task =
            suspendCancellableCoroutine<Task> { continuation ->
                Log.d(TAG, "createTodoInTempBinder: ")

                val act = AddTodoPresenter()
                act.bind(n.tempBinder)
                act.addTodo(
                        n.flowType.title, n.flowType.description, false,
                        n.flowType.dueDate, null, n.reminderTime, null,
                        n.editableControl,
                        if (complete) 20 else n.completableControl,
                        false, object : Callback<Task> {
                            override fun onError3(errorCode: Int, message: String?) {
                                Log.e(TAG, "addTodo: errorCode=$errorCode, message=$message")
                                n.commitState.postValue(ActionCommitState.FAILED)
                                n.errorEvent.postValue(ActionCommitError(errorCode, message))
                            }

                            override fun onSuccess(newTodo: Task?) {
                                Log.d(TAG, "addTodo: success, sequence=${newTodo?.sequence}")
                                if (newTodo != null) {
                                    continuation.resume(newTodo, null)
                                }
                            }
                        })
            }

        /**
         * Finds the template's matching Task in the source binder by its sequence and makes that
         * Task the pendingItem. It then copies the Task into the temp binder and keeps the copy in
         * secondaryItem, whose Document2 references seed the attachment list. A failure in either
         * the lookup or the copy posts FAILURE.
         */
        private fun copyTodoFromTemplate(
            act: ViewTokenInteractor, template: Task,
            nTodoVM: NewTodoViewModel, sourceBinder: BinderEntity,
        ) {
            act.findTodoObject(template.sequence, object : Callback<Task?> {
                override fun onError3(errorCode: Int, message: String) {
                    nTodoVM.workflowEvents.postValue(LoadState.FAILURE)
                }

                override fun onSuccess(tmpTodo: Task?) {
                    Log.d(
                        TAG,
                        "findTodoObject: copying to ${nTodoVM.tempBinder.objectId}..."
                    )

                    // original todo object in source binder
                    nTodoVM.pendingItem = tmpTodo
                    val copyAct = TodoProfileInteractor()
                    copyAct.bindTodo(tmpTodo, null)
                    copyAct.copyTodoToBoard(
                        nTodoVM.tempBinder,
                        null, null, true,
                        object : Callback<Task> {
                            /**
                             * @param newTodo the newly created todo object.
                             */
                            override fun onSuccess(newTodo: Task?) {
                                Log.d(TAG, "copyTodo: copy of template data")
                                nTodoVM.secondaryItem = newTodo
                                // Attachments are loaded from the copy, not from the source Task,
                                // so uploadedFiles holds the copy's documents, which
                                // removeAttachment later matches against secondaryItem.
                                if (newTodo != null) nTodoVM.loadAttachments(newTodo)
                                nTodoVM.workflowEvents.postValue(LoadState.SUCCESS)
                            }

                            override fun onError3(errorCode: Int, message: String?) {
                                Log.e(
                                    TAG, "copyTodo: errorCode=" +
                                            errorCode + ", message=" + message
                                )
                                nTodoVM.workflowEvents.postValue(LoadState.FAILURE)
                            }
                        }
                    )
                }
            })
        }

        /**
         * Compares form state with a live to-do and makes one interactor call per changed area,
         * mostly with null callbacks. commitState is posted only from the attachment step. Each
         * flag records what changed, so that the end of the function can choose between forcing an
         * updated feed and posting a plain ActionResult.
         */
        private fun applyUpdates(n: NewTodoViewModel, customTodo: Task, act: TodoProfileInteractor) {
            Log.d(TAG, "updateBaseObject: ")

            var titleChanged = false
            if (n.flowType.title != customTodo.name) {
                Log.d(TAG, "updateBaseObject: title changed")
                titleChanged = true
            }
            var descriptionChanged = false
            if (n.flowType.description != customTodo.note) {
                Log.d(TAG, "updateBaseObject: description changed")
                descriptionChanged = true
            }
            var contentChanged = false
            // stays true when neither title nor description is sent
            var textUnchanged = true
            // Title and description go out in a single updateTodo together with
            // flowType.isCompleted, with null in place of whichever of the two is unchanged.
            if (titleChanged || descriptionChanged) {
                act.updateTodo(
                        if (titleChanged) n.flowType.title else null,
                        if (descriptionChanged) n.flowType.description else null,
                        n.flowType.isCompleted, null)
                contentChanged = true
                textUnchanged = false
            }

            var dueDateChanged = false
            if (n.flowType.dueDate != customTodo.dueDate) {
                Log.d(TAG, "updateBaseObject: due date changed")
                act.setDueDateWithOptions(n.flowType.dueDate, true, true, null)
                contentChanged = true
                dueDateChanged = true
            }

            // owner access control ////////////////////////////////////////////////////////////////////
            var controlsChanged = false
            if ((n.editableControl != customTodo.editableEditorType
                            || n.completableControl != customTodo.completableEditorType)
            ) {
                Log.d(TAG, "updateBaseObject: edit controls changed")
                act.updateEditorTypes(n.editableControl, n.completableControl, null)
                contentChanged = true
                controlsChanged = true
            }

            // assignee ////////////////////////////////////////////////////////////////////////////////
            val assignee: User2? = if (n.members3.size > 0) n.members3[0].assignee else null
            // A BoardUser is compared by displayTargetId and any other user by userId, each
            // against the current assignee's displayTargetId. An empty members3 gives null, which
            // differs from a present assignee and leads to setAssignee with null.
            val assigneeId = if (assignee is BoardUser) assignee.displayTargetId else assignee?.userId
            var assigneeChanged = false
            if (!TextUtils.equals(assigneeId, customTodo.assignee?.displayTargetId)) {
                Log.d(TAG, "updateBaseObject: assignee changed")
                // The assignee is written only inside the invite callback, while the flags below
                // are set straight away.
                n.sendInviteRequest {
                    Log.d(TAG, "updateBaseObject: invite successfully!")
                    assignUserToBinder(act, assignee)
                }
                contentChanged = true
                assigneeChanged = true
            }

            // reminder time ///////////////////////////////////////////////////////////////////////////
            if (n.reminderTime != customTodo.myReminderTime) {
                Log.d(TAG, "updateBaseObject: reminder time changed")
                act.setReminder(n.reminderTime, true, null)
                contentChanged = true
            }

            // attachments /////////////////////////////////////////////////////////////////////////////
            var attachmentDeleted = false
            // attachmentsChanged starts true and stays true whenever new files are added. When
            // there is nothing to add, it takes the value of attachmentDeleted.
            var attachmentsChanged = true
            val adds = n.uploadedFiles.toMutableMap()
            for (r in customTodo.todoReferences) {
                for (e in r.referenceFiles) {
                    val found = n.uploadedFiles.values.find { it == e }
                    if (found == null) {
                        act.deleteReference(r, true, null)
                        Log.d(TAG, "updateBaseObject: one attachment deleted!")
                        contentChanged = true
                        attachmentDeleted = true
                    } else {
                        adds.values.removeIfCompatible { it == found }
                    }
                }
            }
            if (adds.isNotEmpty()) {
                Log.d(TAG, "updateBaseObject: add new attachments")
                val tempBinderId: String = n.tempBinder.objectId
                // New files are copied from the temp binder onto the pending to-do's object, and
                // the returned documents become references. COMMITTED is posted only at the end of
                // that chain, or at once if the copy returns no files.
                n.copyFilesFrom(tempBinderId, adds.values.toList(), null,
                        n.pendingItem?.objectId ?: "", null, true, true,
                        object : Callback<List<Document2>> {
                            override fun onSuccess(files: List<Document2>?) {
                                if (files != null && files.isNotEmpty()) {
                                    act.createReferences(files, true, object : Callback<Void> {
                                        override fun onError3(errorCode: Int, message: String?) {
                                            n.commitState.postValue(ActionCommitState.FAILED)
                                            n.errorEvent.postValue(ActionCommitError(errorCode, message))
                                        }

                                        override fun onSuccess(v: Void?) {
                                            n.commitState.postValue(ActionCommitState.COMMITTED)
                                        }
                                    })
                                } else {
                                    n.commitState.postValue(ActionCommitState.COMMITTED)
                                }
                            }

                            override fun onError3(errorCode: Int, message: String?) {
                                n.commitState.postValue(ActionCommitState.FAILED)
                                n.errorEvent.postValue(ActionCommitError(errorCode, message))
                            }
                        })
                contentChanged = true
            } else {
                // With nothing to add, COMMITTED is posted here without waiting for the calls
                // above, which have null callbacks.
                n.commitState.postValue(ActionCommitState.COMMITTED)
                attachmentsChanged = attachmentDeleted
            }

            // When title and description are unchanged but something else changed, an updated feed
            // is generated explicitly along with the ActionResult. For example, if only the due
            // date changed, textUnchanged and dueDateChanged are both true, so this branch runs
            // and the next one is skipped.
            if (textUnchanged && (attachmentsChanged || dueDateChanged || controlsChanged || assigneeChanged)) {
                Log.d(TAG, "updateBaseObject: force to generate to-do updated feed.")
                postTodoUpdatedEvent(n)
                act.generateUpdatedFeed(n.flowType.title, n.flowType.isCompleted, null)
            }
            Log.d(TAG, "updateBaseObject: contentChanged=$contentChanged")
            // This condition is contentChanged combined with the negation of the condition above,
            // so at most one ActionResult is posted. A change to the reminder alone sets
            // contentChanged to true but leaves all four flags false, so only this plain event is
            // posted, with no forced feed.
            if (contentChanged && !(textUnchanged && (attachmentsChanged || dueDateChanged || controlsChanged || assigneeChanged))) {
                postTodoUpdatedEvent(n)
            }
        }

        /**
         * Posts ActionResult 230 when the pending to-do belongs to a workflow step, and 229
         * otherwise, including when pendingItem is null.
         */
        private fun postTodoUpdatedEvent(n: NewTodoViewModel) {
            val customTodo = n.pendingItem
            val actionResult =
                if (customTodo?.workflowStep != null)
                    ActionResult(230)
                else ActionResult(229)
            EventBus.getDefault().post(actionResult)
        }

        /**
         * Sets the to-do's assignee. The second argument is true exactly when user is null.
         */
        private fun assignUserToBinder(act: TodoProfileInteractor, user: User2?) {
            act.setAssignee(user, user == null, false, true, null)
        }
    }
}
