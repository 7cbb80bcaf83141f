/*
 * Turns a row's BinderTag action into meet operations. performAction switches on the action code.
 * For codes 0, 1 and 4, a joinMeetListener set on the client delegate takes precedence and just
 * receives a MeetItem; otherwise the helper acts itself. Binders with vendorServiceType 1 go to
 * their Zoom URLs, other starts go to viewModel.startMoxoMeet, and other joins pass through
 * handleBinderClick, which ends in an audio call or viewModel.joinMeet.
 */
package com.belrazo.mepsdk.meetcalendar

import android.content.Context
import android.content.DialogInterface
import app.ApplicationDelegate
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.calendar.BinderViewHolder
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.meet.MeetItem
import com.belrazo.mepsdk.util2.BinderLauncher
import com.belrazo.util.Log
import app.livechat.MEPClientDelegate
import app.resources.MepClient
import app.resources.StringRes

class MeetListItemHelper(private val context: Context, private val viewModel: MeetListViewModel) {

    /**
     * Refuses while the system phone is in use, showing the alert on the application context
     * rather than this helper's context; otherwise the view model joins the audio call.
     */
    private fun startOrJoinCall(binder: UserBinder) {
        if (AndroidUtils.isPhoneInUse(context)) {
            Log.w("MeetListItemHelper","startOrJoinCall: in system phone call, cannot start/join call")
            MXAlertDialog.showAlert(
                ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringById(StringRes.phone_call_in_progress),
                null,
            )
            return
        }
        viewModel.joinAudioCall(binder)
    }

    /**
     * For vendor type 1, the join URL is sent as an invitation to the meet's original board before
     * the start URL is launched. validMeet reaches startMoxoMeet unchanged: false from code 0 and
     * true from code 4.
     */
    private fun handleStartMeet(binder: UserBinder, validMeet: Boolean) {
        if (binder.vendorServiceType == 1) {
            Log.d("MeetListItemHelper", "handleStartMeet: start zoom meeting")
            MeetUtils.sendZoomInvitation(context, binder.meetOriginalBoardId, binder.vendorJoinMeetUrl, null)
            UiUtils.launchZoomUrl(context, binder.vendorStartMeetUrl, false)
            return
        }
        viewModel.startMoxoMeet(binder, validMeet)
    }

    private fun handleBinderClick(binder: UserBinder?) {
        binder ?: return

        // This check runs first, so a blocked click leaves the binder untouched by removeBinder.
        if (LiveMeetManager.isMeetInProgress()) {
            MeetUtils.showMeetStatusAlert(true)
            return
        }

        MeetUtils.removeBinder(binder)

        // When BinderLauncher reports that it opened the binder, no call or meet is joined.
        if (BinderLauncher.openBinder(binder, context)) {
            return
        }

        if (binder.isCallFlagged) {
            startOrJoinCall(binder)
        } else {
            viewModel.joinMeet(binder)
        }
    }

    /**
     * A null action or a code outside 0 to 5 matches no branch and does nothing.
     */
    fun performAction(action: BinderViewHolder.BinderTag?) {
        Log.d("MeetListItemHelper", "performAction: action=$action")
        when (action?.action) {
            0 -> {
                // Throws ClassCastException if the client delegate is not MEPClientDelegate.
                val client = MepClient.getClientDelegate() as MEPClientDelegate
                val callback = client.joinMeetListener
                if (callback != null) {
                    Log.i("MeetListItemHelper", "Click start button: notify callback")
                    callback.call(null, MeetItem(action.binder))
                } else {
                    // If confirmStartEarly returns true, the start is left to its dialog listener;
                    // if it returns false, the meet starts at once.
                    if (!MeetUtils.confirmStartEarly(
                            action.binder,
                            context,
                            DialogInterface.OnClickListener { _, _ ->
                                handleStartMeet(action.binder, false)
                            })
                    ) {
                        handleStartMeet(action.binder, false)
                    }
                }
            }
            1 -> {
                val client = MepClient.getClientDelegate() as MEPClientDelegate
                val callback = client.joinMeetListener
                if (callback != null) {
                    Log.i("MeetListItemHelper", "Click join button: notify callback")
                    callback.call(null, MeetItem(action.binder))
                } else {
                    //perform join call or meeting
                    if (action.binder.vendorServiceType == 1) {
                        Log.d("MeetListItemHelper", "joinMeet: join zoom meeting")
                        UiUtils.launchZoomUrl(context, action.binder.vendorJoinMeetUrl, true)
                    } else {
                        handleBinderClick(action.binder)
                    }
                }
            }
            // Unlike code 0, this code asks for no early-start confirmation and passes validMeet
            // as true.
            4 -> {
                val client = MepClient.getClientDelegate() as MEPClientDelegate
                val callback = client.joinMeetListener
                if (callback != null) {
                    Log.i("MeetListItemHelper", "Click start button: notify callback")
                    callback.call(null, MeetItem(action.binder))
                } else {
                    handleStartMeet(action.binder, true)
                }
            }
            // These three codes skip the joinMeetListener check.
            2 -> UiUtils.exitFloatingWindow()
            3 -> viewModel.acceptMeet(action.binder)
            5 -> viewModel.declineMeet(action.binder)
        }
    }
}
