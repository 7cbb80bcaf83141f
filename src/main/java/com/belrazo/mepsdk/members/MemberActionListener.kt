/*
 * Callback interface with five member operations, each taking a BoardUser, plus onMoreClicked,
 * which receives the clicked View instead.
 */
package com.belrazo.mepsdk.members

import android.view.View
import com.belrazo.binder.model.entity.BoardUser

interface MemberActionListener {
    fun onEditMember(member: BoardUser)
    fun onRemoveMember(member: BoardUser)
    fun onInviteMember(member: BoardUser)
    fun onMemberSelected(member: BoardUser)
    fun onMemberChat(member: BoardUser)
    fun onMoreClicked(view: View)
}
