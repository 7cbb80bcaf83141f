/*
 * Holds one workflow step and the Workflow rebuilt from it, and answers queries about that step's
 * index, progress and successor. subscribe must run first: it records the step and its
 * orderNumber, and, when the step has workflow text, builds the Workflow and its index and
 * subscribes the step's base object into an ActionObjectSubscriber. cacheBinder adds further
 * entries to that same subscriber, and onCleared releases it.
 */
package com.belrazo.binder.ui.flow.step

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import app.feed2.ActionObjectSubscriber
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.util.Log

private const val TAG = "SelectActionType"

class SelectActionTypeViewModel : ViewModel() {
    companion object {

        /**
         * Shared instance, cleared in onCleared
         */
        var instance: SelectActionTypeViewModel? = null
    }

    private var binder: Workflow? = null
    private var step: WorkflowStep? = null
    /**
     * Index from WorkflowUtil.getStepIndexWithPending; it stays 0 when the subscribed step has
     * empty workflow text.
     */
    private var cachedStepIndex = 0
    private var stepProgress = 0f
    /**
     * Set once anything is subscribed into cache, so onCleared only calls cleanup when there is
     * something to release.
     */
    private var hasCache = false
    private var cache = ActionObjectSubscriber()

    fun subscribe(step: WorkflowStep) {
        Log.d(TAG, "subscribe: ")
        this.step = step
        stepProgress = step.orderNumber
        if (!TextUtils.isEmpty(step.getWorkflow())) {
            binder = Workflow(step.objectId, step.getWorkflow())
            // binder was assigned on the line above, so this non-null assertion cannot fail.
            cachedStepIndex = WorkflowUtil.getStepIndexWithPending(binder!!, step)
            Log.d(TAG, "subscribe: cachedStepIndex=${cachedStepIndex}")

            step.baseObject?.let {
                cache.subscribeBaseObject(it)
                hasCache = true
            }
        }
    }

    fun cacheBinder(binder: Workflow?) {
        if (binder != null) {
            cache.subscribeWorkflowEntry(binder)
            hasCache = true
        }
    }

    fun getBinder(): Workflow? {
        return binder
    }

    fun resolveStep(): WorkflowStep? {
        if (binder != null && step != null) {
            // Null until subscribe has seen a step with non-empty workflow text.
            return WorkflowUtil.getNextStep(binder!!, step!!)
        }
        return null
    }

    fun getCachedStepIndex(): Int {
        return cachedStepIndex
    }

    fun getStepProgress(): Float {
        return stepProgress
    }

    fun isCacheReady(): Boolean {
        // Both parts must hold: something was subscribed, and the subscriber reports workflow
        // steps.
        return hasCache && cache.hasWorkflowSteps()
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared: ")
        if (hasCache) {
            cache.cleanup()
            hasCache = false
        }
        binder = null

        if (instance != null) {
            instance = null
        }

        super.onCleared()
    }
}
