/*
 * Callback contract for picking or toggling a single binder member.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.BoardUser

interface MemberActionListener2 {
    fun onMemberPicked(user: BoardUser)

    fun onMemberToggled(user: BoardUser)
}
