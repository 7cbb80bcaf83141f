/*
 * Runs a file-request action: it builds uploader and reviewer steps, keeps the action's
 * attachments in step with the transaction, and submits step actions. Attached files go to the
 * transaction at once if they are already server files. Otherwise they wait in localFileList until
 * onFilesUpdated reports them as server files, and then addAttachmentTo links them and swaps the
 * uploadedFiles entry for the returned reference file. prepareActionData builds the steps locally
 * for a new action. fillObjStepsRequest writes JSON edits that bring an existing transaction in
 * line with members3 and reviewerEnabled. The transaction field must be set before attachment,
 * reload or submit calls, since most of them skip their work while it is null.
 */
package com.belrazo.mepsdk.filerequest

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.belrazo.binder.model.ApprovalMode
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.model.ExecutionMode
import com.belrazo.binder.model.StepGroup
import com.belrazo.binder.model.StepWrapper
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderTransactionInteractor
import com.belrazo.binder.model.interactor.BinderTransactionInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.TransactionListInteractorImpl
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.action.createAssigneeGroup
import com.belrazo.mepsdk.action.findStepGroupForAssignee
import com.belrazo.mepsdk.action.getApprovalThreshold
import com.belrazo.mepsdk.action.getReviewerSteps
import com.belrazo.mepsdk.transaction2.TransactionPresenter2
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.util.Log
import workflow.ActionStep
import files.FileInfo
import binder.steps.StepRowViews
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log tag shared by every log call in this file.
 */
private const val TAG = "FileRequestViewModel"

/**
 * Relies on fields inherited from TransactionViewModel (actionData, members3, uploadedFiles,
 * fileInfos, failedUploads, commitState, fileUpdates, fileRemoved), which the methods below read
 * and rewrite.
 */
class FileRequestViewModel : TransactionViewModel() {
    /**
     * Transaction the action works on; the calls that use it are wrapped in let, so they do
     * nothing while it is null.
     */
    var transaction: BinderTransaction? = null
    /**
     * Becomes true after the first subscription and is never reset here, so only one folder is
     * ever subscribed.
     */
    private var isSubscribed: Boolean = false
    /**
     * When true, onFileAttached ignores new files and removeAttachment hands the removal to the
     * superclass.
     */
    var supportFiles = false
    /**
     * Note sent with every addAttachment call made by addAttachmentTo.
     */
    var note: String? = null
    /**
     * Created lazily by getTransactionInteractor and cancelled in onCleared.
     */
    private var transactionInteractor: BinderTransactionInteractor? = null
    /**
     * Set by subscribeTransactionBinderFileUpdate; its state is cleared in onCleared.
     */
    private var fileInteractor: BinderContentInteractor2? = null

    /**
     * Controls whether reviewer steps and a reviewer group are produced or kept;
     * retrieveDataFromTemplate overwrites it from the template.
     */
    var reviewerEnabled = true

    /**
     * Holds attached files that are not yet server files; onFilesUpdated matches them with
     * contains/remove, so Document2 equality decides the match.
     */
    private val localFileList = mutableListOf<Document2>()
    var uploaderRole: AssigneeType = AssigneeType.UPLOADER

    /**
     * Set to true whenever references are added or deleted on the transaction, or a reference
     * deletion succeeds.
     */
    val attachmentsChanged = MutableLiveData<Boolean>()

    init {
        // Defaults that apply before a template is loaded; retrieveDataFromTemplate may replace
        // them through the superclass.
        actionData.stepTimeout = 30
        actionData.approvalMode = ApprovalMode.ANYONE
    }

