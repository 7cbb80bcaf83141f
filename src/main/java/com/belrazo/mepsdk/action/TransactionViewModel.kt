/*
 * Manages the creation and editing of a binder transaction action. It loads a pending, mocked or
 * template transaction into the shared flowType and members3 state, compares that edited state
 * with the transaction to find what changed, and sends create, copy or update requests through
 * binder interactors. Loading starts in finishAction and ends in readData, which reports to
 * workflowEvents. Commits start in commitToBinder, commitNewStep or commitPendingItem and chain
 * callbacks in a fixed order: attachment references, then invites, then reset and field update,
 * then an optional reorder, and finally commitState COMMITTED or FAILED with an errorEvent.
 * fillObjStepsRequest turns members3 into step and step group JSON deltas whenever an update
 * request asks for them.
 */
package com.belrazo.mepsdk.action

import org.greenrobot.eventbus.EventBus
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.belrazo.binder.model.ApprovalMode
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.model.ExecutionMode
import com.belrazo.binder.model.StepWrapper
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.TxnResource
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderTransactionInteractor
import com.belrazo.binder.model.interactor.BinderTransactionInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.ReferenceInteractor
import com.belrazo.binder.model.interactor.TransactionListInteractorImpl
import com.belrazo.binder.model.interactor.ViewTokenInteractor
import com.belrazo.mepsdk.meetrequest.MeetRequestClient
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import app.feed.model.ActionResult
import app.feed2.ActionObjectSubscriber
import workflow.ActionStep
import files.FileInfo
import flow.SignActionParams
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Base for transaction-backed action editors; subclasses implement prepareActionData and may
 * override the open hooks (step info, step and custom data change checks, step action JSON,
 * reorder, markCommitted) that the load and commit paths consult.
 */
abstract class TransactionViewModel : ActionViewModel<BinderTransaction>() {

    /**
     * Actions of this step are written into each new step's "actions" JSON in fillObjStepsRequest;
     * with null, new steps get an empty actions array.
     */
    open fun getStepInfo(): ActionStep? = null

    abstract fun prepareActionData()

    /**
     * When true, reorderStepsIfNeeded sends an extra request after an update or copy before the
     * commit can finish; the default skips that request.
     */
    open fun shouldReorderSteps(): Boolean = false

    /**
     * True only when binderMember is non-null and reports isTransaction; a null binderMember gives
     * false.
     */
    open fun isTransactionBinder(): Boolean = binderMember?.isTransaction == true

    /**
     * Rebuilds members3 and the flowType signing order, completion type, custom data, due date and
     * reminder from transaction, then runs onLoaded and posts SUCCESS to workflowEvents. For a
     * mock, step ids come from secondaryItem's steps and assignees come from the mock's steps by
     * index; if secondaryItem is null, members3 stays empty and the signing order and completion
     * type keep their previous values.
     */
    internal fun readData(transaction: BinderTransaction, onLoaded: (BinderTransaction) -> Unit) {
        // Sets title, description, due date and reminder first; the due date and reminder set
        // there are overwritten at the end of this method from the same transaction.
        retrieveDataFromTemplate(transaction)
        // Cleared so that repeated loads do not append duplicate step wrappers.
        members3.clear()
        // Stays NORMAL for every type except 30; for type 30 it is recomputed for each step:
        // UPLOADER when the step has an upload action, REVIEWER otherwise.
        var assigneeType = AssigneeType.NORMAL
        if (transaction.isMock) {
            val steps = transaction.steps
            // These assignees are paired with the template steps by position in the loop below.
            val assignees = steps.map { it.assignee }
            Log.d(TAG, "readData: read steps from temp board")
            secondaryItem?.let { tmp ->
                tmp.steps?.forEachIndexed { index, actionStep ->
                    if (transaction.type == 30) {
                        assigneeType =
                            if (actionStep.hasUploadAction()) AssigneeType.UPLOADER else AssigneeType.REVIEWER
                    }
                    // Pairing guard: with 3 template steps and 2 mock assignees, only steps 0 and
                    // 1 get wrappers, and the third step is dropped.
                    if (index < assignees.size) {
                        members3.add(
                            StepWrapper(
                                actionStep.id,
                                convertToWorkflowRole(assignees[index]!!),
                                assigneeType
                            )
                        )
                    }
                }
                // Computed from secondaryItem, the same object whose steps supplied the step ids,
                // and not from the mock.
                flowType.signingOrder = resolveSigningOrder(tmp)
                flowType.completionType = resolveCompletionType(tmp)
            }
        } else {
            // Each step's assignee must be non-null here; a step without one throws at the !!
            // below.
            transaction.steps.forEachIndexed { _, actionStep ->
                if (transaction.type == 30) {
                    assigneeType =
                        if (actionStep.hasUploadAction()) AssigneeType.UPLOADER else AssigneeType.REVIEWER
                }
                members3.add(
                    StepWrapper(
                        actionStep.id,
                        convertToWorkflowRole(actionStep.assignee!!),
                        assigneeType
                    )
                )
            }
            flowType.signingOrder = resolveSigningOrder(transaction)
            flowType.completionType = resolveCompletionType(transaction)
        }

        // Due date and reminder are copied as stored on the transaction, replacing any
        // toServerTime conversion done by retrieveDataFromTemplate.
        flowType.customData = transaction.customData
        flowType.dueDate = transaction.expirationDate
        flowType.reminderTime = transaction.myReminderTime
        Log.d(TAG, "readData: actionData=$flowType")
        // onLoaded runs before SUCCESS is posted, so attachments added in it are already present
        // when observers react.
        onLoaded(transaction)
        workflowEvents.setValue(LoadState.SUCCESS)
    }

    /** A new commit starts: the commit state goes back to COMMITTING. */
    internal fun resetActionState() {
        commitState.value = ActionCommitState.COMMITTING
    }

    /**
     * Copies a newly created transaction into the board. If files were uploaded, their references
     * are first created recursively on tempBinder, and the copy runs in that completion; otherwise
     * the copy runs at once. A non-empty uploadedFiles requires a non-null transaction.
     */
    internal fun copyTransaction(
        referenceInteractor: ReferenceInteractor,
        transaction: BinderTransaction?
    ) {
        Log.d(TAG, "copyTransaction: ")
        if (uploadedFiles.isEmpty()) {
            copyTransactionToBoard(referenceInteractor, transaction, this)
        } else {
            referenceInteractor.createReferencesRecursively(tempBinder, transaction!!,
                uploadedFiles.values.iterator()
            ) {
                copyTransactionToBoard(referenceInteractor, transaction, this)
            }
        }
    }

    /**
     * Loads the board behind the mock's workflow step through its temp board view token;
     * findTransactionObjectAndCopy then locates the real transaction and copies it into
     * tempBinder. Any error posts FAILURE. A non-mock input only posts SUCCESS and loads nothing.
     * The mock must have a workflowStep.
     */
    private fun copyMockedTransactionToTempBinder(transaction: BinderTransaction) {
        if (!transaction.isMock) {
            Log.w(TAG, "copyMockedTransactionToTempBinder: must be mocked transaction object.")
            workflowEvents.setValue(LoadState.SUCCESS)
            return
        }
        Log.d(TAG, "copyMockedTransactionToTempBinder: mocked transaction -> $transaction")
        val viewTokenInteractor = ViewTokenInteractor()
        viewTokenInteractor.init(transaction.workflowStep!!.getTmpBoardViewToken())
        viewTokenInteractor.readBinder(null, object : Callback<BinderEntity> {
            override fun onError3(errorCode: Int, message: String) {
                workflowEvents.setValue(LoadState.FAILURE)
            }

            override fun onSuccess(binder: BinderEntity?) {
                // The binder must be non-null on success.
                findTransactionObjectAndCopy(viewTokenInteractor, transaction, this@TransactionViewModel, binder!!)
            }
        })
    }

