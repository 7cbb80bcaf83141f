/*
 * Reads a milestone entity's fields and derives its progress from a step list that callers assign
 * to steps. Nothing here fills that list, so status, countDoneSteps and stepCount report 0 until
 * it is set. The parent Workflow is built once from the stored workflow id on first use, and
 * status checks that workflow's status to decide whether an open step counts as current.
 */
package com.belrazo.binder.model.entity

class WorkflowMilestone : EntityBase {

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId) {}

    /**
     * Null means not yet assigned; status, countDoneSteps and stepCount treat it the same as an
     * empty list.
     */
    var steps: List<WorkflowStep>? = null

    var isExpanded = true

    constructor() : super() {}

    private val workflowId: String
        get() = getString("workflow")

    /**
     * Created on first access and kept, so a later change to the stored workflow id is not picked
     * up.
     */
    private val workflowLazy: Workflow by lazy { Workflow(objectId, this.workflowId) }

    val workflow: Workflow
        get() = workflowLazy

    // 20 when every step has status 20, 30 or 50; 10 while a step is open or done; otherwise 0
    val status: Int
        get() {
            if (steps != null && steps!!.isEmpty()) {
                return 0
            }
            val steps = steps
            if (steps != null) {
                var startedSteps: MutableList<WorkflowStep> = mutableListOf<WorkflowStep>()
                var currentStep: WorkflowStep? = null
                var notStartedSteps: MutableList<WorkflowStep> = mutableListOf()
                for (step in steps) {
                    if (step.getStatus() == 20 ||
                        step.getStatus() == 30 ||
                        step.getStatus() == 50) {
                        startedSteps.add(step)
                        continue
                    }
                    // An open step counts as current only while the workflow's own status is also
                    // 10.
                    if (step.getStatus() == 10 && workflow.status == 10) {
                        currentStep = step
                        continue
                    }
                    if (step.getStatus() == 0 && workflow.status != 30 ||
                        step.getStatus() == 10 && workflow.status != 10 && workflow.status != 30) {
                        notStartedSteps.add(step)
                    }
                }
                // Example: step statuses [20, 0] with workflow status 10 give one started step out
                // of two, so the result is not 20, and the non-empty started list returns 10;
                // statuses [0, 0] return 0.
                if (startedSteps.size == steps.size) {
                    return 20
                } else if (currentStep != null || !startedSteps.isEmpty()) {
                    return 10
                } else if (!notStartedSteps.isEmpty()) {
                    return 0
                }
            }
            return 0
        }

    val name: String
        get() = getString("name")

    val description: String
        get() = getString("description")

    val orderNumber: Float
        get() = getFloat("order_number", Float.MAX_VALUE)

    val createdTime: Long
        get() = getLong("created_time")

    val countDoneSteps: Int
        get() {
            var count = 0
            if (steps != null) {
                for (step in steps!!) {
                    when (step.getStatus()) {
                        // Status 50 is not counted here, although status treats it as started.
                        20, 30 -> count++
                    }
                }
            }
            return count
        }

    val stepCount: Int
        get() {
            return if (steps != null) {
                steps!!.size
            } else {
                0
            }
        }

    override fun toString(): String {
        return "WorkflowMilestone(id=$id, objectId=$objectId, status=$status, name='$name', description='$description', orderNumber=$orderNumber, isExpanded=$isExpanded, createdTime=$createdTime)"
    }

}
