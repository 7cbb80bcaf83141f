/*
 * Callbacks that report workflow steps added, changed or removed, each delivered as a batch.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.WorkflowStep

interface WorkflowListener {
    fun onItemsAdded(records: List<WorkflowStep>)
    fun onItemsChanged(records: List<WorkflowStep>)
    fun onItemsRemoved(records: List<out WorkflowStep>)
}
