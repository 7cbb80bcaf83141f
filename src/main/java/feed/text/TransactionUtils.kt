/*
 * Shared feed helpers: a fallback icon style, plus BinderFeed extensions that give its first log,
 * its first step and the name to show for its actor.
 */
package feed.text

import app.feed.CoreManager
import app.res.ResourceIdsMain
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.ItemStatusText

/**
 * Built once, on first access; both resource ids are read through getters on each use.
 */
val defaultStyle by lazy {
    return@lazy object : FeedIcon {
        override val iconRes: Int
            get() = ResourceIdsMain.defaultIconRes
        override val badgeRes: Int
            get() = ResourceIdsMain.defaultBadgeRes
    }
}

/**
 * Null when the step log list is null or empty.
 */
val BinderFeed.firstAttachmentOf get() = transactionStepLogs?.firstOrNull()

/**
 * Shows the current group's name instead of the actor's own when the actor is a board group user
 * on an org public board.
 */
val BinderFeed.actorName: String get() = if (actor2.isBoardGroupUser && userBoard.isOrgPublicBoard)
    CoreManager.getInstance().userManager.currentGroup.name
else
    ActorNames.getActorNameFromFeed(this)

val BinderFeed.firstRecordOf get() = activityTransactionSteps?.firstOrNull()
