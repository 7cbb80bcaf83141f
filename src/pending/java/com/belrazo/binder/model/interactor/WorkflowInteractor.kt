package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep

interface WorkflowInteractor {
    fun init(
        workflow: Workflow,
        listener: WorkflowListener? = null,
        stepListener: WorkflowStepListener? = null
    )

    fun reset()
    fun loadSteps(callback: Callback<List<WorkflowStep>>)
    fun addListener(listener: Releasable)
    fun removeListener(listener: Releasable)
    /**
     * Every argument has a default, so this can be called with no roles, no variables and no
     * callback.
     */
    fun assignRoles(
        roles: Map<String, String> = emptyMap(),
        variables: Map<String, String> = emptyMap(),
        callback: Callback<Void>? = null
    )

    fun removeAssignees(assigneeIds: List<String>, callback: Callback<Void>)
    fun updateStep(step: WorkflowStep, callback: Callback<Void>)
}
