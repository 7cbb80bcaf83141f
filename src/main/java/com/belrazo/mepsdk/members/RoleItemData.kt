/*
 * Pairs a WorkflowRole with an integer count as one immutable item.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.WorkflowRole

data class RoleItemData(
    val role: WorkflowRole,
    val count: Int,
)
