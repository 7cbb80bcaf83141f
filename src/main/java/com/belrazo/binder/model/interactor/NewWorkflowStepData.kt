/*
 * Holds what is needed to add a workflow step: its type, name, assignees and optional position
 * after another step, plus mutable token, action, custom data and outgoings fields.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.User2
import org.json.JSONObject

data class NewWorkflowStepData(
        val type: Int,
        val subType: String?,
        val name: String,
        val insertAfterStepId: String?,
        val assignees: List<User2>,
        var tempBinderId: String?,
        var viewToken: String?,
        var actionObj: EntityBase?,
        var customData: String?,
        val parallelWithPrevStep: Boolean?,
        var outgoings: JSONObject?
)
