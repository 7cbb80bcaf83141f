/*
 * Callback for loading a board item. On success it navigates to the flow screen for that item; on
 * error it falls back to the meeting details page of the binder.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.helpers.MeetUtils

class SignerBinderCallback(
    private val holder: ActionDetailsViewHolder,
    private val interactor: BinderInteractor,
    private val binder: UserBinder
) : Callback<BoardItem> {
    override fun onError(errorCode: Int, message: String?) {
        MeetUtils.openMeetDetailsPage(holder.itemView.context, binder)
        // The interactor's listeners are cleared after the fallback page is opened.
        interactor.clearListeners()
    }

    override fun onSuccess(item: BoardItem) {
        Navigator.navigateToFlowWithKeyboard(holder.itemView.context, item, false)
        // The listeners are cleared on success as well, after navigation has been started.
        interactor.clearListeners()
    }
}
