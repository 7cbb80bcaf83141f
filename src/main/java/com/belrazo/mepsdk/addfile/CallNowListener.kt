/*
 * Callback contract for a view: meeting ready, failure with a code and optional message, or
 * cancellation.
 */
package com.belrazo.mepsdk.addfile

import app.ui.BaseView

interface CallNowListener : BaseView {
    fun onMeetingReady()
    fun onFailed(errCode: Int, errMessage: String?)
    fun onCancel()
}
