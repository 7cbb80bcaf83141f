/*
 * Holds the assignee and viewer member lists, each with its own display count.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.BoardUser

data class MembersData(
    val assigneeUsers: List<BoardUser>,
    val assigneeDisplayCount: Int,
    val viewerUsers: List<BoardUser>,
    val viewerDisplayCount: Int,
)
