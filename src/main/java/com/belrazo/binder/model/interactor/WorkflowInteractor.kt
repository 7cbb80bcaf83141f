/*
 * Declares the contract for operating on one workflow: init binds the Workflow and optional
 * listeners, and loadSteps delivers its steps through a callback. The remaining methods register
 * releasable listeners or change role assignments, assignees and steps.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep

interface WorkflowInteractor {
    fun init(
        workflow: Workflow?,
        listener: WorkflowListener? = null,
        stepListener: MilestoneListener? = null
    )

    fun reset()
    /** The teardown name the presenters call; hands on to reset(). */
    fun cleanup() = reset()
    fun loadSteps(callback: Callback<MutableList<WorkflowStep>?>?)
    fun addListener(listener: Releasable)
    fun removeListener(listener: Releasable)
    /**
     * Called with no arguments, it passes two empty maps and no callback.
     */
    fun assignRoles(
        roles: MutableMap<String, String> = mutableMapOf(),
        variables: MutableMap<String, String> = mutableMapOf(),
        callback: Callback<Void?>? = null
    )

    fun removeAssignees(assigneeIds: MutableList<String>, callback: Callback<Void?>?)
    fun removeStep(step: WorkflowStep, callback: Callback<Void?>?)
}
