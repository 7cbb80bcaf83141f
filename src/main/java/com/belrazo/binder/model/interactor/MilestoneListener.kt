package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.WorkflowMilestone

/**
 * Listener to receive the updates for the milestone objects.
 */
public interface MilestoneListener {
    /**
     * Added, updated and removed milestones arrive through separate calls, each as a list.
     */
    fun onMilestonesAdded(records: List<WorkflowMilestone>)
    fun onMilestonesUpdated(records: List<WorkflowMilestone>)
    fun onMilestonesRemoved(records: List<WorkflowMilestone>)
}
