@file:JvmName("TimelineUtils")

package com.belrazo.mepsdk.timeline

import android.content.Context
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import dialog.AlertDialogBuilder
import app.resources.StringRes

/**
 * Displays an alert dialog with a fixed message and a positive button.
 *
 * @param ctx The context in which the dialog should be displayed.
 */
fun showErrorDialog(ctx: Context) {
    AlertDialogBuilder(ctx)
        .withMessage(StringRes.alert_message)
        .setPositiveButton(StringRes.button_ok, null)
        .showDialog()
}

/**
 * Checks if the number of flagged chats has reached the limit of 5.
 *
 * @return true if there are 5 or more flagged chats, false otherwise.
 */
fun isMeetingLimitReached(): Boolean {
    // Counting stops as soon as the fifth flagged chat is seen, so the rest of the list is not
    // scanned.
    var count = 0
    UserBinderObserver.getChats().forEach {
        if (it.flag) {
            count++
            if (count >= 5) {
                return true
            }
        }
    }
    return false
}

/**
 * Returns false for a null binder or a user who is not internal. Otherwise the binder must be a
 * relation, conversation, board type 100 or standard binder, and not archived.
 */
fun canManageBinder(binder: UserBinder?): Boolean {
    val user2: User2 = MyProfileInteractorImpl.getInstance().currentUser
    val isInternalUser = user2.isInternal;

    if (isInternalUser && binder?.let {
            (it.isRelation || it.isConversation ||
                    it.isBoardType100 || it.isStandard) && !it.isArchive
        } == true) {
        return true
    } else {
        return false
    }
}
