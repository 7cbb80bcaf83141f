package com.belrazo.mepsdk.header

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.WorkflowRole

/**
 * Groups the members into three lists, plus a map from each team id to its user ids.
 */
data class HeaderMembersData(
    // the list of "unassigned" role
    val unassignedRoles: List<WorkflowRole>,
    // the list of "all" member who with assignee role
    val assignees: List<EntityBase>,
    // the list of "others" members
    val viewers: List<EntityBase>,
    // TeamId -> userId list
    val teamIdToUserIds: Map<String, List<String>>
)
