/*
 * Declares the callbacks a presenter uses to drive the notification screen: full loads and updates
 * that carry workspaces, incremental added or cleared lists, navigation to meetings, and
 * confirmation dialogs. In the fragment, isSingle switches each confirmation dialog between
 * singular and plural wording.
 */
package com.belrazo.mepsdk.notifications

import app.ui.BaseView
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserNotification

interface NotificationsView : BaseView {

    /**
     * Loads append to the shown list, while onNotificationsUpdated replaces it.
     */
    fun onNotificationsLoaded(
        userNotifications: List<UserNotification>,
        workspaces: List<UserBinder>
    )

    fun onNotificationsUpdated(
        userNotifications: List<UserNotification>,
        workspaces: List<UserBinder>
    )

    fun showDeleteConfirmation(userNotification: UserNotification)
    fun onNotificationsCleared(userNotifications: List<UserNotification>)
    fun onNotificationsAdded(userNotifications: List<UserNotification>)
    fun showClearConfirmDialog(isSingle: Boolean)
    fun showEntityDialog(entity: EntityBase?, userNotification: UserNotification, isSingle: Boolean)
    fun openMeeting(boardItem: BoardItem?)
    fun joinMeeting(meet: UserBinder)
    fun showRemoveDialog(userNotification: UserNotification, isSingle: Boolean)
}