    /**
     * Each call returns a new StepAction. prepareActionData adds them to ActionSteps, and
     * fillObjStepsRequest serialises them with toJson, so both paths use the same button
     * definitions.
     */
    companion object ActionFactory {
        /**
         * Reviewer action, added after reopenAction on every reviewer step.
         */
        fun confirmAction(): BinderTransaction.StepAction {
            return BinderTransaction.StepAction(
                "Button2",
                "branding",
                "Confirm",
                "this is payload field",
                "Confirmed",
                false,
                false,
                false,
                "ACTION_TYPE_CONFIRM"
            )
        }

        /**
         * Reviewer action, always added before confirmAction on reviewer steps.
         */
        fun reopenAction(): BinderTransaction.StepAction {
            return BinderTransaction.StepAction(
                "Button1",
                "normal",
                "Reopen",
                "this is payload field",
                "reopened",
                false,
                false,
                false,
                "ACTION_TYPE_REOPEN"
            )
        }

        /**
         * The only action placed on uploader steps.
         */
        fun uploadAction(): BinderTransaction.StepAction {
            return BinderTransaction.StepAction(
                "Button1",
                "branding",
                "Upload Files",
                "this is payload field",
                "Uploaded",
                false,
                false,
                false,
                "ACTION_TYPE_UPLOAD"
            )
        }
    }

    /**
     * Runs super first, then attaches any parked file that is now a server file. The file is
     * removed from localFileList before it is attached, so a later update for the same file does
     * not attach it again. A null list does nothing past super.
     */
    override fun onFilesUpdated(files: List<Document2>?) {
        Log.d(TAG, "onFilesUpdated: files = {}", files)
        super.onFilesUpdated(files)
        files?.forEach { f ->
            Log.d(TAG, "onBinderFilesUpdated: f.isServerFile = {}", f.isServerFile)
            Log.d(TAG, "onBinderFilesUpdated localFileList = {}", localFileList)
            if (f.isServerFile && localFileList.contains(f)) {
                localFileList.remove(f)
                addAttachmentTo(f)
            }
        }
    }

    /**
     * Server files are attached at once. Local files are parked until onFilesUpdated sees them
     * come back as server files.
     */
    override fun onFileAttached(file: Document2) {
        if (supportFiles) {
            Log.d(TAG, "doActionAfterUploadFileSuccess: enable support files")
            return
        }
        Log.d(TAG, "doActionAfterUploadFileSuccess file.isServerFile = {}", file.isServerFile)
        if (file.isServerFile) {
            addAttachmentTo(file)
        } else {
            localFileList.add(file)
            Log.d(TAG, "doActionAfterUploadFileSuccess localFileList = {}", localFileList)
        }

    }

