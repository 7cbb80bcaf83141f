package com.belrazo.mepsdk.members

import android.view.View
import com.belrazo.binder.model.entity.User2

/**
 * Callbacks for actions on one binder member. onMoreClicked receives the tapped view.
 */
internal interface MemberActionListener {
    fun onEditMember(member: User2)
    fun onRemoveMember(member: User2)
    fun onInviteMember(member: User2)
    fun onMemberSelected(member: User2)
    fun onMemberChat(member: User2)
    fun onMoreClicked(view: View)
}
