package com.belrazo.binder.model

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2

/**
 * Wrapper class for assignee
 */
class StepWrapper(val stepId: String? = null, var assignee: User2? = null, val assigneeType: AssigneeType = AssigneeType.NORMAL) {

    /**
     * This returns an empty string when there is no assignee. A BoardUser supplies its display target id (team or user),
     * and any other User2 supplies userId.
     */
    val assigneeId: String
        get() {
            val contact = assignee ?: return ""
            return if (contact is BoardUser) {
                contact.displayTargetId
            } else {
                contact.userId
            }
        }

    /**
     * Every field takes part, and assignee is compared with User2's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StepWrapper) return false

        if (stepId != other.stepId) return false
        if (assignee != other.assignee) return false
        if (assigneeType != other.assigneeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = stepId?.hashCode() ?: 0
        result = 31 * result + (assignee?.hashCode() ?: 0)
        result = 31 * result + assigneeType.hashCode()
        return result
    }

    override fun toString(): String {
        return "StepWrapper(stepId=$stepId, assignee=$assignee, assigneeType=$assigneeType)"
    }

}
