/*
 * Sets out what the notification screen asks of its presenter: deleting, clearing, opening
 * entities, and looking up teams and relations. bindScope gives the presenter a coroutine scope
 * before the view attaches.
 */
package com.belrazo.mepsdk.notifications

import app.ui.Presenter
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.model.entity.UserTeam
import kotlinx.coroutines.CoroutineScope

interface NotificationsPresenter : Presenter<NotificationsView, Void> {
    fun deleteNotification(userNotification: UserNotification)
    fun showDeleteConfirmation(userNotification: UserNotification)
    fun onViewDestroyed()
    fun clearAll()
    fun handleEntityAction(entity: EntityBase?, userNotification: UserNotification)
    /**
     * This suspends, so the fragment calls it inside lifecycleScope and treats null as an
     * unavailable team.
     */
    suspend fun getTeamForNotification(userNotification: UserNotification): UserTeam?
    fun findRelation(userId: String): UserRelation?
    fun bindScope(scope: CoroutineScope)
}
