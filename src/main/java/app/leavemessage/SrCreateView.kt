/*
 * Declares the callbacks the presenter uses to report validation failures, errors, session expiry,
 * progress and the created request.
 */
package app.leavemessage

import app.chatmodel.LiveChatRequest
import app.ui.BaseView

interface SrCreateView : BaseView {
    fun showUnsupportedFileType()
    fun showFileTooLarge()
    fun showEmptyFileList()
    fun showError(errorCode: Int, message: String?)
    fun setSessionExpired(isSessionExpired: Boolean)
    override fun hideProgress()
    fun showCreated(srChatInfo: LiveChatRequest)
}
