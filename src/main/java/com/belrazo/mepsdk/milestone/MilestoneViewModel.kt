/*
 * Creates a workflow milestone next to a chosen step, or edits an existing one, and reports
 * progress through the commitState and errorEvent it shares with ActionViewModel. commit chooses
 * the path: a pendingItem is updated in place, otherwise commitNewStep inserts a milestone
 * relative to destStep. Insertion runs in viewModelScope and works out an order number from the
 * current steps and milestones. It then awaits createMilestone, renumbers the items that follow
 * and either commits at once or first reopens the flow. The insertion path reports its result
 * through markCommitted or markFailed.
 */
package com.belrazo.mepsdk.milestone

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.entity.asStep
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.NewMilestoneData
import com.belrazo.mepsdk.action.ActionCommitError
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.ActionViewModel
import app.feed.model.ActionResult
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

private const val TAG = "MilestoneViewModel"

class MilestoneViewModel : ActionViewModel<WorkflowMilestone>() {

    init {
        // Set once at construction, so actionData already carries this type before commit is
        // called.
        actionData.type = 220
    }

    /**
     * 创建动作step.
     *
     * @param orderNum 步骤的排序号
     * @return true:创建成功；false:创建失败
     */
    private suspend fun createMilestone(orderNum: Float): Boolean =
        suspendCoroutine { continuation ->
            Log.d(TAG, "createMilestone: orderNum=$orderNum")
            // The continuation is resumed once. When destStep exists, the interactor callback
            // resumes it. When destStep is null, the check below resumes it with false.
            destStep?.apply {
                // The Workflow is built from the member's object id and the step's workflow id. If
                // the step has no workflow id, the member's last workflow id is used instead.
                val flow = Workflow(
                    binderMember?.objectId ?: "",
                    getWorkflow().ifEmpty { binderMember?.lastWorkflow?.id }
                )
                val interactor = BinderWorkflowInteractor()
                interactor.init(flow, null, null)
                interactor.createMilestone(
                    NewMilestoneData(
                        actionData.title ?: "",
                        actionData.description,
                        orderNum
                    ),
                    object : Callback<Void?> {
                        override fun onSuccess(result: Void?) {
                            continuation.resume(true)
                        }

                        // An error is reported to the caller only as false, so the error code and
                        // message are lost and the caller raises its own generic failure.
                        override fun onError3(errorCode: Int, errorMessage: String?) {
                            continuation.resume(false)
                        }
                    }
                )
            }
            if (destStep == null) {
                Log.w(TAG, "createMilestone: current step is invalid!")
                continuation.resume(false)
            }
        }

    override fun commit() {
        commitState.value = ActionCommitState.COMMITTING
        // An existing pendingItem takes precedence, so an edit never also inserts a milestone. If
        // neither pendingItem nor destStep is set, no work starts and commitState stays
        // COMMITTING.
        if (pendingItem != null) {
            commitPendingItem();
            return
        }
        if (destStep != null) {
            commitNewStep()
        }
    }

    override fun finishAction() {
        Log.w(TAG, "createFromActionTemplate: not yet implemented")
    }

    override fun commitToBinder() {
        Log.w(TAG, "createAction: not yet implemented")
    }

    override fun commitPendingItem() {
        Log.d(TAG, "editAction: ")
        // Updates the pending milestone's title and description inside its own workflow. The
        // callback then sets COMMITTED, or sets FAILED and publishes an ActionCommitError.
        pendingItem?.apply {
            Log.d(TAG, "editAction: flow=${this.workflow}")
            val flowInteractor = BinderWorkflowInteractor()
            flowInteractor.init(workflow, null, null)
            flowInteractor.updateMilestone(
                this,
                actionData.title,
                actionData.description,
                object : Callback<Void?> {
                    override fun onSuccess(result: Void?) {
                        commitState.value = ActionCommitState.COMMITTED
                    }

                    override fun onError3(errorCode: Int, errorMessage: String?) {
                        commitState.value = ActionCommitState.FAILED
                        errorEvent.value = ActionCommitError(errorCode, errorMessage)
                    }
                }
            )
        }
    }

