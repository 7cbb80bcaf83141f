package com.belrazo.mepsdk.addfile

import ui.AudioRecorder

/**
 * Receives the outcome of starting a call: ready, failed or cancelled.
 */
interface CallNowListener : AudioRecorder {
    fun onMeetingReady()
    fun onFailed(errCode: Int, errMessage: String?)
    fun onCancelled()
}
