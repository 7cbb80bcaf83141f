package com.belrazo.mepsdk.workflow

import app.ui.BaseView

/**
 * View interface for inviting users
 */
interface InvitationView : BaseView {
    /**
     * Show intro page
     */
    fun showIntro()

    /**
     * Show invite form
     */
    fun showInviteForm()
}