    override fun commitNewStep() {
        Log.d(TAG, "createActionAsFlowStep: ")
        viewModelScope.launch {
            //如果目标Step没有对应的工作流，则先创建工作流
            if (destStep?.getWorkflow()?.isEmpty() == true) {
                // Called before the Workflow below is built, because that code reads getWorkflow
                // again after this call.
                createWorkflow()
            }
            destStep?.apply {
                val flow = Workflow(
                    binderMember?.objectId ?: "",
                    getWorkflow().ifEmpty { binderMember?.lastWorkflow?.id }
                )
                Log.d(TAG, "createActionAsFlowStep: flow=$flow")
                val flowInteractor = BinderWorkflowInteractor().apply {
                    init(flow, null, null)
                }
                val currentOrderNum = if (isDeleted()) {
                    //如果目标步骤被删除，则直接使用缓存的排序号
                    Log.d(TAG, "createActionAsFlowStep: using cached order number -> ${this@MilestoneViewModel.orderNumber}")
                    //该排序号是该Step被删除前的排序号
                    this@MilestoneViewModel.orderNumber
                } else {
                    Log.d(TAG, "createActionAsFlowStep: add after the current step.")
                    orderNumber
                }
                //创建步骤前的所有步骤
                val stepsBeforeAdded = mutableListOf<WorkflowStep>().apply {
                    // Steps and milestones are merged into one list sorted by orderNumber, so
                    // every position and index below counts both kinds.
                    addAll(flowInteractor.getSteps().orEmpty())
                    addAll(flowInteractor.getMilestones().orEmpty().map { it.asStep() })
                }.sortedWith(Comparator { step1, step2 ->
                    compareValues(step1.orderNumber, step2.orderNumber)
                })
                Log.d(
                    TAG,
                    "createActionAsFlowStep: stepsBeforeAdded=$stepsBeforeAdded, " +
                            "currentOrderNum=$currentOrderNum, newStepPosition=$newStepPosition"
                )
                // The order number is chosen by newStepPosition. For an empty workflow the result
                // is always 100.
                val newAddedStepOrder = if (stepsBeforeAdded.isNotEmpty()) {
                    when (newStepPosition) {
                        200 -> {
                            // Reuses the first item's order number, for example 100 for [100, 200,
                            // 300]. The duplicate is resolved by the renumbering after creation.
                            stepsBeforeAdded.first().orderNumber
                        }
                        300 -> {
                            // Places the item after the last one, for example a last value of 300
                            // gives 400.
                            stepsBeforeAdded.last().orderNumber + 100
                        }
                        else -> {
                            // With no cached step, or when destStep still exists, the result is
                            // 100 after the current order number, for example 200 gives 300.
                            cachedStep?.let { cached ->
                                if (isDeleted() && cached.isDeleted()) {
                                    Log.d(
                                        TAG,
                                        "createActionAsFlowStep: run into case 2, cachedStepIndex=${cachedStepIndex}"
                                    )
                                    val index = cachedStepIndex
                                    // cachedStepIndex selects a slot in the current list. In [100,
                                    // 200, 300], index 1 gives 200, and index 5 is past the end,
                                    // so it gives 300 + 100 = 400. A null index falls back to
                                    // currentOrderNum.
                                    if (null != index && stepsBeforeAdded.isNotEmpty()) {
                                        if (index >= stepsBeforeAdded.size) {
                                            stepsBeforeAdded.last().orderNumber + 100
                                        } else {
                                            stepsBeforeAdded[index].orderNumber
                                        }
                                    } else {
                                        currentOrderNum
                                    }
                                } else if (isDeleted()) {
                                    Log.d(TAG, "createActionAsFlowStep: run into case 1")
                                    // Only destStep is deleted, so the cached step's order number
                                    // is reused.
                                    cached.orderNumber
                                } else {
                                    currentOrderNum + 100
                                }
                            } ?: currentOrderNum + 100
                        }
                    }
                } else {
                    100f
                }
                Log.d(TAG, "createActionAsFlowStep: newAddedStepOrder=$newAddedStepOrder")
                // Suspends until the interactor callback resumes createMilestone with true or
                // false.
                val result = createMilestone(newAddedStepOrder)
                Log.d(TAG, "createActionAsFlowStep: result=$result")
                if (!result) {
                    Log.w(TAG, "createActionAsFlowStep: create milestone failure!")
                    markFailed(
                        500,
                        "failed to create milestone"
                    )
                } else {
                    // The list is read again after creation. Equal order numbers are ordered by
                    // created time, latest first, so an item created later sorts ahead of an older
                    // item that has the same number.
                    val stepsAfterAdded = mutableListOf<WorkflowStep>().apply {
                        addAll(flowInteractor.getSteps().orEmpty())
                        addAll(flowInteractor.getMilestones().orEmpty().map { it.asStep() })
                    }.sortedWith(Comparator { step1, step2 ->
                        val result = compareValues(step1.orderNumber, step2.orderNumber)
                        if (result == 0) compareValues(
                            step2.getCreatedTime(),
                            step1.getCreatedTime()
                        ) else result
                    })
                    Log.d(TAG, "createActionAsFlowStep: stepsAfterAdded=${stepsAfterAdded}")
                    when (newStepPosition) {
                        200 -> {
                            Log.d(TAG, "createActionAsFlowStep: add at head")
                            //如果在头部添加，则更改所有步骤的排序号
                            if (stepsAfterAdded.isNotEmpty()) {
                                // Renumbers the whole list starting from 0. A failure is only
                                // logged and does not change commitState.
                                flowInteractor.updateStepOrderNumbers(stepsAfterAdded, 0f,
                                    { Log.d(TAG, "updateStepOrderNumbers: success") },
                                    { errorCode, message ->
                                        Log.e(
                                            TAG,
                                            "updateStepOrderNumbers: errorCode=${errorCode}, message=${message}"
                                        )
                                    }
                                )
                            }
                        }

                        300 -> {
                            //在尾部添加，无需更改其他步骤的排序号
                        }
                        else -> {
                            //找出创建前后步骤的差值，并更改对应步骤的orderNumber
                            val diff = stepsAfterAdded - stepsBeforeAdded.toSet()
                            // diff holds the items that equal nothing read before creation. For
                            // example, if a new item at 300 sorts before the old item at 300, diff
                            // holds the new item.
                            Log.d(TAG, "createActionAsFlowStep: diff=$diff")
                            if (diff.isNotEmpty()) {
                                // Takes every item after the first entry of diff, for example the
                                // old item at 300 and everything after it, and passes them on for
                                // renumbering.
                                val stepsChanged = stepsAfterAdded.subList(
                                    stepsAfterAdded.indexOf(diff.first()) + 1,
                                    stepsAfterAdded.size
                                )
                                Log.d(TAG, "createActionAsFlowStep: stepsChanged=$stepsChanged")
                                updateSubsequentOrders(flowInteractor, stepsChanged)
                            }
                        }
                    }
                    //当flow已经为完成状态，或者是新建时，才重新开启flow
                    if (flow.status != 20 && !TextUtils.isEmpty(getWorkflow())) {
                        //在目标步骤下添加完成
                        markCommitted()
                    } else {
                        //新建的步骤
                        Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
                        // Reached when flow.status is 20 or destStep has no workflow id.
                        // commitState changes only after the status update returns, through
                        // onFlowUpdated or onFlowError.
                        flowInteractor.updateFlowStatus(
                            10,
                            {
                                Log.d(TAG, "updateFlowStatus: success")
                                onFlowUpdated()
                            },
                            { errorCode, message ->
                                Log.e(TAG, "updateFlowStatus: errorCode=${errorCode}, message=${message}")
                                onFlowError(errorCode, message)
                            })
                    }
                }
            }
        }
    }

