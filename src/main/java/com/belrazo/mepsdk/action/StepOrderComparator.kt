package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.WorkflowStep

/** Orders workflow steps (and milestones seen as steps) by their order number. */
internal class StepOrderComparator : Comparator<WorkflowStep> {
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        return compareValues(o1.orderNumber, o2.orderNumber)
    }
}
