package com.belrazo.mepsdk.workflow

import app.ui.BaseView

/**
 * View interface for inviting users
 */
interface InvitationView : BaseView {
    /**
     * The invitation was sent again.
     */
    fun showResendSuccess()

    /**
     * Sending the invitation again failed.
     */
    fun showResendError()
}
