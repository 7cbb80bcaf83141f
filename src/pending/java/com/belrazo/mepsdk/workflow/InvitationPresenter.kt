package com.belrazo.mepsdk.workflow

import app.ui.Presenter
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder

/**
 * Presenter for inviting users
 */
interface InvitationPresenter : Presenter<InvitationView, UserBinder> {
    /**
     * On user selected
     */
    fun onUserSelected(boardUser: BoardUser)
}
