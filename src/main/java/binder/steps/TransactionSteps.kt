package binder.steps

import com.belrazo.binder.model.entity.BinderTransaction

/**
 * Prefers the first active unfinished step, then the first active one; null if none is active.
 */
internal fun BinderTransaction.getCurrentStep(): BinderTransaction.Step? {
    return steps.firstOrNull { step ->
        StepRowViews.isAssignable(step.assignee) && !step.isFinished
    } ?: steps.firstOrNull { step ->
        StepRowViews.isAssignable(step.assignee)
    }
}

/**
 * -1 when every step is finished or there are none.
 */
internal fun BinderTransaction.getFirstPendingStepOrder(): Int {
    return steps.firstOrNull { step ->
        !step.isFinished
    }?.orderNumber ?: -1
}

internal fun BinderTransaction.countHiddenSteps(): Int {
    return steps.count { step ->
        step.isFinished
    }
}

/**
 * Counts unfinished steps ordered before the current one.
 */
internal fun BinderTransaction.countStepsAfterCurrent(): Int {
    val currentStep = getCurrentStep() ?: return 0
    return steps.filter { step ->
        step.orderNumber < currentStep.orderNumber && !step.isFinished
    }.size
}

object TransactionSteps {
    /**
     * A step is locked once an action has been logged on it: a team member has taken it up, so it is
     * no longer reassigned from its own action buttons.
     */
    @JvmStatic
    fun isStepLocked(step: BinderTransaction.Step): Boolean = step.hasActionLogs()
}