    /**
     * 更新后续步骤的orderNumber.
     */
    private fun updateSubsequentOrders(
        flowInteractor: BinderWorkflowInteractor,
        steps: List<WorkflowStep>
    ) {
        // An empty list skips the call. Otherwise the first item's current order number is passed
        // as the starting value. Errors are only logged, so the commit outcome does not depend on
        // this renumbering.
        if (steps.isNotEmpty()) {
            flowInteractor.updateStepOrderNumbers(steps, steps.first().orderNumber,
                { Log.d(TAG, "updateSubsequentOrders: success") },
                { errorCode, message ->
                    com.belrazo.util.Log.e(
                        TAG,
                        "updateSubsequentOrders: errorCode=${errorCode}, message=${message}"
                    )
                }
            )
        }
    }

    private fun onFlowUpdated() {
        markCommitted()
    }

    private fun onFlowError(errorCode: Int, message: String?) {
        markFailed(errorCode, message)
    }

    private fun markCommitted() {
        // COMMITTED is set before the ActionResult is posted on the default EventBus, so
        // subscribers outside this view model also learn that the insertion finished.
        commitState.value = ActionCommitState.COMMITTED
        EventBus.getDefault().post(ActionResult(228))
    }

    private fun markFailed(
        errorCode: Int,
        message: String?
    ) {
        // FAILED is set before errorEvent receives the code and message, which is the same order
        // commitPendingItem uses in its error callback.
        commitState.value = ActionCommitState.FAILED
        errorEvent.value = ActionCommitError(errorCode, message)
    }
}
