/*
 * Carries the inputs for creating a flow from a template. Only templateId and topic are required;
 * the maps default to empty, the optional values to null, thumbnail and banner copying to on, and
 * existingFlowSequence, the one mutable field, to zero.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.vo.InviteesVO

public data class CreateFlowData(
        val templateId: String,
        val topic: String,
        val welcomeMessage: String = "",
        val assignedRoles: Map<String, EntityBase> = mapOf(),
        val variables: Map<String, String> = mapOf(),
        val addedViewers: InviteesVO? = null,
        val templateViewToken: String? = null,
        val noOwner:Boolean = false,
        val variables2:List<Variable>? = null,
        val description: String? = null,
        val blankWorkspaceId: String? = null,
        var existingFlowSequence: Long = 0,
        val copyBoardThumbnail:Boolean = true,
        val copyBoardBanner: Boolean = true,
        val isTemp: Boolean = false,
        val automationRoleEmailVariables: List<Variable>? = null,
        val timeForArchiveAfterCompleted : Long = 0
)
