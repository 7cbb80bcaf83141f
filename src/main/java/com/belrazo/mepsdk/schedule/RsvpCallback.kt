/*
 * Sends binder status changes to the meet listeners held by MEPClientDelegate, and wraps the
 * UserBinder in a MeetItem for each.
 */
package com.belrazo.mepsdk.schedule

import android.util.Log

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor4
import com.belrazo.mepsdk.meet.MeetItem

import app.livechat.MEPClientDelegate

object RsvpCallback : BinderInteractor4.BinderStatusListener {

    private const val TAG = "RSVPStatusCallback"

    override fun onStatusChanged(userBinder: UserBinder?, binderStatus: Int) {
        // Only status codes 10 and 20 reach a listener, each with a null first argument. Any other
        // code is just logged. A listener that is not registered is skipped.
        when (binderStatus) {
            10 -> {
                val join = MEPClientDelegate.getMeetListener()
                join?.onResult(null, MeetItem(userBinder))
            }
            20 -> {
                val end = MEPClientDelegate.getMeetEndListener()
                end?.onResult(null, MeetItem(userBinder))
            }
            else -> {
                Log.d(TAG, "onRSVPStatusChanged: no callback defined for $binderStatus.")
            }
        }
    }

}
