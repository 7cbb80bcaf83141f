package com.belrazo.mepsdk.binderlist

import android.app.Application
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.AndroidViewModel
import app.feed.CoreManager
import app.feed.RepositoryListener
import app.feed.UserNotificationManager
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl

class NotificationBadgeViewModel(application: Application) :
    AndroidViewModel(application), RepositoryListener<UserNotification> {
    private val notificationManager: UserNotificationManager
    private val notifications: MutableList<UserNotification> = ArrayList()
    val hasUnread = ObservableBoolean()

    companion object NotificationFilter {
        fun shouldDisplay(un: UserNotification): Boolean {
            if (un.isHidden()) return false
            // A notification without a loc key is never shown.
            val locKey = un.getLocKey() ?: return false
            when (locKey) {
                "GIM", "MBM", "SAM", "SHM", "BARM" -> return true
                "BTOM" -> {
                    if (!un.isBoardArchived() && !un.isBoardDeleted()) {
                        val boardType = un.getBoardType()
                        // "BTOM" counts only for a board that is neither archived nor deleted, and
                        // whose type is empty or the workflow type.
                        return boardType.isEmpty() || un.getBoardType() == "BOARD_TYPE_WORKFLOW"
                    }
                    return false
                }
                "GAMM", "GMGM", "MTOM", "SADM", "SBDM", "SDAM", "TADM", "TASM", "TBDM", "TDAM",
                "TRAM", "TREM", "TRPM", "BIRMM", "BORMM", "TRADM", "TRBDM", "TRROM", "UCAIM",
                "UCASM" -> return true
                else -> return false
            }
        }
    }

    private fun updateBadge() {
        // An empty list clears the badge without looking up the current user.
        if (notifications.isEmpty()) {
            hasUnread.set(false)
            return
        }
        val timePrefUnread = MyProfileInteractorImpl.getInstance().getCurrentUser().getNotificationAccessedTime()
        for (item in notifications) {
            // The first item created at or after the read time sets the flag and ends the scan. If
            // none qualifies, the flag ends false. Example: read time 1000 and items created at
            // 900 and 1000 give true, because equal times count as unread.
            if (item.getCreatedTime() >= timePrefUnread) {
                hasUnread.set(true)
                return
            } else {
                hasUnread.set(false)
            }
        }
    }

    override fun onDeleted(p0: MutableCollection<UserNotification>?) {
        // Items are removed by equality. Only items that passed shouldDisplay were ever added, so
        // no filtering is needed here.
        p0?.let { notifications.removeAll(it) }
        updateBadge()
    }

    override fun onCreated(p0: MutableCollection<UserNotification>?) {
        p0?.let { it ->
            notifications.addAll(it.filter { un ->
                NotificationFilter.shouldDisplay(un)
            })
        }
        updateBadge()
    }

    override fun onCleared() {
        super.onCleared()
        notificationManager.removeListener(this)
    }

    override fun onItemsLoaded(p0: MutableCollection<UserNotification>?) {
        p0?.let { it ->
            notifications.addAll(it.filter { un ->
                NotificationFilter.shouldDisplay(un)
            })
        }
        updateBadge()
    }

    override fun onUpdated(p0: MutableCollection<UserNotification>?) {
        // Updates leave the list unchanged and only recompute the badge against the current read
        // time.
        updateBadge()
    }

    init {
        notificationManager = CoreManager.getInstance().getPresenceManager()
        // The registration lasts as long as the view model and is undone in onCleared.
        notificationManager.addListener(this)
    }
}
