package com.belrazo.binder.model.entity

/**
 * The returned step shares this milestone's ids, takes its createdTime and orderNumber, and always
 * reports itself removable.
 */
fun WorkflowMilestone.asStep(): WorkflowStep {
    return object : WorkflowStep(this.objectId, this.id) {
        override val createdTime: Long
            get() = this@asStep.createdTime
        override val orderNumber: Float
            get() = this@asStep.orderNumber
        override val isRemovable: Boolean
            get() = true
    }
}