    /**
     * Suspends until uploadResource finishes on a fresh interactor bound to transaction. It
     * resumes true on success and false on error, so the result says only whether the upload
     * succeeded. Resuming a continuation twice throws, so the interactor must invoke exactly one
     * callback, exactly once.
     */
    internal suspend fun hasNewAssigneesAwait(transaction: BinderTransaction, resource: TxnResource): Boolean =
        suspendCoroutine { continuation ->
            val interactor = BinderTransactionInteractor2()
            interactor.setTransaction(transaction, null)
            interactor.uploadResource(resource, object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    continuation.resume(true)
                }

                override fun onError3(errorCode: Int, message: String) {
                    continuation.resume(false)
                }
            })
        }

    /**
     * Hook for subclasses to add step action fields to jsonStep. In the single-assignee path, a
     * true return queues the step as changed. The base adds nothing and returns false.
     */
    @Throws(JSONException::class)
    open fun fillObjStepActionsRequest(
        transaction: BinderTransaction,
        jsonStep: JSONObject
    ): Boolean {
        Log.d(TAG, "fillObjStepActionsRequest: ")
        return false
    }

    /**
     * For milestone flows, a changed signing order reopens. Otherwise, sequential order reopens
     * only when the first assignee differs, and parallel order reopens only when an assignee was
     * added. Non-milestone flows reopen on any assignee change. Example in sequential order: old
     * A,B and new A,C give false; old A,B and new C,A give true.
     */
    open fun shouldReopenAction(transaction: BinderTransaction): Boolean =
        if (isMilestoneFlow()) {
            if (signingOrderChanged(transaction)) {
                true
            } else {
                when (resolveSigningOrder(transaction)) {
                    ExecutionMode.SEQUENTIAL -> firstAssigneeChanged(transaction)

                    else -> hasNewAddedAssignees(transaction)
                }
            }
        } else {
            assigneeChanged(transaction)
        }

    /**
     * Hook for subclass step edits; the base reports none, so this check never triggers
     * contentChanged or the step rewrite in fillObjStepsRequest.
     */
    open fun stepsChanged(transaction: BinderTransaction): Boolean = false

    /**
     * Compares only position 0 of the transaction's assignee ids and of the ids of members3
     * entries that still have an assignee; an empty list on either side gives false. Entries with
     * a cleared assignee are skipped, so removing the first member moves the next one into
     * position 0.
     */
    private fun firstAssigneeChanged(transaction: BinderTransaction): Boolean {
        val oldAssignees = transaction.steps.map { it.assignee?.displayTargetId }
        val newAssignees = members3.filter { it.assignee != null }.map { it.assigneeId }
        return (!oldAssignees.isNullOrEmpty() && !newAssignees.isNullOrEmpty() &&
                oldAssignees[0] != newAssignees[0]).apply {
            Log.d(TAG, "firstAssigneeChanged: result=$this")
        }
    }

    /**
     * For type 30, only uploader ids are compared, so a newly added reviewer is not counted. For
     * other types, any member id missing from the old step assignee ids counts. Removing or
     * reordering never counts: old A,B,C with new C,A gives false, and new A,D gives true.
     */
    private fun hasNewAddedAssignees(transaction: BinderTransaction): Boolean {
        if (transaction.type == 30) {
            val newUploaders = members3.filter { it.assignee != null }
                .filter { it.assigneeType == AssigneeType.UPLOADER }
                .map { it.assigneeId }
            val oldUploaders =
                transaction.getUploaderSteps().map { it.assignee!!.displayTargetId }
            return newUploaders.any { !oldUploaders.contains(it) }
        }
        val oldAssignees = transaction.steps.map { it.assignee?.displayTargetId }
        val newAssignees = members3.filter { it.assignee != null }.map { it.assigneeId }
        val result = newAssignees.any { !oldAssignees.contains(it) }
        Log.d(TAG, "hasNewAddedAssignees: result=$result")
        return result
    }

    /**
     * Type 75 never reports a change. Type 30 compares the uploader and reviewer id lists
     * separately, in order. Every other type compares the ordered step assignee ids with the ids
     * of members3 entries that still have an assignee. Because the lists are ordered, A,B against
     * B,A counts as changed.
     */
    open fun assigneeChanged(transaction: BinderTransaction): Boolean {
        Log.d(
            TAG, "assigneeChanged: isSupportMultiAssignees=${isMilestoneFlow()}"
        )
        when (transaction.type) {
            75 -> {
                return false
            }

            // Here the lists named old come from members3 and those named new from the
            // transaction; reviewers are the steps without an upload action, and every such step
            // must have an assignee.
            30 -> {
                val oldUploaders = members3.filter { it.assignee != null }
                    .filter { it.assigneeType == AssigneeType.UPLOADER }
                    .map { it.assigneeId }
                val oldReviewers = members3.filter { it.assignee != null }
                    .filter { it.assigneeType == AssigneeType.REVIEWER }.map { it.assigneeId }
                val newUploaders =
                    transaction.getUploaderSteps().map { it.assignee!!.displayTargetId }
                val newReviewers = transaction.steps.filter { !it.hasUploadAction() }.map {
                    it.assignee!!.displayTargetId
                }
                return oldUploaders != newUploaders || oldReviewers != newReviewers
            }
        }

        // A step with no assignee contributes null, which never equals a member id, so the lists
        // differ.
        val oldAssignees = transaction.steps.map { it.assignee?.displayTargetId }
        val newAssignees = members3.filter { it.assignee != null }.map { it.assigneeId }
        return oldAssignees != newAssignees
    }

    /**
     * Returns true only when the file cached under fileInfo's uuid is one of the Document2 files
     * the transaction already references. In that case it drops the cache entry and posts
     * fileRemoved, and leaves the transaction unchanged. A null fileInfo or an unknown uuid looks
     * up null, which matches none of the listed files, so the result is false.
     */
    private fun removeAttachmentFromExistingObject(
        fileInfo: FileInfo?,
        transaction: BinderTransaction
    ): Boolean {
        val references = transaction.getAttachmentReferences()
        val files = references.flatMap { it.referenceFiles }.filterIsInstance<Document2>()
        val existed = files.find { it == uploadedFiles[fileInfo?.uuid] }
        existed?.let {
            Log.d(TAG, "removeAttachmentFromExistingObject: remove ${fileInfo?.uuid} from local")
            // remove it from cache and show its removed from UI
            uploadedFiles.remove(fileInfo?.uuid)
            fileRemoved.setValue(fileInfo)
            return true
        }
        return false
    }

    /**
     * Hook; the base reports no custom data change, so update requests send no source tag.
     */
    open fun hasCustomDataChanged(transaction: BinderTransaction): Boolean = false

    /**
     * Only milestone flows can report a change: the edited flowType.signingOrder is compared with
     * the order derived from the transaction's steps and groups. Non-milestone flows always return
     * false.
     */
    open fun signingOrderChanged(transaction: BinderTransaction): Boolean {
        Log.d(TAG, "signingOrderChanged: isSupportMultiAssignees=${isMilestoneFlow()}")
        if (isMilestoneFlow()) {
            val stepOrders = resolveSigningOrder(transaction)
            Log.d(
                TAG,
                "signingOrderChanged: stepOrders=$stepOrders, new signing order: ${flowType.signingOrder}"
            )
            return flowType.signingOrder != resolveSigningOrder(transaction)
        }

        return false
    }

    /**
     * Zero steps, several order numbers, or a missing group of the matching assignee type all give
     * SEQUENTIAL; this method never returns null. Example: orders 100,100 with a NORMAL group give
     * PARALLEL, and orders 100,200 give SEQUENTIAL.
     */
    private fun resolveSigningOrder(transaction: BinderTransaction): ExecutionMode? =
        if (transaction.type == 30) {
            // Gather distinct order numbers from upload steps. One order with a step group = parallel.
            val stepOrders = transaction.getUploaderSteps().distinctBy { it.orderNumber }
            Log.d(TAG, "signingOrder: stepOrders=$stepOrders")
            if (stepOrders.size == 1 && transaction.findStepGroupForAssignee(AssigneeType.UPLOADER) != null) {
                ExecutionMode.PARALLEL
            } else {
                ExecutionMode.SEQUENTIAL
            }
        } else {
            // Gather distinct order numbers from all steps. One order with a step group = parallel.
            val stepOrders = transaction.steps.distinctBy { it.orderNumber }
            Log.d(TAG, "signingOrder: stepOrders=$stepOrders")
            if (stepOrders.size == 1 && transaction.findStepGroupForAssignee(AssigneeType.NORMAL) != null) {
                ExecutionMode.PARALLEL
            } else {
                ExecutionMode.SEQUENTIAL
            }
        }

    /**
     * Starts from the type's default and, when step groups exist, overrides it from the group for
     * the matching assignee type: completion type 20 maps to MAJORITY, 10 to ANYONE and 0 to ALL.
     * Any other value, or no matching group, keeps the default. Example: type 30 whose uploader
     * group has 0 gives ALL.
     */
    private fun resolveCompletionType(transaction: BinderTransaction): ApprovalMode? {
        // Default to anyone for forms, all otherwise.
        var completionType: ApprovalMode? = if (transaction.type == 30) {
            ApprovalMode.ANYONE
        } else {
            ApprovalMode.ALL
        }
        if (transaction.stepGroups.isNotEmpty()) {
            val uploadStepGroup =
                if (transaction.type == 30) {
                    transaction.findStepGroupForAssignee(AssigneeType.UPLOADER)
                } else {
                    transaction.findStepGroupForAssignee(AssigneeType.NORMAL)
                }
            val type = uploadStepGroup?.completionType
            if (type != null && type == 20) {
                completionType = ApprovalMode.MAJORITY
            } else if (type != null && type == 10) {
                completionType = ApprovalMode.ANYONE
            } else if (type != null && type == 0) {
                completionType = ApprovalMode.ALL
            }
        }
        return completionType
    }

    /**
     * True when any step reports finished; the edit paths then reopen the transaction instead of
     * only notifying.
     */
    private fun hasFinishedSteps(transaction: BinderTransaction): Boolean {
        Log.d(TAG, "hasFinishedSteps: ")
        return transaction.steps.any { it.isFinished() }
    }

    /**
     * Appends step and step group deltas for an update request to steps and stepGroups, and
     * returns true if anything was queued or attachmentsChanged was passed in. Milestone flows can
     * re-send every member of members3; other flows handle only the first step's assignee. The
     * update interactors call it through a lambda with their target transaction.
     */
    open fun fillObjStepsRequest(
        transaction: BinderTransaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean = false
    ): Boolean {
        Log.d(
            TAG,
            "fillObjStepsRequest: attachmentsChanged=$attachmentsChanged, isSupportMultiAssignees=${isMilestoneFlow()}"
        )
        // A pending item with a workflow step makes the single-assignee path write its assignee
        // even when it is unchanged.
        val isFlowStep = pendingItem?.workflowStep != null
        Log.d(TAG, "fillObjStepsRequest: isFlowStep=$isFlowStep")
        var changed = false
        // Set only by the parallel cases below; in sequential mode, and in the single-assignee
        // path where it is also the user id fallback, it stays empty.
        var groupId = ""
        if (isMilestoneFlow()) {
            // find removed steps ids
            if (transaction.isTemplate && !transaction.steps.isNullOrEmpty()) {
                // For templates, any step whose id no member still carries is sent as deleted; for
                // example, members keeping steps s1 and s3 delete s2.
                transaction.steps.forEach {
                    val existedMember =
                        members3.find { member ->
                            !TextUtils.isEmpty(member.stepId) && (member.stepId == it.id)
                        }
                    if (existedMember == null) {
                        Log.d(TAG, "fillObjStepsRequest: remove $it from template")
                        val jsonStep = JSONObject()
                        jsonStep.put("step_id", it.id)
                        jsonStep.put("is_deleted", true)
                        steps.put(jsonStep)
                    }
                }
            }

            //
            // Only a single step group is handled (used for parallel steps).
            //

            val parallel = flowType.signingOrder == ExecutionMode.PARALLEL

            // Get the current step group if there's one.
            val stepGroup = if (transaction.stepGroups.isNotEmpty()) transaction.stepGroups[0] else null
            // Only the first step group of the transaction is examined.
            Log.d(TAG, "fillObjStepsRequest: isParallel=$parallel, stepGroup=$stepGroup")

            // Remove exist step group if switching to sequential.
            // Create new step group if switching to parallel.
            var stepGroupChanged = false
            // Four cases. Sequential with a group deletes the group. Sequential without a group
            // sends nothing. Parallel with a group keeps its id and sends completion_type only if
            // it differs from getApprovalThreshold(). Parallel without a group creates one, and
            // its uuid becomes every step's step_group_id.
            when {
                !parallel && stepGroup != null -> {
                    // Remove existing step group from transaction.
                    Log.d(TAG, "fillObjStepsRequest: deleting $stepGroup...")
                    val jsonStepGroup = JSONObject()
                    jsonStepGroup.put("step_group_id", stepGroup.groupId)
                    jsonStepGroup.put("is_deleted", true)
                    stepGroups.put(jsonStepGroup)
                    stepGroupChanged = true
                }

                !parallel -> stepGroupChanged = false

                stepGroup != null -> {
                    if (stepGroup.completionType != getApprovalThreshold()) {
                        Log.d(TAG, "fillObjStepsRequest: update completion type")
                        val jsonStepGroup = JSONObject()
                        jsonStepGroup.put("step_group_id", stepGroup.groupId)
                        jsonStepGroup.put(
                            "completion_type",
                            getApprovalThreshold()
                        )
                        stepGroups.put(jsonStepGroup)
                        stepGroupChanged = true
                    } else {
                        Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                    }
                    groupId = stepGroup.groupId
                }

                else -> {
                    Log.d(TAG, "fillObjStepsRequest: create new step group")
                    // The new group exists only in this request; the steps sent in the same
                    // request refer to it by its uuid.
                    val newStepGroup = createAssigneeGroup("Assignee Group")
                    stepGroups.put(newStepGroup.toJson())
                    groupId = newStepGroup.uuid
                    stepGroupChanged = true
                }
            }

            // Handle assignee.

            Log.d(TAG, "fillObjStepsRequest: groupId=$groupId, stepGroupChanged=$stepGroupChanged")

            // If step group changed, there's no need to check steps changes.
            if (stepGroupChanged || pendingItem?.let { assigneeChanged(it) } == true ||
                (pendingItem == null && destStep != null) || stepsChanged(transaction) ||
                signingOrderChanged(transaction) || hasAssigneeOptionsChanged(transaction)
            ) {
                // Runs only when the group changed, or one of these holds: the pending item's
                // assignees changed, a new step is added around destStep with no pending item, a
                // subclass step change, a signing order change, or an assignee option change. In
                // that case every member is re-sent. Order numbers are 100 for all members in
                // parallel and position*100 in sequence; for example, three members get 100, 200
                // and 300.
                members3.forEachIndexed { index, value ->
                    val position = index + 1
                    val jsonStep = JSONObject()
                    // A member with no step id becomes a new step sent as "new-step" with the step
                    // info actions. A member with a step id is updated if its step still exists,
                    // or deleted if its assignee was cleared.
                    if (TextUtils.isEmpty(value.stepId)) {
                        Log.d(TAG, "fillObjStepsRequest: add new assignee")
                        // add new assignee
                        val actions = JSONArray()
                        getStepInfo()?.let {
                            it.actions?.forEach { action -> actions.put(action.toJson()) }
                        }
                        jsonStep.put(
                            "step_id", "new-step"
                        )
                        jsonStep.put(
                            "order_number", if (parallel) 100 else position * 100
                        )
                        // A null assignee here is only logged; the userId read below requires it
                        // to be non-null.
                        if (value.assignee == null) {
                            Log.w(TAG, "fillObjStepsRequest: assignee at $index is invalid!")
                        }
                        // Board users of board member type are assigned as a team by groupId;
                        // every other assignee is assigned by userId.
                        if (value.assignee is BoardUser &&
                            (value.assignee as BoardUser).isBoardMemberType
                        ) {
                            jsonStep.put(
                                "assignee_team_id",
                                (value.assignee as BoardUser).groupId
                            )
                        } else {
                            jsonStep.put(
                                "assignee_user_id", value.assignee!!.userId
                            )
                        }
                        jsonStep.put("actions", actions.toString())
                        jsonStep.put("step_group_id", groupId)
                        steps.put(jsonStep)
                        changed = true
                    } else {
                        if (value.assignee != null) {
                            // A step id that is no longer among the transaction's steps gets no
                            // update entry.
                            val foundStep = transaction.steps.find {
                                it.id == value.stepId
                            }
                            if (foundStep == null) {
                                Log.d(
                                    TAG,
                                    "fillObjStepsRequest: ${value.stepId} is removed, ignored to update it."
                                )
                            } else {
                                Log.d(TAG, "fillObjStepsRequest: update existing assignee")
                                jsonStep.put("step_id", value.stepId)
                                jsonStep.put(
                                    "order_number",
                                    if (parallel) 100 else position * 100
                                )
                                if (value.assignee is BoardUser &&
                                    (value.assignee as BoardUser).isBoardMemberType
                                ) {
                                    jsonStep.put(
                                        "assignee_team_id",
                                        (value.assignee as BoardUser).groupId
                                    )
                                } else {
                                    jsonStep.put(
                                        "assignee_user_id", value.assignee!!.userId
                                    )
                                }
                                jsonStep.put("step_group_id", groupId)
                                // Subclasses may add action fields to the update; the return value
                                // is ignored because this step is already counted as changed.
                                fillObjStepActionsRequest(transaction, jsonStep)
                                steps.put(jsonStep)
                                changed = true
                            }
                        } else {
                            // A member that kept its step id but lost its assignee marks that step
                            // deleted.
                            Log.d(TAG, "fillObjStepsRequest: remove assignee")
                            jsonStep.put("step_id", value.stepId)
                            jsonStep.put("is_deleted", true)
                            steps.put(jsonStep)
                            changed = true
                        }
                    }
                }
            }
        } else {
            // Single-assignee path: only members3[0] and transaction.steps[0] matter. The old id
            // comes from pendingItem's first step, or is empty when there is none.
            // TextUtils.equals treats null and empty as different, so without a pending item any
            // assignee, even none, counts as a change.
            val jsonStep = JSONObject()
            val assignee = if (members3.size > 0) members3[0].assignee else null
            val existedStep = if (!transaction.steps.isNullOrEmpty()) transaction.steps[0] else null
            val oldAssigneeId = if (pendingItem != null) {
                if (!pendingItem!!.steps.isNullOrEmpty()) {
                    pendingItem!!.steps[0].assignee?.displayTargetId
                } else {
                    ""
                }
            } else {
                ""
            }
            Log.d(TAG, "fillObjStepsRequest: old assignee -> $oldAssigneeId")
            var assigneeChanged = false
            try {
                // step_id can be null when the transaction has no steps; org.json removes the key
                // instead of storing null.
                jsonStep.put("step_id", existedStep?.id)
                // Board users are compared by displayTargetId and other assignees by userId, each
                // against the old step's displayTargetId.
                val assigneeId =
                    if (assignee is BoardUser) assignee.displayTargetId else assignee?.userId
                if (!TextUtils.equals(assigneeId, oldAssigneeId)) {
                    Log.d(
                        TAG, "fillObjStepsRequest: assignee changed"
                    )
                    if (assignee is BoardUser &&
                        (assignee as BoardUser).isBoardMemberType
                    ) {
                        jsonStep.put(
                            "assignee_team_id", (assignee as BoardUser).groupId
                        )
                    } else {
                        jsonStep.put(
                            "assignee_user_id", assignee?.userId ?: groupId
                        )
                    }
                    assigneeChanged = true
                } else if (isFlowStep) {
                    assigneeChanged = transaction.isTemplate
                    if (assignee is BoardUser &&
                        (assignee as BoardUser).isBoardMemberType
                    ) {
                        jsonStep.put(
                            "assignee_team_id", (assignee as BoardUser).groupId
                        )
                    } else {
                        jsonStep.put(
                            "assignee_user_id", assignee?.userId ?: groupId
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The step is queued when a subclass added action fields or the assignee changed;
            // otherwise jsonStep is dropped.
            if (fillObjStepActionsRequest(transaction, jsonStep) || assigneeChanged) {
                changed = true
                steps.put(jsonStep)
            }
        }
        Log.d(TAG, "fillObjStepsRequest: changed=$changed")
        // A passed attachmentsChanged makes the result true even when no step JSON was added, such
        // as an edit that only added a file.
        return changed || attachmentsChanged
    }

    /**
     * Milestone flows only. Type 30 checks just the uploader group's completion type; other types
     * report a change if any step group's completion type differs from getApprovalThreshold(). A
     * transaction without groups gives false.
     */
    open fun hasAssigneeOptionsChanged(transaction: BinderTransaction): Boolean =
        isMilestoneFlow() && when (transaction.type) {
            30 -> {
                val uploaderGroup = transaction.findStepGroupForAssignee(AssigneeType.UPLOADER)
                uploaderGroup != null && uploaderGroup.completionType != getApprovalThreshold()
            }

            else -> transaction.stepGroups.any {
                it.completionType != getApprovalThreshold()
            }
        }

    /**
     * Syncs the attachments of a copy in tempBinder, then sends the update with the given status.
     * A referenced file no longer in uploadedFiles goes through addReferences and sets
     * attachmentsChanged. Uploaded files not yet referenced are created as references first, and
     * the update is sent from that callback. The flag is passed as a Ref and read in the
     * step-filling lambda when the update runs.
     */
    private fun updateTempBaseObject(
        transaction: BinderTransaction,
        interactor: BinderTransactionInteractor,
        status: Int,
        callback: Callback<Boolean>
    ) {
        Log.d(TAG, "updateTempBaseObject: status=$status")
        val attachmentsChanged = Ref.BooleanRef()
        Log.d(TAG, "updateTempBaseObject: checking attachments...")
        // Working copy: entries that match an existing reference are removed, so whatever remains
        // is new. Example: uploaded {a,b} with referenced {a} leaves {b} to create.
        val existFiles = uploadedFiles.toMutableMap()
        val references = transaction.getAttachmentReferences()
        for (file in references) {
            for (attach in file.referenceFiles) {
                val newFile = uploadedFiles.values.find { it == attach }
                if (newFile == null) {
                    transaction.addReferences(tempBinder, listOf(file), null)
                    Log.d(TAG, "updateTempBaseObject: one attachment deleted!")
                    attachmentsChanged.element = true
                } else {
                    existFiles.values.removeIfCompatible { it == newFile }
                }
            }
        }
        if (existFiles.isNotEmpty()) {
            Log.d(TAG, "updateTempBaseObject: attachments added!")
            attachmentsChanged.element = true
            val listInteractor = TransactionListInteractorImpl()
            listInteractor.setBinder(tempBinder)
            listInteractor.createReferencesRecursively(tempBinder, transaction, existFiles.values.iterator()
            ) {
                sendUpdateRequest(
                    this,
                    transaction,
                    interactor,
                    status,
                    callback,
                    attachmentsChanged
                )
            }
        } else {
            Log.d(TAG, "updateTempBaseObject: no new files added!")
            sendUpdateRequest(this, transaction, interactor, status, callback, attachmentsChanged)
        }
    }

    /**
     * Passes every Document2 among the attachment reference files to addAttachmentFrom, so editing
     * starts with the object's current attachments; other file types are skipped.
     */
    private fun loadAttachmentsFromObj(transaction: BinderTransaction) {
        Log.d(TAG, "loadAttachmentsFromObj: ")
        val references = transaction.getAttachmentReferences()
        val attchments = ArrayList<Document2>()
        references.forEach { file ->
            file.referenceFiles.forEach {
                if (it is Document2) {
                    attchments.add(it)
                }
            }
        }
        attchments.forEach {
            addAttachmentFrom(it)
        }
    }

    /**
     * Checks the guards, syncs attachments, then hands off to updateBaseObjectWithoutFiles, which
     * calls callback with the update result. A deleted transaction fails with 404; a started one
     * fails with 409 unless outgoings changed. In both failure cases callback is never called. The
     * step filler here receives no attachment change flag.
     */
    internal fun updateBaseObject(
        transaction: BinderTransaction,
        interactor: BinderTransactionInteractor,
        callback: (Boolean) -> Unit
    ) {
        if (transaction.isDeleted) {
            Log.d(TAG, "updateBaseObject: action deleted.")
            commitState.setValue(ActionCommitState.FAILED)
            errorEvent.setValue(ActionCommitError(404, "Action was deleted"))
            return
        }
        // A started transaction can still be updated when the only change is to outgoings.
        if (transaction.isStarted && !flowType.outgoingsChanged) {
            Log.d(TAG, "updateBaseObject: action completed or declined.")
            commitState.setValue(ActionCommitState.FAILED)
            errorEvent.setValue(ActionCommitError(409, "Unable to save changes"))
            return
        }
        Log.d(TAG, "updateBaseObject: checking attachments...")
        val existFiles = uploadedFiles.toMutableMap()
        val references = transaction.getAttachmentReferences()
        for (file in references) {
            for (attach in file.referenceFiles) {
                val newFile = uploadedFiles.values.find { it == attach }
                if (newFile == null) {
                    // Requires binderMember to be non-null.
                    transaction.addReferences(binderMember!!, listOf(file), null
                    )
                    Log.d(TAG, "updateBaseObject: one attachment deleted!")
                } else {
                    existFiles.values.removeIfCompatible { it == newFile }
                }
            }
        }
        if (existFiles.isNotEmpty()) {
            Log.d(TAG, "updateBaseObject: ${existFiles.size} attachments added!")
            val listInteractor = TransactionListInteractorImpl()
            listInteractor.setBinder(tempBinder)
            // New files become references before any field update, so the update runs only after
            // they exist.
            listInteractor.createReferencesRecursively(binderMember!!, transaction, existFiles.values.iterator()) {
                updateBaseObjectWithoutFiles(this, transaction, interactor, callback)
            }
        } else {
            Log.d(TAG, "updateBaseObject: no new files added!")
            updateBaseObjectWithoutFiles(this, transaction, interactor, callback)
        }
    }

    /**
     * When reordering is on, sends setReminderTime with flowType.reminderTime on a fresh
     * interactor and continues only on success; on error the commit fails and callback never runs.
     * When off, callback runs synchronously.
     */
    private fun reorderStepsIfNeeded(
        transaction: BinderTransaction,
        callback: () -> Unit
    ) {
        if (!shouldReorderSteps()) {
            callback()
        } else {
            val interactor = BinderTransactionInteractor2()
            interactor.setTransaction(transaction, null)
            interactor.setReminderTime(flowType.reminderTime, object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    callback()
                }

                override fun onError3(errorCode: Int, message: String) {
                    commitState.setValue(ActionCommitState.FAILED)
                    errorEvent.setValue(ActionCommitError(errorCode, message))
                }
            })
        }
    }

    /**
     * Only type 30 can report a change: the folder was switched on or off, or it stays on with a
     * different name. A renamed folder while useCustomFolder is off does not count.
     */
    private fun customFolderChanged(transaction: BinderTransaction): Boolean {
        if (transaction.type != 30) {
            return false
        }
        return transaction.hasCustomFolder() != flowType.useCustomFolder ||
                flowType.useCustomFolder && transaction.customFolderName != flowType.customFolderName
    }

    /**
     * Same comparison as the update paths but with no side effects: true if any referenced file is
     * missing from uploadedFiles or any uploaded file is not referenced. Example: uploaded {a}
     * with referenced {a,b} gives true because b was removed.
     */
    private fun attachmentsChanged(transaction: BinderTransaction): Boolean {
        val existFiles = uploadedFiles.toMutableMap()
        val references = transaction.getAttachmentReferences()
        var changed = false
        for (file in references) {
            for (attach in file.referenceFiles) {
                val newFile = uploadedFiles.values.find { it == attach }
                if (newFile == null) {
                    Log.d(TAG, "attachmentsChanged: one attachment deleted!")
                    changed = true
                } else {
                    existFiles.values.removeIfCompatible { it == newFile }
                }
            }
        }
        if (existFiles.isNotEmpty()) {
            Log.d(TAG, "attachmentsChanged: attachments added!")
            changed = true
        }
        return changed
    }

    /**
     * True if any edited field differs from transaction. Every check runs and logs its change,
     * except that for a non-mock transaction assignee options are checked only when attachments
     * are unchanged. For a mock, attachments and assignee options are compared with secondaryItem
     * instead of the mock.
     */
    private fun contentChanged(transaction: BinderTransaction): Boolean {
        var changed = false
        if (!TextUtils.equals(flowType.title, transaction.title)) {
            changed = true
            Log.d(TAG, "contentChanged: title changed")
        }
        if (!TextUtils.equals(flowType.description, transaction.subTitle)) {
            changed = true
            Log.d(TAG, "contentChanged: description changed")
        }
        if (!CountFormatter.isSameDate(flowType.dueDate, transaction.expirationDate)) {
            changed = true
            Log.d(TAG, "contentChanged: due date changed")
        }
        if (customFolderChanged(transaction)) {
            changed = true
            Log.d(TAG, "contentChanged: custom folder changed")
        }
        if (stepsChanged(transaction)) {
            changed = true
            Log.d(TAG, "contentChanged: steps changed")
        }
        if (assigneeChanged(transaction)) {
            changed = true
            Log.d(TAG, "contentChanged: assignee changed")
        }
        if (signingOrderChanged(transaction)) {
            changed = true
            Log.d(TAG, "contentChanged: signing order changed")
        }
        if (hasCustomDataChanged(transaction)) {
            changed = true
            Log.d(TAG, "contentChanged: custom data changed")
        }
        if (flowType.reminderTime != transaction.myReminderTime) {
            changed = true
            Log.d(TAG, "contentChanged: reminderTime changed")
        }
        if (transaction.isMock) {
            if (secondaryItem?.let { attachmentsChanged(it) } == true) {
                changed = true
                Log.d(TAG, "contentChanged: attachments changed")
            }
            if (secondaryItem?.let { hasAssigneeOptionsChanged(it) } == true) {
                //completion type may be changed
                changed = true
                Log.d(TAG, "contentChanged: assignee options changed")
            }
        } else {
            if (attachmentsChanged(transaction)) {
                changed = true
                Log.d(TAG, "contentChanged: attachments changed")
            } else if (hasAssigneeOptionsChanged(transaction)) {
                //completion type may be changed
                changed = true
                Log.d(TAG, "contentChanged: assignee options changed")
            }
        }
        return changed
    }

    /**
     * Updates the pending item's workflow step in one request. Custom folder fields are sent only
     * for type 30, and reviewFlag only when isAssigneeChanged(); otherwise null is sent. Success
     * posts ActionResult(230) on the default EventBus and commits; failure sets FAILED with an
     * errorEvent.
     */
    internal fun fillFlowStepFields(
        title: String?,
        description: String?,
        dueDate: Long,
        params: SignActionParams
    ) {
        val isForm = pendingItem?.type == 30
        val interactor = BinderTransactionInteractor2()
        interactor.setTransaction(pendingItem, null)
        interactor.updateFlowStep(
            title,
            description,
            dueDate,
            if (isForm) flowType.useCustomFolder else null,
            if (isForm) flowType.customFolderName else null,
            if (isAssigneeChanged()) reviewFlag else null,
            params,
            object : Callback<Void> {
                override fun onError3(errorCode: Int, message: String) {
                    Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                    commitState.setValue(ActionCommitState.FAILED)
                    errorEvent.setValue(ActionCommitError(errorCode, message))
                }

                override fun onSuccess(result: Void?) {
                    Log.d(TAG, "updateFlowStep: ")
                    EventBus.getDefault().post(ActionResult(230))
                    commitState.setValue(ActionCommitState.COMMITTED)
                }
            })
    }

    /**
     * Adds the action as a new flow step. With a primaryItem, the copy in secondaryItem is updated
     * with status 10, invites are sent, and addFlowStepAsync runs; if secondaryItem is null
     * nothing is sent and commitState is left unchanged. Without a primaryItem, a transaction or
     * template is created from flowType and added as a flow step.
     */
    override fun commitNewStep() {
        Log.d(TAG, "createActionAsFlowStep: will be added around $destStep")
        val listInteractor = TransactionListInteractorImpl()
        listInteractor.setBinder(tempBinder)
        if (primaryItem != null) {
            Log.d(TAG, "createActionAsFlowStep: create from content library")
            val tmpTransaction = secondaryItem
            tmpTransaction?.let {
                val interactor = BinderTransactionInteractor2()
                interactor.setTransaction(it, null)
                updateTempBaseObject(it, interactor, 10, object :
                    Callback<Boolean> {
                    override fun onError3(errorCode: Int, message: String) {
                        Log.e(TAG, "updateTempBaseObject: errorCode=$errorCode, message=$message")
                        commitState.setValue(ActionCommitState.FAILED)
                        errorEvent.setValue(ActionCommitError(errorCode, message))
                    }

                    override fun onSuccess(changed: Boolean?) {
                        Log.d(TAG, "updateTempBaseObject: success")
                        // addFlowStepAsync starts as soon as sendInviteRequest returns, not from a
                        // callback of it.
                        sendInviteRequest()
                        addFlowStepAsync(this@TransactionViewModel, it)
                    }
                })
            }
            if (secondaryItem == null) {
                Log.w(TAG, "createActionAsFlowStep: template is not ready.")
            }
        } else {
            Log.d(TAG, "createActionAsFlowStep: create new")
            listInteractor.createTransactionOrTemplate(flowType, true, object : Callback<BinderTransaction> {
                override fun onError3(errorCode: Int, message: String) {
                    Log.e(TAG, "createTransaction: errorCode=$errorCode, message=$message")
                    commitState.setValue(ActionCommitState.FAILED)
                    errorEvent.setValue(ActionCommitError(errorCode, message))
                }

                override fun onSuccess(transaction: BinderTransaction?) {
                    Log.d(TAG, "createTransaction: success")
                    addFlowStepAsync(this@TransactionViewModel, transaction!!)
                }
            })
        }
    }

    /**
     * Creates the transaction in tempBinder from flowType. On success it sends invites, and in
     * their continuation copies the transaction to the board with the members' assignees. A
     * creation failure sets FAILED.
     */
    override fun commitToBinder() {
        Log.d(TAG, "createAction: ")
        val listInteractor = TransactionListInteractorImpl()
        listInteractor.setBinder(tempBinder)
        listInteractor.createTransaction(flowType, object : Callback<BinderTransaction> {
            override fun onError3(errorCode: Int, message: String) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                commitState.setValue(ActionCommitState.FAILED)
                errorEvent.setValue(ActionCommitError(errorCode, message))
            }

            override fun onSuccess(transaction: BinderTransaction?) {
                Log.d(TAG, "createTransaction: success")
                sendInviteRequest { copyTransaction(listInteractor, transaction) }
            }
        })
    }

    /**
     * The base implementation only sets COMMITTED; the copy paths and the temp-copy edit path end
     * here.
     */
    open fun markCommitted(transaction: BinderTransaction) {
        commitState.setValue(ActionCommitState.COMMITTED)
    }

    /**
     * A zero expirationDate keeps the current due date. Otherwise the date is used as is when
     * isInFlight(), and passed through toServerTime when not.
     */
    open fun retrieveDataFromTemplate(template: BinderTransaction) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        flowType.title = template.title
        flowType.description = template.subTitle
        if (template.expirationDate != 0L) {
            flowType.dueDate =
                if (isInFlight()) template.expirationDate else toServerTime(
                    template.expirationDate
                )
        }
        flowType.reminderTime = template.myReminderTime
    }

    /**
     * Starts loading for editing. A pendingItem takes precedence: the state goes to INIT and a
     * subscriber is attached; a mock is first copied into tempBinder, while a real object is read
     * directly. Without a pendingItem, a primaryItem template loads its binder and, on
     * onOfflineChanged, is copied without steps into tempBinder and read. With neither, nothing
     * happens.
     */
    override fun finishAction() {
        Log.d(TAG, "createFromActionTemplate: ")
        val transaction = pendingItem
        if (transaction != null) {
            workflowEvents.setValue(LoadState.INIT)
            callbackHolder = ActionObjectSubscriber()
            callbackHolder!!.subscribeBaseObject(transaction)
            if (transaction.isMock) {
                Log.d(TAG, "createFromActionTemplate: editing mock transaction object...")
                copyMockedTransactionToTempBinder(transaction)
            } else {
                Log.d(TAG, "createFromActionTemplate: editing transaction object...")
                readData(transaction) { loadAttachmentsFromObj(it) }
            }
            return
        }
        val template = primaryItem
        if (template != null) {
            workflowEvents.setValue(LoadState.INIT)
            binderInteractor = BinderInteractor2()
            // The listener is attached before loadAccount below, so the callbacks here handle that
            // load's results.
            binderInteractor!!.addBinderListener(object : BinderInteractor.EmptyBinderListener() {
                override fun onOfflineChanged(loaded: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess: ")
                    retrieveDataFromTemplate(template)
                    val listInteractor = TransactionListInteractorImpl()
                    listInteractor.setBinder(binderInteractor?.binderInfo)
                    listInteractor.copyTransactionWithoutSteps(template, tempBinder, true, object : Callback<BinderTransaction> {
                        override fun onError3(errorCode: Int, message: String) {
                            workflowEvents.setValue(LoadState.FAILURE)
                        }

                        override fun onSuccess(copy: BinderTransaction?) {
                            readData(copy!!) { loadAttachmentsFromObj(it) }
                        }
                    })
                }

                override fun onRequestFailed(errorCode: Int, message: String?) {
                    workflowEvents.setValue(LoadState.FAILURE)
                }
            })
            binderInteractor!!.loadAccount(template.objectId, null)
        }
    }

    /**
     * First tries to drop an attachment already referenced by the edited object (secondaryItem for
     * a mock, pendingItem otherwise). The base removal runs only when that finds nothing, or when
     * there is no file or pending item. A mock requires secondaryItem to be non-null.
     */
    override fun removeAttachment(e: FileInfo?) {
        if (e != null) pendingItem?.let {
            val removed = if (it.isMock) {
                removeAttachmentFromExistingObject(e, secondaryItem!!)
            } else {
                removeAttachmentFromExistingObject(e, it)
            }
            if (removed) {
                Log.d(TAG, "removeAttachment: attachment is removed!")
                return
            }
        }
        super.removeAttachment(e)
    }

    /**
     * Commits edits to pendingItem. With no content or outgoing change, an assignee change still
     * sends fillFlowStepFields; otherwise it commits at once. A mock whose workflow step now has a
     * real base object edits that object. A mock without one updates its copy and commits after
     * getting a view token. A real object is updated in place, then reopened if it has finished
     * steps or shouldReopenAction holds; otherwise it is only notified.
     */
    override fun commitPendingItem() {
        Log.d(TAG, "editAction: ")
        val transaction = pendingItem!!
        // Set before any request so that the update and reopen calls send the transaction's
        // current completed flag.
        flowType.isCompleted = transaction.isCompleted
        if (!contentChanged(transaction) && !flowType.outgoingsChanged) {
            if (isAssigneeChanged()) {
                fillFlowStepFields(null, null, 0L, SignActionParams())
            } else {
                Log.w(TAG, "editAction: no content changed!")
                commitState.setValue(ActionCommitState.COMMITTED)
            }
            return
        }
        val interactor = BinderTransactionInteractor2()
        interactor.setTransaction(transaction, null)
        if (transaction.isMock) {
            Log.d(TAG, "editAction: editing not-started flow step...")
            val workflowStep = transaction.workflowStep
            if (workflowStep?.baseObject != null && !workflowStep.baseObject!!.isMock) {
                val baseObj = workflowStep.baseObject as? BinderTransaction
                if (baseObj != null) {
                    Log.d(TAG, "editAction: base object became in-progress.")
                    // The due date is converted with toServerTime before the base object is
                    // updated, and the reminder is taken from the base object instead of the edit.
                    flowType.dueDate = toServerTime(flowType.dueDate)
                    flowType.reminderTime = baseObj.myReminderTime
                    val baseInteractor = BinderTransactionInteractor2()
                    baseInteractor.setTransaction(baseObj, null)
                    if (hasFinishedSteps(baseObj)) {
                        Log.d(TAG, "editAction: editing finished step...")
                        updateBaseObject(baseObj, baseInteractor) { changed ->
                            saveTempBaseObject(this, baseInteractor, changed)
                        }
                    } else {
                        Log.d(TAG, "editAction: no finished step.")
                        updateBaseObject(baseObj, baseInteractor) {
                            notifyStepCommitted(
                                this,
                                it
                            )
                        }
                    }
                    return
                }
            }
            Log.d(TAG, "editAction: actionTemplateCopy=$secondaryItem")
            val tmpTransaction = secondaryItem
            tmpTransaction?.let { copy ->
                val copyInteractor = BinderTransactionInteractor2()
                copyInteractor.setTransaction(copy, null)
                updateTempBaseObject(copy, copyInteractor, 0, object :
                    Callback<Boolean> {
                    override fun onError3(errorCode: Int, message: String) {
                        Log.e(TAG, "updateTempBaseObject: errorCode=$errorCode, message=$message")
                        commitState.setValue(ActionCommitState.FAILED)
                        errorEvent.setValue(ActionCommitError(errorCode, message))
                    }

                    override fun onSuccess(changed: Boolean?) {
                        Log.d(TAG, "updateTempBaseObject: changed=$changed")
                        // Only a changed copy keeps the temp binder after clearing and needs a
                        // view token; an empty token fails with 500.
                        if (changed == true) {
                            deleteTempBinderOnClear = false
                            viewModelScope.launch {
                                val viewToken = generateTempBinderViewToken()
                                if (TextUtils.isEmpty(viewToken)) {
                                    commitState.setValue(ActionCommitState.FAILED)
                                    errorEvent.setValue(ActionCommitError(500, "invalid view token"))
                                } else {
                                    markCommitted(copy)
                                }
                            }
                        } else {
                            Log.d(TAG, "updateTempBaseObject: do nothing")
                            commitState.setValue(ActionCommitState.COMMITTED)
                        }
                    }
                })
            }
        } else {
            Log.d(TAG, "editAction: editing base object...")
            if (hasFinishedSteps(transaction)) {
                Log.d(TAG, "editAction: editing finished step...")
                updateBaseObject(transaction, interactor) { changed ->
                    saveTempBaseObject(this, interactor, changed)
                }
            } else {
                // Evaluated before updateBaseObject sends any request, against the transaction as
                // it was before this commit.
                val shouldReopen = shouldReopenAction(transaction)
                Log.d(TAG, "editAction: shouldReopen=$shouldReopen")
                updateBaseObject(transaction, interactor) { changed ->
                    if (shouldReopen) {
                        saveTempBaseObject(this, interactor, changed)
                    } else {
                        notifyStepCommitted(this, changed)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The chain runs in order: invites, then reset (skipped for type 75), then the field
         * update. A failing reset stops the chain with FAILED.
         */
        private fun updateBaseObjectWithoutFiles(
            viewModel: TransactionViewModel,
            transaction: BinderTransaction,
            interactor: BinderTransactionInteractor,
            callback: (Boolean) -> Unit
        ) {
            viewModel.sendInviteRequest {
                resetTransactionInternal(transaction, interactor, viewModel) {
                    updateBaseObjectFields(viewModel, transaction, interactor, callback)
                }
            }
        }

        /**
         * Sends only changed fields: title and description as null when equal, due date as -1 on
         * the same date, folder flag and name as null when unchanged, and a source tag only when
         * custom data changed. Step deltas come from fillObjStepsRequest when the interactor
         * invokes the lambda. On success, attachments are moved if the folder changed and any
         * exist, steps are reordered if needed, and callback gets the changed flag.
         */
        private fun updateBaseObjectFields(
            viewModel: TransactionViewModel, transaction: BinderTransaction,
            interactor: BinderTransactionInteractor,
            callback: (Boolean) -> Unit
        ) {
            // update base object summary
            val dueDateChanged = !CountFormatter.isSameDate(viewModel.flowType.dueDate, transaction.expirationDate)
            val needToMoveFiles =
                viewModel.customFolderChanged(transaction) && transaction.getAttachmentReferences().isNotEmpty()
            Log.d(TAG, "updateBaseObject: dueDateChanged=$dueDateChanged")
            interactor.updateTransaction(
                if (!TextUtils.equals(viewModel.flowType.title, transaction.title)) {
                    viewModel.flowType.title
                } else {
                    null
                },
                if (!TextUtils.equals(viewModel.flowType.description, transaction.subTitle)) {
                    viewModel.flowType.description
                } else {
                    null
                },
                if (dueDateChanged) {
                    viewModel.flowType.dueDate
                } else {
                    -1L
                },
                if (viewModel.flowType.useCustomFolder != transaction.hasCustomFolder()) {
                    // add new folder if needed
                    viewModel.flowType.useCustomFolder
                } else {
                    null
                },
                if (viewModel.flowType.useCustomFolder &&
                    viewModel.flowType.customFolderName != transaction.customFolderName
                ) {
                    // change folder name
                    viewModel.flowType.customFolderName
                } else {
                    null
                },
                needToMoveFiles,
                if (viewModel.hasCustomDataChanged(transaction)) {
                    viewModel.getSourceTag()
                } else {
                    null
                },
                { target: BinderTransaction, steps: JSONArray, stepGroups: JSONArray ->
                    viewModel.fillObjStepsRequest(target, steps, stepGroups)
                },
                true,
                viewModel.flowType.isCompleted,
                object : Callback<Boolean> {
                    override fun onError3(errorCode: Int, message: String) {
                        Log.e(TAG, "updateBaseObj: errorCode=$errorCode, message=$message")
                        viewModel.commitState.setValue(ActionCommitState.FAILED)
                        viewModel.errorEvent.setValue(ActionCommitError(errorCode, message))
                    }

                    override fun onSuccess(changed: Boolean?) {
                        // The interactor must pass a non-null result on success.
                        val result = changed!!
                        Log.d(TAG, "updateBaseObj: result=$result")
                        if (needToMoveFiles) {
                            transaction.attachmentFolder?.let { folder ->
                                interactor.moveAttachments(folder, null)
                            }
                        }
                        // Reordering follows the successful field update, so callback waits for
                        // both.
                        viewModel.reorderStepsIfNeeded(transaction) { callback(result) }
                    }
                })
        }

        /**
         * Type 75 skips the reset and continues at once; other types reset through the interactor
         * and continue only on success.
         */
        private fun resetTransactionInternal(
            transaction: BinderTransaction,
            interactor: BinderTransactionInteractor,
            viewModel: TransactionViewModel,
            callback: (() -> Unit)?
        ) {
            if (transaction.type == 75) {
                callback?.invoke()
            } else {
                interactor.resetTransaction(object : Callback<Void?> {
                    override fun onSuccess(result: Void?) {
                        Log.d(TAG, "reset: success")
                        callback?.invoke()
                    }

                    override fun onError3(errorCode: Int, message: String) {
                        Log.e(TAG, "reset: errorCode=$errorCode, message=$message")
                        viewModel.commitState.setValue(ActionCommitState.FAILED)
                        viewModel.errorEvent.setValue(ActionCommitError(errorCode, message))
                    }
                })
            }
        }

        /**
         * Reopens the transaction with the completed flag, then updates the workflow step
         * outgoings if they changed, and finally notifies with changed. Any error sets FAILED and
         * stops.
         */
        internal fun saveTempBaseObject(
            viewModel: TransactionViewModel,
            interactor: BinderTransactionInteractor,
            changed: Boolean
        ) {
            interactor.reopenTransaction(
                viewModel.flowType.isCompleted,
                object : Callback<Void> {
                    override fun onError3(errorCode: Int, message: String) {
                        Log.e(
                            TAG,
                            "updateTempBaseObject: errorCode=$errorCode, message=$message"
                        )
                        viewModel.commitState.setValue(
                            ActionCommitState.FAILED
                        )
                        viewModel.errorEvent.setValue(
                            ActionCommitError(
                                errorCode,
                                message
                            )
                        )
                    }

                    override fun onSuccess(result: Void?) {
                        if (viewModel.flowType.outgoingsChanged) {
                            viewModel.updateWorkflowStepOutgoings(
                                viewModel.pendingItem?.workflowStep
                            ) {
                                notifyStepCommitted(viewModel, changed)
                            }
                        } else {
                            notifyStepCommitted(viewModel, changed)
                        }
                    }
                })
        }

        /**
         * When changed, posts ActionResult 230 for a pending item with a workflow step and 229 for
         * one without. COMMITTED is set in every case, even when there is no pending item.
         */
        internal fun notifyStepCommitted(viewModel: TransactionViewModel, changed: Boolean) {
            if (changed) {
                viewModel.pendingItem?.let {
                    EventBus.getDefault().post(ActionResult(if (it.workflowStep != null) 230 else 229))
                }
            }
            viewModel.commitState.setValue(ActionCommitState.COMMITTED)
        }

        /**
         * Deletes the pending item's meet by object id and sequence in viewModelScope; callback
         * runs after success and failure alike. With no pending item, nothing is sent and callback
         * never runs.
         */
        internal fun deleteMeet(viewModel: TransactionViewModel, callback: (() -> Unit)?) {
            val transaction = viewModel.pendingItem
            if (transaction != null) {
                MeetRequestClient.deleteMeet(
                    viewModel.viewModelScope,
                    transaction.objectId,
                    transaction.sequence,
                    { _ ->
                        Log.e(TAG, "deleteMeet: Success")
                        callback?.invoke()
                    },
                    { errorCode: Int, message: String? ->
                        Log.e(TAG, "deleteMeet: errorCode=$errorCode, message=$message")
                        callback?.invoke()
                    }
                )
            }
        }

        /**
         * Temp-copy counterpart of updateBaseObjectFields. The due date is compared exactly with
         * the pending item's expiry (or the transaction's), status is passed through, files are
         * never moved, and the step filler receives the attachment change flag. Example: a due
         * date equal to the old expiry sends -1. The interactor's result goes straight to
         * callback.
         */
        private fun sendUpdateRequest(
            viewModel: TransactionViewModel,
            transaction: BinderTransaction,
            interactor: BinderTransactionInteractor,
            status: Int,
            callback: Callback<Boolean>,
            attachmentsChanged: Ref.BooleanRef
        ) {
            val oldExpiryDate =
                viewModel.pendingItem?.expirationDate ?: transaction.expirationDate
            Log.d(TAG, "updateTempBaseObject: oldExpiryDate=$oldExpiryDate")
            interactor.updateTransaction(
                if (!TextUtils.equals(viewModel.flowType.title, transaction.title)) {
                    viewModel.flowType.title
                } else {
                    null
                },
                if (!TextUtils.equals(viewModel.flowType.description, transaction.subTitle)) {
                    viewModel.flowType.description
                } else {
                    null
                },
                if (viewModel.flowType.dueDate != oldExpiryDate) {
                    // expiry date changed
                    viewModel.flowType.dueDate
                } else {
                    -1
                },
                status,
                if (viewModel.flowType.useCustomFolder != transaction.hasCustomFolder()) {
                    viewModel.flowType.useCustomFolder
                } else {
                    null
                },
                if (viewModel.flowType.useCustomFolder &&
                    viewModel.flowType.customFolderName != transaction.customFolderName
                ) {
                    viewModel.flowType.customFolderName
                } else {
                    null
                },
                false,
                if (viewModel.hasCustomDataChanged(transaction)) {
                    viewModel.getSourceTag()
                } else {
                    null
                },
                { target: BinderTransaction, steps: JSONArray, stepGroups: JSONArray ->
                    viewModel.fillObjStepsRequest(target, steps, stepGroups, attachmentsChanged.element)
                },
                false,
                false,
                callback
            )
        }

        /**
         * Copies transaction to binderMember with the assignees of members3 that still have one,
         * in order. On success, steps are reordered if needed and markCommitted ends the commit.
         * Requires non-null transaction and binderMember.
         */
        internal fun copyTransactionToBoard(
            referenceInteractor: ReferenceInteractor, transaction: BinderTransaction?,
            viewModel: TransactionViewModel
        ) {
            referenceInteractor.copyTransaction(
                transaction!!, viewModel.binderMember!!, viewModel.members3.filter {
                    it.assignee != null
                }.map { it.assignee!! },
                true,
                object : Callback<BinderTransaction> {
                    override fun onError3(errorCode: Int, message: String) {
                        Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                        viewModel.commitState.setValue(ActionCommitState.FAILED)
                        viewModel.errorEvent.setValue(ActionCommitError(errorCode, message))
                    }

                    override fun onSuccess(copied: BinderTransaction?) {
                        Log.d(TAG, "copyTransactionTo: success")
                        val copy = copied!!
                        viewModel.reorderStepsIfNeeded(copy) { viewModel.markCommitted(copy) }
                    }
                })
        }

        /**
         * Finds the real transaction by the mock's sequence, stores it as primaryItem, copies it
         * into tempBinder with the mock's step assignees, then reads the mock into the edit state.
         * Attachments are loaded from the copy, not from the mock. Any error posts FAILURE.
         */
        internal fun findTransactionObjectAndCopy(
            viewTokenInteractor: ViewTokenInteractor,
            mockTransaction: BinderTransaction,
            viewModel: TransactionViewModel,
            binder: BinderEntity
        ) {
            viewTokenInteractor.findTransactionObject(mockTransaction.sequence, object : Callback<BinderTransaction?> {
                override fun onError3(errorCode: Int, message: String) {
                    viewModel.workflowEvents.setValue(LoadState.FAILURE)
                }

                override fun onSuccess(response: BinderTransaction?) {
                    Log.d(TAG, "findTransactionObject: copying to ${viewModel.tempBinder?.objectId}...")
                    viewModel.primaryItem = response
                    val listInteractor = TransactionListInteractorImpl()
                    listInteractor.setBinder(binder)
                    listInteractor.copyTransaction(
                        response!!,
                        viewModel.tempBinder,
                        mockTransaction.steps.map { it.assignee },
                        true,
                        object : Callback<BinderTransaction> {
                            override fun onError3(errorCode: Int, message: String) {
                                viewModel.workflowEvents.setValue(LoadState.FAILURE)
                            }

                            override fun onSuccess(copy: BinderTransaction?) {
                                viewModel.readData(mockTransaction) {
                                    viewModel.loadAttachmentsFromObj(copy!!)
                                }
                            }
                        }
                    )
                }
            })
        }

        /**
         * Runs in viewModelScope: creates the workflow, gets a temp binder view token, and adds
         * transaction as a flow step. An empty or null token fails with 500. A successful add
         * bumps the use count of primaryItem, if any, and keeps the temp binder after clearing; a
         * false result changes nothing here.
         */
        internal fun addFlowStepAsync(viewModel: TransactionViewModel, transaction: BinderTransaction) {
            viewModel.viewModelScope.launch {
                viewModel.createWorkflow()
                val viewToken = viewModel.generateTempBinderViewToken()
                if (TextUtils.isEmpty(viewToken)) {
                    viewModel.commitState.setValue(ActionCommitState.FAILED)
                    viewModel.errorEvent.setValue(ActionCommitError(500, "invalid view token"))
                } else if (viewModel.addFlowStep(transaction, viewToken!!)) {
                    viewModel.primaryItem?.let { item ->
                        BinderUtil.increaseContentUseCount(item, null)
                    }
                    viewModel.deleteTempBinderOnClear = false
                }
            }
        }

        private const val TAG = "TransactionViewModel"
    }
}
