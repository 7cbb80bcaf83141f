/*
 * Declares the contract for every handler that HandlerRegistry returns: building Labeled feed
 * texts from transactions, notifications and feeds, and producing request details and icons.
 */
package feed.text

import android.content.Context
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserNotification

interface TransactionHandler {
    fun createExpiryFeed(context: Context, transaction: BinderTransaction): Labeled

    fun createUserNotificationFeed(context: Context, notification: UserNotification): Labeled

    fun createActivityFeed(context: Context, feed: BinderFeed): Labeled

    fun createLastFeed(context: Context, feed: BinderFeed): Labeled

    fun createChatFeed(context: Context, feed: BinderFeed): Labeled

    /**
     * Callers may omit position, which then defaults to 0; an override in an implementing class
     * inherits that default and cannot declare its own.
     */
    fun createDetails(context: Context, value: String?, position: Int = 0): RequestDetails

    fun createEmptyFeed(context: Context, feed: BinderFeed, position: Int): Labeled

    /**
     * action is nullable, so implementations must cope with a feed that has no step action.
     */
    fun createTakenActionFeed(
        context: Context,
        feed: BinderFeed,
        action: BinderTransaction.StepAction?,
        position: Int
    ): Labeled

    fun createIcon(value: String?): FeedIcon
}
