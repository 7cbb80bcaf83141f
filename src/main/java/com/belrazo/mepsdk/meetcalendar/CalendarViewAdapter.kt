/*
 * Adapts InviteeView for a calendar screen and keeps only a Context. Fourteen callbacks do
 * nothing, while the other six turn presenter calls into navigation, progress indicators or an
 * alert. The mapping follows what each body does, not its name: showMember starts an audio call,
 * showMessage opens live meet, hideLoading raises an alert and showEmpty shows a progress
 * indicator.
 */
package com.belrazo.mepsdk.meetcalendar

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.meet.MeetItem
import com.belrazo.mepsdk.schedule.InviteeView
import com.belrazo.mepsdk.user.UserContactAdapter
import dialog.AlertDialogBuilder
import app.pdf.form.BinderInfo
import app.pdf.form.TimestampedFlags
import app.resources.StringRes
import java.util.Date

class CalendarViewAdapter(private val context: Context) : InviteeView {
    override fun showInvitees(invitees: InviteesVO?) {
    }

    override fun showDate(date: Date?) {
    }

    override fun showMembers(list: MutableList<UserBinder>?) {
    }

    override fun showToast(status: String?) {

    }

    override fun showSelectedMembers(list: MutableList<UserBinder>?) {

    }

    /**
     * A null binder does nothing; otherwise the binder's board item, wrapped as a
     * UserContactAdapter under call_peer_user, travels with a MeetItem to the audio-call screen.
     */
    override fun showMember(binder: UserBinder?) {
        Log.d("CalendarViewAdapter", "navigateToAudioCall: ")
        binder?.let {
            val bundle = Bundle()
            val contact = UserContactAdapter(it.boardItem)
            bundle.putParcelable("call_peer_user", contact)
            Navigator.navigateToAudioCall(context, MeetItem(it), bundle)
        }

    }

    override fun showRecentFiles(files: MutableList<BinderInfo>?, currentPage: Int) {
    }

    override fun showProgress() {
        ProgressHelper.showSimple(context)
    }

    override fun hideProgress() {
        ProgressHelper.dismiss2()
    }

    override fun showFiles(files: MutableList<BinderInfo>?, currentPage: Int) {
    }

    override fun clearInvitees() {
    }

    override fun showSearchResults(list: MutableList<UserBinder>?) {
    }

    override fun addBinder(binder: UserBinder?) {

    }

    /**
     * The msg argument is never read, and an empty Bundle is passed when opening live meet mode.
     */
    override fun showMessage(msg: String?) {
        Log.d("CalendarViewAdapter", "navigateToMeet: ")
        val bundle = Bundle()
        Navigator.openLiveMeetMode2Default(context, bundle)
    }

    override fun showError(errMsg: String?) {
    }

    override fun showLoading() {
    }

    /**
     * The alert is not cancelable and its positive button carries no listener, so tapping it runs
     * none of this class's code.
     */
    override fun hideLoading() {
        val builder = AlertDialogBuilder(context)
        builder.setTitle(StringRes.alert_title)
            .setMessage(StringRes.alert_message)
            .setPositiveButton(StringRes.positive_button, null).setCancelable(false)
        builder.show()
    }

    /**
     * Shows a progress indicator with the progress message text, separate from the simple one that
     * showProgress uses.
     */
    override fun showEmpty() {
        ProgressHelper.show(context, context.getString(StringRes.progress_message))
    }

    override fun showRecentTemplates(
        status: MutableList<TimestampedFlags>?,
        currentPage: Int
    ) {

    }

    override fun showTemplates(status: MutableList<TimestampedFlags>?, currentPage: Int) {
    }
}
