package com.belrazo.mepsdk.workflow

import app.ui.Presenter
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder

/**
 * Presenter for inviting users
 */
interface InvitationPresenter : Presenter<InvitationView, UserBinder> {
    /**
     * Sends the member's invitation again.
     */
    fun resendInvitation(member: BoardUser)
}
