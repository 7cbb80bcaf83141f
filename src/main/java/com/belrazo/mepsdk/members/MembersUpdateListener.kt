/*
 * Callback that receives the full member list whenever it is updated.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.BoardUser

interface MembersUpdateListener {
    fun onMembersUpdated(members: List<BoardUser>)
}
