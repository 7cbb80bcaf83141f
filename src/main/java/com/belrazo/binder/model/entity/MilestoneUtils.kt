/*
 * Adapts a milestone into a WorkflowStep that shares its ids, forwards its created time and order
 * number, and is always removable.
 */
package com.belrazo.binder.model.entity

fun WorkflowMilestone.asStep(): WorkflowStep {
    return object : WorkflowStep(this.objectId, this.id) {
        override fun getCreatedTime(): Long = this@asStep.createdTime
        override val orderNumber: Float get() = this@asStep.orderNumber
        override fun isRemovable(): Boolean = true
    }
}
