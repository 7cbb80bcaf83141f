/*
 * Sorts a transaction's steps into uploader, reviewer and remaining steps, looks up their step
 * groups, and rebuilds the view model's flow as one step per assignee. A step is an uploader step
 * when any of its actions has the upload type, and reviewer steps are split out only for
 * transactions of type 30. createReferencesRecursively handles one document per call and starts
 * the next add only after the previous one has answered. rebuildStepGroups empties and refills the
 * shared flowType lists.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.ApprovalMode
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.model.ExecutionMode
import com.belrazo.binder.model.StepGroup
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.ReferenceInteractor
import com.belrazo.binder.model.interactor.TransactionListInteractorImpl
import com.belrazo.util.Log
import workflow.ActionStep
import java.util.UUID

/**
 * Any approval mode other than ANYONE or MAJORITY yields 0.
 */
fun TransactionViewModel.getApprovalThreshold(): Int = when (flowType.approvalMode) {
    ApprovalMode.ANYONE -> 10
    ApprovalMode.MAJORITY -> 20
    else -> 0
}

fun TransactionViewModel.createAssigneeGroup(name: String): StepGroup {
    // create a step group to include steps for assignees
    val groupUuid = UUID.randomUUID().toString()
    // Each call makes a new random UUID, so each call yields its own group id.
    val completionType = getApprovalThreshold()
    return StepGroup(groupUuid, completionType, name)
}

fun BinderTransaction.findStepGroupForAssignee(assigneeType: AssigneeType):  BinderTransaction.StepGroup? {
    val steps = when (assigneeType) {
        AssigneeType.UPLOADER -> {
            getUploaderSteps()
        }
        AssigneeType.REVIEWER -> {
            getReviewerSteps()
        }
        else -> {
            // For type-30 transactions every step is either an uploader or a reviewer step, so
            // this list is empty and the result is null.
            getOtherSteps()
        }
    }
    // Only the first step's group id is used; the result is null when no steps match or no group
    // has that id.
    if(steps.isEmpty()) return null
    val groupId = steps[0].stepGroupId
    return stepGroups.firstOrNull { it.groupId == groupId }
}

fun BinderTransaction.getAttachmentReferences(): List<BinderEntity> {
    return this.getTransactionReferences {
        // Type-30 transactions keep references with binderType 5 and all others keep binderType 0,
        // the same split that createReferencesRecursively passes when adding.
        if (type == 30) {
            it.binderType == 5
        } else {
            it.binderType == 0
        }
    }
}

/**
 * Add references to transaction
 */
fun BinderTransaction.addReferences(
    binder: BinderEntity,
    references: List<BinderEntity>,
    callback: Callback<Void?>?
) {
    val interactor = TransactionListInteractorImpl()
    interactor.setBinder(binder)
    interactor.deleteReferences(this, references, callback)
}

/**
 * Create references of attachment
 */
fun ReferenceInteractor.createReferencesRecursively(
    binder: BinderEntity,
    transaction: BinderTransaction?,
    iterator: Iterator<Document2>,
    onComplete: (() -> Unit)?
) {
    Log.d("TransactionViewModel", "createReference: ")
    if (iterator.hasNext()) {
        // The transaction is dereferenced only while documents remain, so an empty iterator with a
        // null transaction just finishes.
        val checkedTransaction = transaction!!
        val attachment = iterator.next()
        addAttachment(binder, checkedTransaction, attachment, if (checkedTransaction.type == 30) 5 else 0, null, object : Callback<List<BinderEntity>> {
            override fun onSuccess(response: List<BinderEntity>) {
                Log.d("TransactionViewModel", "createReference: success")
                createReferencesRecursively(binder, transaction , iterator, onComplete)
            }

            // A failed add is logged and the walk moves on, so the remaining documents are still
            // added and onComplete still runs.
            override fun onError3(code: Int, message: String) {
                Log.e("TransactionViewModel", "createReference: errorCode=$code, message=$message")
                createReferencesRecursively(binder, transaction , iterator, onComplete)
            }
        })
    } else {
        // With a null onComplete the walk ends silently.
        onComplete?.let {
            Log.d("TransactionViewModel", "createReference: all attachments are created")
            it.invoke()
        }
    }
}

fun TransactionViewModel.rebuildStepGroups(generateStepActions: (MutableList<BinderTransaction.StepAction>) -> Unit) {
    // Both lists are emptied first, so each call replaces the flow instead of adding to it.
    flowType.actionSteps.clear()
    flowType.stepGroups.clear()

    val isParallel: Boolean = ExecutionMode.PARALLEL == flowType.executionMode
    Log.d("TransactionViewModel", "generateMultiSteps: isParallel=$isParallel")

    var stepGroup: StepGroup? = null
    if (isParallel) {
        // create a step group to include steps for assignees
        stepGroup = createAssigneeGroup("Assignee Group")
        flowType.stepGroups.add(stepGroup)
    }

    // create steps for assignees
    val assignments = members3.filter { it.assignee != null }
    // The index counts only members that have an assignee, so members without one leave no gap in
    // the sequence.
    assignments.forEachIndexed { index, it ->
        val step = ActionStep()
        step.assignee = it.assignee
        // Sequential steps are spaced 100 apart, so three assignees get 100, 200 and 300. Parallel
        // steps all get 100 and share the single group.
        step.sequence = if (isParallel) 100 else (index + 1) * 100
        step.status = 0
        // This is null in sequential mode, because no group is created there.
        step.groupUuid = stepGroup?.uuid

        // create actions of step
        generateStepActions(step.actions)
        flowType.actionSteps.add(step)
    }
}

fun BinderTransaction.Step.hasUploadAction(): Boolean {
    return this.actions.any { it.type == "ACTION_TYPE_UPLOAD" }
}

fun BinderTransaction.getOtherSteps(): List<BinderTransaction.Step> {
    val uploaderSteps : List<BinderTransaction.Step> = this.getUploaderSteps()
    val reviewerSteps : List<BinderTransaction.Step> = this.getReviewerSteps()
    // Steps are excluded by equality through contains. For type 30 the result is always empty, and
    // for other types it is every step without an upload action.
    return this.steps.filter { !uploaderSteps.contains(it) && !reviewerSteps.contains(it) }
}

fun BinderTransaction.getReviewerSteps(): List<BinderTransaction.Step> {
    // uploader steps : steps contain "Upload" action
    // reviewer steps : steps not contain "Upload" action
    // reviewer steps are only set for transactions of type 30
    return if (this.type == 30) {
        this.steps.filter { !it.hasUploadAction() }
    } else {
        mutableListOf()
    }
}

fun BinderTransaction.getUploaderSteps(): List<BinderTransaction.Step> {
    return this.steps.filter { it.hasUploadAction() }
}

/** The same checks in the function form several callers use. */
@JvmName("hasUploadActionOf")
fun hasUploadAction(step: BinderTransaction.Step): Boolean = step.hasUploadAction()

/**
 * The JVM names keep these forwarding functions from clashing with the extensions above, which
 * compile to the same static signatures.
 */
@JvmName("getUploaderStepsOf")
fun getUploaderSteps(transaction: BinderTransaction): List<BinderTransaction.Step> = transaction.getUploaderSteps()

@JvmName("getReviewerStepsOf")
fun getReviewerSteps(transaction: BinderTransaction): List<BinderTransaction.Step> = transaction.getReviewerSteps()

@JvmName("findStepGroupForAssigneeOf")
fun findStepGroupForAssignee(transaction: BinderTransaction, assigneeType: AssigneeType): BinderTransaction.StepGroup? =
    transaction.findStepGroupForAssignee(assigneeType)