    /**
     * reviewerEnabled becomes true only if the template already has reviewer steps. The title and
     * the description are copied from the template's title and subTitle.
     */
    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)
        reviewerEnabled = hasSteps(template)
        actionData.title = template.title
        actionData.description = template.subTitle
    }

    /**
     * Does nothing when transaction is null. Each call makes a new TransactionListInteractorImpl
     * bound to tempBinder. On success the first reference file of the first returned entity
     * replaces every uploadedFiles value equal to serverFile. Example: {u1 -> serverFile} with
     * referenceFiles [r1, r2] becomes {u1 -> r1}. When r2 is checked, no value equals serverFile
     * any more, so r2 matches nothing.
     */
    private fun addAttachmentTo(serverFile: Document2) {
        Log.d(TAG, "addAttachmentTo: serverFile = {}", serverFile)
        transaction?.let { transaction ->
            val transactionListInteractor = TransactionListInteractorImpl()
            transactionListInteractor.setBinder(tempBinder)

            transactionListInteractor.addAttachment(binderMember, transaction, serverFile, 0, note, object : Callback<List<BinderEntity>> {
                override fun onCompleted(response: List<BinderEntity>) {
                    Log.d(TAG, "addAttachmentTo: success")
                    // An empty response or empty referenceFiles leaves uploadedFiles unchanged.
                    if (response.isNotEmpty()) {
                        val files = response[0].referenceFiles
                        if (files.isNotEmpty()) {
                            files.forEach { m ->
                                val entrySet = uploadedFiles.entries
                                entrySet.forEach { entry ->
                                    val key = entry.key
                                    val value = entry.value
                                    if (value == serverFile) {
                                        // Writes only to keys that already exist, so the entry set
                                        // being walked gains no new keys.
                                        uploadedFiles[key] = (m as Document2)
                                    }
                                }
                            }
                        }
                    }
                }

                // Errors are only logged; the uploadedFiles entry keeps the file it had before the
                // attach.
                override fun onError(errorCode: Int, s: String?) {
                    Log.e(TAG, "addAttachmentTo: errorCode=$errorCode, message=$s")
                }
            })
        }
    }

    /**
     * Looks up the file mapped to fileInfo.uuid and finds the first transaction reference that
     * holds it. Only that one reference is deleted (break). If no reference holds it, the removal
     * is only reported locally through fileRemoved. A null fileInfo does nothing.
     */
    override fun removeAttachment(fileInfo: FileInfo?) {
        if (supportFiles) {
            Log.d(TAG, "removeAttachment: enable support files")
            super.removeAttachment(fileInfo)
            return
        }
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")
        if (fileInfo != null) {
            val referencesToDelete: MutableList<BinderEntity> = ArrayList()
            val file = uploadedFiles[fileInfo.uuid]
            val binderReferences = transaction?.getReferences(null)

            if (binderReferences != null) {
                for (ref in binderReferences) {
                    if (ref.referenceFiles.any { it == file }) {
                        referencesToDelete.add(ref)
                        break
                    }
                }
            }

            if (referencesToDelete.isNotEmpty()) {
                val interactor = TransactionListInteractorImpl()
                interactor.setBinder(binderMember)
                // transaction is non-null here because referencesToDelete is filled only from that
                // transaction's references.
                interactor.deleteReferences(transaction!!, referencesToDelete, object : Callback<Void> {
                    override fun onCompleted(response: Void?) {
                        Log.d(TAG, "removeAttachment: success")
                        // On success only attachmentsChanged is posted; fileRemoved is not set in
                        // this branch.
                        attachmentsChanged.setValue(true)
                    }

                    override fun onError(errorCode: Int, s: String?) {
                        Log.e(TAG, "removeAttachment: errorCode=$errorCode, message=$s")
                    }
                })
            } else {
                fileRemoved.setValue(fileInfo)
            }

            // Runs in both branches, before the asynchronous deletion reports back.
            failedUploads.remove(fileInfo.uuid)
        }
    }

    /**
     * Checks only whether the presence of reviewer steps matches reviewerEnabled. Example: two
     * reviewer steps with reviewerEnabled false gives true; no reviewer steps with reviewerEnabled
     * false gives false. Other step edits are not checked here.
     */
    override fun stepsChanged(transaction: BinderTransaction): Boolean {
        var changed = false
        // Local helper that logs and sets the captured changed flag.
        fun contentChanged() {
            Log.d(TAG, "contentChanged: ")
            changed = true
        }
        if (!getReviewerSteps(transaction).isEmpty() && !reviewerEnabled) contentChanged()
        else if (getReviewerSteps(transaction).isEmpty() && reviewerEnabled) contentChanged()

        Log.d(TAG, "stepsChanged: changed=$changed")
        return changed
    }

    /**
     * Rebuilds actionData.steps and stepGroups from members3. In parallel mode all uploaders get
     * order 100 and share one new "Uploader Group". In serial mode they get 100, 200, 300 and have
     * no group. Reviewers then all share one order number in a new reviewer group.
     */
    override fun prepareActionData() {
        Log.d(TAG, "generateSteps: ")
        actionData.steps.clear()
        actionData.stepGroups.clear()

        val isParallel = actionData.executionMode === ExecutionMode.PARALLEL
        Log.d(TAG, "generateMultiSteps: isParallel=$isParallel")

        val uploadGroup: StepGroup? = if (isParallel) {
            createAssigneeGroup("Uploader Group").also {
                actionData.stepGroups.add(it)
            }
        } else {
            null
        }
        // Members without an assignee are dropped before indexing, so i counts only the uploaders
        // kept and serial numbers have no gaps: three uploaders give 100, 200, 300.
        members3.filter { it.assignee != null }
            .filter { it.assigneeType === AssigneeType.UPLOADER }
            .forEachIndexed { i, wrapper ->
                val step = ActionStep().apply {
                    assignee = wrapper.assignee
                    orderNumber = if (isParallel) 100 else 100 * (i + 1)
                    type = 0
                    stepGroupId = uploadGroup?.uuid
                    actions.add(ActionFactory.uploadAction())
                }
                actionData.steps.add(step)
            }

        // With reviewers off, the result is the uploader steps only.
        if (!reviewerEnabled) return
        // Requires at least one uploader step, because last() throws on an empty list. Example:
        // serial uploaders ending at 300 put reviewers at 400; parallel uploaders at 100 put
        // reviewers at 200.
        var orderNumber = actionData.steps.last().orderNumber + 100

        // The reviewer group is added even when no reviewer member has an assignee.
        val reviewerGroup = createReviewerGroup().also {
            actionData.stepGroups.add(it)
        }
        members3.filter { it.assignee != null }
            .filter { it.assigneeType === AssigneeType.REVIEWER }
            .forEachIndexed { _, wrapper ->
                val step = ActionStep().apply {
                    assignee = wrapper.assignee
                    this.orderNumber = orderNumber
                    type = 0
                    stepGroupId = reviewerGroup.uuid
                    actions.add(ActionFactory.reopenAction())
                    actions.add(ActionFactory.confirmAction())
                }
                actionData.steps.add(step)
            }

    }

    /**
     * Each call makes a new random UUID, so repeated calls create different groups.
     */
    private fun createReviewerGroup(): StepGroup {
        return StepGroup(UUID.randomUUID().toString(), 10, "Reviewer Group")
    }

    /**
     * Created once. Its listener posts attachmentsChanged when references are added or deleted and
     * ignores step events and reference updates. The cast back to the Impl type holds because only
     * a BinderTransactionInteractorImpl is ever assigned to the field.
     */
    private fun getTransactionInteractor(): BinderTransactionInteractorImpl {
        if (transactionInteractor == null) {
            transactionInteractor = BinderTransactionInteractorImpl()
            transactionInteractor!!.setTransaction(transaction, object :
                BinderTransactionInteractor.BinderTransactionListener {
                override fun onReferencesAdded(attachments: MutableList<BinderEntity>?) {
                    Log.d(TAG, "onAttachmentsCreated: $attachments")
                    attachmentsChanged.setValue(true)
                }

                override fun onStepsAdded(steps: MutableList<BinderTransaction.Step>?) {}
                override fun onStepsUpdated(steps: MutableList<BinderTransaction.Step>?) {}
                override fun onReferencesDeleted(impDeleted: MutableList<BinderEntity>?) {
                    Log.d(TAG, "onAttachmentsDeleted: $impDeleted")
                    attachmentsChanged.setValue(true)
                }

                override fun onStepsDeleted(steps: MutableList<BinderTransaction.Step>?) {}
                override fun onReferencesUpdated(attachments: MutableList<BinderEntity>?) {}

            })
        }
        return transactionInteractor as BinderTransactionInteractorImpl
    }

    /**
     * True when getReviewerSteps finds at least one step.
     */
    private fun hasSteps(newTx: BinderTransaction): Boolean {
        val steps = getReviewerSteps(newTx)
        return steps.isNotEmpty()
    }

    /**
     * Appends the edits for steps and step groups into the given arrays. The result is true only
     * if a step entry was written by fillStepsRequest or removeSteps. Template step deletions and
     * group edits are written without setting the result.
     */
    override fun fillObjStepsRequest(
        transaction: BinderTransaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        specialCase: Boolean
    ): Boolean {
        var changed = false

        // Handles each wrapper in one of three ways. An empty stepId adds a "new-step". A stepId
        // with an assignee reassigns that step if it still exists in the transaction and is
        // otherwise skipped. A stepId without an assignee deletes the step.
        fun fillStepsRequest(
            transaction: BinderTransaction, objSteps: JSONArray,
            steps: List<StepWrapper>,
            stepGroupId: String,
            onAdd: (JSONArray) -> Unit,
            onOrder: ((Int) -> Int)?,
            onLastOrderNumber: ((Int) -> Unit)?
        ) {
            steps.forEachIndexed { index, wrapper ->
                val obj = JSONObject()
                if (TextUtils.isEmpty(wrapper.stepId)) {
                    // to add step
                    Log.d(TAG, "fillObjStepsRequest: add new assignee")
                    val actions = JSONArray()
                    // The actions are filled by the caller and then stored as a JSON string
                    // through toString, not as a nested array.
                    onAdd(actions)
                    obj.put("step_id", "new-step")
                    // Each order number used is passed to onLastOrderNumber so the caller can
                    // place the next group after it; a null onOrder leaves order_number out.
                    if (onOrder != null) {
                        val orderNumber = onOrder(index)
                        obj.put("order_number", orderNumber)
                        onLastOrderNumber?.invoke(orderNumber)
                    }

                    if (wrapper.assignee == null) {
                        Log.w(TAG, "fillObjStepsRequest: assignee at $index is invalid!")
                    }

                    // A BoardUser of member type is sent as a team through groupId; every other
                    // assignee is sent by userId.
                    if (wrapper.assignee is BoardUser) {
                        val boardUser = wrapper.assignee as BoardUser
                        if (boardUser.isBoardMemberType) {
                            obj.put("assignee_team_id", wrapper.assignee!!.groupId)
                        } else {
                            obj.put("assignee_user_id", wrapper.assignee!!.userId)
                        }
                    } else {
                        obj.put("assignee_user_id", wrapper.assignee!!.userId)
                    }
                    obj.put("actions", actions.toString())
                    obj.put("step_group_id", stepGroupId)
                    objSteps.put(obj)
                    changed = true
                } else if (wrapper.assignee != null) {
                    // Valid entry in UI list for assignee
                    var updateStep: BinderTransaction.Step? = null
                    // Linear search of the transaction's current steps for the wrapper's stepId.
                    for (s in transaction.steps) {
                        if (s.id == wrapper.stepId) {
                            updateStep = s
                            break
                        }
                    }
                    // A stale stepId writes nothing and leaves changed as it is.
                    if (updateStep == null) {
                        // this step is removed and should not be attempted now to update it
                        Log.d(
                            TAG,
                            "fillObjStepsRequest: " + wrapper.stepId + " is removed, ignored to update it."
                        )
                    } else {
                        // to reassign
                        Log.d(TAG, "fillObjStepsRequest: update existing assignee")
                        obj.put("step_id", wrapper.stepId)
                        if (onOrder != null) {
                            val orderNumber = onOrder(index)
                            obj.put("order_number", orderNumber)
                            onLastOrderNumber?.invoke(orderNumber)
                        }
                        if (wrapper.assignee is BoardUser) {
                            val boardUser = wrapper.assignee as BoardUser
                            if (boardUser.isBoardMemberType) {
                                obj.put("assignee_team_id", wrapper.assignee!!.groupId)
                            } else {
                                obj.put("assignee_user_id", wrapper.assignee!!.userId)
                            }
                        } else {
                            obj.put("assignee_user_id", wrapper.assignee!!.userId)
                        }
                        obj.put("step_group_id", stepGroupId)
                        objSteps.put(obj)
                        changed = true
                    }
                } else {
                    // to remove step
                    Log.d(TAG, "fillObjStepsRequest: remove assignee")
                    obj.put("step_id", wrapper.stepId)
                    obj.put("is_deleted", true)
                    objSteps.put(obj)
                    changed = true
                }
            }
        }

        // Writes a delete entry for each given step into the outer steps array.
        fun removeSteps(reviewers: List<BinderTransaction.Step>) {
            Log.d(TAG, "removeSteps: ")
            for (reviewer in reviewers) {
                val obj = JSONObject()
                obj.put("step_id", reviewer.id)
                obj.put("is_deleted", true)
                steps.put(obj)
                changed = true
            }
        }

        // Remove template steps that no longer have a matching member
        if (transaction.isTemplate && transaction.steps?.isNotEmpty() == true) {
            for (step in transaction.steps!!) {
                val existingMember = members3.firstOrNull { !TextUtils.isEmpty(it.stepId) && it.stepId == step.id }
                if (existingMember == null) {
                    // to remove step
                    Log.d(TAG, "fillObjStepsRequest: remove $step from template")
                    val obj = JSONObject()
                    obj.put("step_id", step.id)
                    obj.put("is_deleted", true)
                    steps.put(obj)
                }
            }
        }

        // Existing reviewer steps are deleted once reviewers are switched off.
        val reviewers = getReviewerSteps(transaction)
        if (reviewers.isNotEmpty() && !reviewerEnabled) {
            removeSteps(reviewers)
        }

        val isParallel = actionData.executionMode === ExecutionMode.PARALLEL

        // Four cases. Serial with an existing uploader group deletes the group. Serial without one
        // does nothing. Parallel with a group updates completion_type if it differs from
        // getApprovalThreshold(). Parallel without a group creates one. In serial mode
        // uploaderGroupId stays empty, so step entries carry an empty step_group_id.
        val uploadGroup = transaction.findStepGroupForAssignee(AssigneeType.UPLOADER)
        var uploaderGroupId = ""
        var stepGroupChanged = if (!isParallel && uploadGroup != null) {
            // change from parallel to serial
            // remove step groups
            Log.d(TAG, "fillObjStepsRequest: deleting $uploadGroup...")
            val obj = JSONObject()
            obj.put("step_group_id", uploadGroup.groupId)
            obj.put("is_deleted", true)
            stepGroups.put(obj)
            true
        } else if (!isParallel) {
            false
        } else {
            if (uploadGroup != null) {
                uploaderGroupId = uploadGroup.groupId
                if (uploadGroup.completionType != getApprovalThreshold()) {
                    // to update step group
                    Log.d(TAG, "fillObjStepsRequest: update completion type")
                    val obj = JSONObject()
                    obj.put("step_group_id", uploadGroup.groupId)
                    obj.put("completion_type", getApprovalThreshold())
                    stepGroups.put(obj)
                    true
                } else {
                    Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                    false
                }
            } else {
                // to create step group
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                val stepGroup = createAssigneeGroup("Uploader Group")
                stepGroups.put(stepGroup.toJson())
                uploaderGroupId = stepGroup.uuid
                true
            }
        }

        // Reviewer group: the existing id is reused, a group is created if none exists, or the
        // group is deleted when reviewers are off. A newly created id is what the reviewer step
        // entries then point to.
        var reviewerGroupId = ""
        val reviewerGroup = transaction.findStepGroupForAssignee(AssigneeType.REVIEWER)
        if (reviewerEnabled) {
            if (reviewerGroup != null) {
                Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                reviewerGroupId = reviewerGroup.groupId
            } else {
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                val stepGroup = createReviewerGroup()
                stepGroups.put(stepGroup.toJson())
                reviewerGroupId = stepGroup.uuid
                stepGroupChanged = true
            }
        } else if (reviewerGroup != null) {
            Log.d(TAG, "fillObjStepsRequest: deleting $reviewerGroup...")
            val obj = JSONObject()
            obj.put("step_group_id", reviewerGroup.groupId)
            obj.put("is_deleted", true)
            stepGroups.put(obj)
            stepGroupChanged = true
        }

        Log.d(
            TAG,
            "fillObjStepsRequest: uploaderGroupId=$uploaderGroupId, reviewerGroupId=$reviewerGroupId, stepGroupChanged=$stepGroupChanged"
        )

        // Step entries are rewritten only when one of these checks reports a change. The clause
        // pendingItem == null && destStep != null is a single term, because && binds tighter than
        // ||.
        if (stepGroupChanged
            || pendingItem?.let { assigneeChanged(it) } == true
            || pendingItem == null && destStep != null
            || stepsChanged(transaction)
            || signingOrderChanged(transaction)
            || hasAssigneeOptionsChanged(transaction)) {
            // Starts at 100 and becomes the last uploader order written plus 100, which every
            // reviewer then gets. Example: serial uploaders at index 0 and 1 give 100 and 200, so
            // reviewers get 300. Deleted or skipped wrappers still take up an index but do not
            // update this value.
            var stepOrderNumber = 100
            // Unlike prepareActionData, wrappers with a null assignee are kept, because a stepId
            // with no assignee is how a deletion is expressed.
            members3.filter { it.assigneeType === AssigneeType.UPLOADER }
                .also {
                    fillStepsRequest(transaction, steps, it, uploaderGroupId, { actions ->
                        actions.put(ActionFactory.uploadAction().toJson())
                    }, { i ->
                        if (!isParallel) {
                            100 * (i + 1)
                        } else {
                            100
                        }
                    }, {
                        stepOrderNumber = it + 100
                    })
                }

            members3.filter { it.assigneeType === AssigneeType.REVIEWER }
                .also {
                    fillStepsRequest(transaction, steps, it, reviewerGroupId, { actions ->
                        actions.put(ActionFactory.reopenAction().toJson())
                        actions.put(ActionFactory.confirmAction().toJson())
                    }, {
                        stepOrderNumber
                    }, {})
                }
        }
        Log.d(TAG, "fillObjStepsRequest: changed=$changed")
        return changed
    }

    /**
     * Subscribes only on the first call made while binderMember is non-null; later calls do
     * nothing, even for another folder. On a files update, the listener finds the first updated
     * file whose id matches an uploadedFiles value whose key is a fileInfo uuid. It posts that one
     * FileInfo through fileUpdates.
     */
    fun subscribeTransactionBinderFileUpdate(folder: Folder) {
        Log.d(TAG, "subscribeTransactionBinderFileUpdate isSubscribed = {}", isSubscribed)
        if (!isSubscribed && binderMember != null) {
            val binderFileInteractor = BinderFileFolderInteractor()

            fileInteractor = binderFileInteractor

            fileInteractor!!.initializeWithDefaults(binderMember, object : BinderContentInteractor2.BinderFilesListener {
                override fun onFoldersAdded(folders: MutableList<Folder>?) {}
                override fun onFoldersRemoved(folders: MutableList<Folder>?) {}
                override fun onFoldersUpdated(folders: MutableList<Folder>?) {}
                override fun onFilesAdded(files: MutableList<Document2>) {}
                override fun onFilesRemoved(files: MutableList<Document2>) {}
                override fun onFilesUpdated(binderFiles: List<Document2>?) {
                    binderFiles?.let {
                        for (file in binderFiles) {
                            for (mutableEntry in uploadedFiles) {
                                val fileUuid = mutableEntry.key
                                val value = mutableEntry.value
                                if (TextUtils.equals(file.id, value.id)) {
                                    for (fileInfo in fileInfos) {
                                        if (TextUtils.equals(fileInfo.uuid, fileUuid)) {
                                            Log.d(TAG, "onBinderFilesUpdated: file=$file")
                                            fileUpdates.setValue(fileInfo)
                                            // Returns from onFilesUpdated itself, so at most one
                                            // FileInfo is posted per callback.
                                            return
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onFilesCleared() {}
                override fun onPagesAdded(pages: MutableList<Page>?) {}
                override fun onPagesRemoved(pages: MutableList<Page>?) {}
                override fun onPagesUpdated(pages: MutableList<Page>?) {}
            }, null)

            // Starts the subscription only after initializeWithDefaults has attached the listener.
            fileInteractor!!.subscribeFiles(folder, null)

            isSubscribed = true
            Log.d(TAG, "subscribeTransactionBinderFileUpdate  222 isSubscribed = {}", true)
        }
    }

    /**
     * A step assigned to a team is first handled by inviting the current user through
     * BinderActionUtil. The step is then reassigned to that user before the action is submitted. A
     * step assigned to a user is submitted directly.
     */
    fun submitAction(step: BinderTransaction.Step, action: BinderTransaction.StepAction) {
        if (step.assignee.isBoardMemberType) {
            val entity: BinderEntity = BinderEntity(transaction?.customFolderNameOrDefault)
            val currentUserId = MyProfileInteractorImpl.getInstance().currentUser.userId
            BinderActionUtil.inviteUserToBinder(entity, currentUserId)
            reassignActionToMyself(this, step, action)
        } else {
            this.submitStep(this, step, action)
        }
    }

    /**
     * Sets COMMITTING, then reassigns the step to the current user with setAssignee2. The submit
     * starts only from the success callback, so the two run in order. A failure sets FAILED and
     * nothing is submitted.
     */
    private fun reassignActionToMyself(
        viewModel: FileRequestViewModel,
        step: BinderTransaction.Step,
        actionToPerform: BinderTransaction.StepAction
    ) {
        val tx = viewModel.transaction
        tx?.let {
            val interactor = viewModel.getTransactionInteractor()
            interactor.setTransaction(tx, null)
            viewModel.commitState.setValue(ActionCommitState.COMMITTING)

            interactor.setAssignee2(
                step,
                MyProfileInteractorImpl.getInstance().currentUser.userId,
                "",
                true,
                object : Callback<Void> {
                    override fun onCompleted(response: Void?) {
                        Log.i(TAG, "reassignActionToMyself onCompleted")
                        submitStep(viewModel, step, actionToPerform)
                    }

                    override fun onError(errCode: Int, message: String) {
                        Log.i(TAG, "reassignActionToMyself onError message = " + message)
                        viewModel.commitState.setValue(ActionCommitState.FAILED)
                    }
                })
        }
    }

    /**
     * Sets COMMITTING and submits the action. Success sets COMMITTED, error code 409 sets
     * FLOW_STEP_INVALID_STATUS, and any other error sets FAILED. Nothing happens when transaction
     * is null.
     */
    private fun submitStep(
        viewModel: FileRequestViewModel,
        step: BinderTransaction.Step,
        actionToPerform: BinderTransaction.StepAction
    ) {
        val tx = viewModel.transaction
        tx?.let {
            val interactor = viewModel.getTransactionInteractor()
            interactor.setTransaction(tx, null)
            viewModel.commitState.setValue(ActionCommitState.COMMITTING)
            interactor.submitStep(step, actionToPerform, 20, null, object : Callback<Void> {
                override fun onCompleted(response: Void?) {
                    Log.i(TAG, "submitStep onCompleted")
                    viewModel.commitState.setValue(ActionCommitState.COMMITTED)
                }

                override fun onError(errCode: Int, message: String) {
                    Log.i(TAG, "submitStep onError message = " + message)
                    if (errCode == 409) {
                        viewModel.commitState.setValue(ActionCommitState.FLOW_STEP_INVALID_STATUS)
                    } else {
                        viewModel.commitState.setValue(ActionCommitState.FAILED)
                    }
                }
            })
            // Sent right after the submit starts, without waiting for its result, so it goes out
            // even if the submit later fails.
            TransactionPresenter2.sendRequestToCallbackUrl(viewModel.transaction!!, step, actionToPerform)
        }

    }

    /**
     * Rebuilds fileInfos and uploadedFiles from the transaction's references. FileInfos with a
     * failedUploads entry are kept, and every uploadedFiles mapping is dropped. isOneTime selects
     * all references of the transaction instead of only those of the given step.
     */
    fun loadAttachment(step: BinderTransaction.Step, isOneTime: Boolean) {
        // keep only the fileInfos which are still in the failedUploads map
        val retainedFileInfoList = fileInfos.filter {
            failedUploads[it.uuid] != null
        }
        fileInfos.clear()
        uploadedFiles.clear()
        fileInfos.addAll(retainedFileInfoList)
        transaction?.let { tx ->
            val references = if (isOneTime) {
                tx.getReferences(null)
            } else {
                StepRowViews.getReferencesForStep(tx, step)
            }
            Log.d(TAG, "loadAttachment: $references")

            // Only Document2 reference files are listed. A first page with pageType 60 gets a
            // FileInfo built from that page's url; any other file gets a new FileInfo.create().
            for (ref in references) {
                val refFiles = ref.referenceFiles
                for (f in refFiles) {
                    if (f is Document2) {
                        val pgs = f.firstPage
                        val fileInfo = if (pgs != null && pgs.pageType == 60) {
                            FileInfo.fromUrl(pgs.url)
                        } else {
                            FileInfo.create()
                        }
                        fileInfo.name = f.name
                        fileInfos.add(fileInfo)
                        uploadedFiles[fileInfo.uuid] = f
                        val parentFolder = f.parent
                        // Called for every file, but only the first effective call subscribes (see
                        // isSubscribed).
                        subscribeTransactionBinderFileUpdate(parentFolder)
                    }
                }
            }
            // Posts null once the rebuild is done, even when there were no references, so
            // observers must accept a null value.
            fileUpdates.setValue(null)
        }
    }

    /**
     * Either interactor may never have been created; the safe calls skip the ones that are null.
     */
    override fun onCleared() {
        super.onCleared()
        transactionInteractor?.cancel()
        fileInteractor?.clearState()
    }

    /**
     * Creates the interactor and its listener if needed, then requests the references; the value
     * returned by getReferences is not used here.
     */
    fun reloadAttachments() {
        val transactionInteractor = getTransactionInteractor()
        transactionInteractor.getReferences(null)
    }
}
