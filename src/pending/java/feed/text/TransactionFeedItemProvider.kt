package feed.text

import android.content.Context
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.DateFormatter
import app.resources.StringRes

/**
 * Creates transaction-related feed items, icons and text labels.
 *
 * Feed types handled by the labels: 1220, 1221, 1222, 1227 and 1232.
 */
object TransactionFeedItemProvider : TransactionHandler {

    /**
     * The key and index are ignored, and every call returns a new item.
     */
    override fun createFeedItem(context: Context, key: String?, index: Int): RequestDetails? {
        return TransactionFeedItem(context)
    }

    override fun createFeedText(context: Context, feed: BinderFeed, index: Int): Labeled? {
        return EmptyFeedText()
    }

    /**
     * The title is ignored, so every feed gets the default style.
     */
    override fun getFeedIcon(title: String?): FeedIcon? {
        return getDefaultStyle()
    }


    override fun createTransactionText(
        context: Context,
        feed: BinderFeed,
        transactionUtils: BinderTransaction.StepAction?,
        index: Int,
    ): Labeled {
        return BlankFeedText()
    }

    override fun createActorText(context: Context, feed: BinderFeed): Labeled {
        return TransactionStatusText(feed, context)
    }

    override fun createDueText(context: Context, feed: BinderFeed): Labeled {
        return TransactionMentionText(feed, context)
    }

    override fun createExpiredText(context: Context, feed: BinderFeed): Labeled {
        return FeedActorText(feed, context)
    }

    override fun createNotificationText(
        context: Context,
        userNotification: UserNotification
    ): Labeled {
        return UserNotificationText(userNotification, context)
    }

    override fun createAssignedText(context: Context, txn: BinderTransaction): Labeled {
        return AssignedTransactionText(txn, context)
    }

    /**
     * The label is always empty, so no text is rendered for it.
     */
    class BlankFeedText : Labeled {

        override fun getLabel(): String {
            return ""
        }
    }

    class AssignedTransactionText(
        private val transaction: BinderTransaction,
        private val context: Context
    ) : Labeled {

        override fun getLabel(): String {
            // An expiration date of zero or less skips the today check and always gives the
            // assigned label.
            return if (transaction.expirationDate > 0 && CountFormatter.isExpiringToday(
                    transaction.expirationDate
                )
            ) {
                context.getString(StringRes.Transaction_due_now)
            } else {
                context.getString(StringRes.Transaction_assigned_to_you)
            }
        }
    }

    class UserNotificationText(
        private val userNotification: UserNotification,
        private val context: Context
    ) : Labeled {

        override fun getLabel(): String {
            // Keys not listed here give an empty label rather than an error.
            return when (userNotification.locKey) {
                "TREM" -> context.getString(StringRes.Transaction_due_today)
                "TRADM" -> {
                    // Only this key's string takes an argument: the expiration date, formatted
                    // long.
                    val dueDate =
                        DateFormatter.formatDateLong(userNotification.transactionExpirationDate)
                    context.getString(StringRes.Transaction_overdue, dueDate)
                }

                "TRBDM" -> context.getString(StringRes.Transaction_due_soon)
                "TRAM" -> context.getString(StringRes.Transaction_assigned_to_you)
                else -> ""
            }
        }

    }

    /**
     * Like BlankFeedText, this always yields an empty label.
     */
    class EmptyFeedText : Labeled {
        override fun getLabel(): String {
            return ""
        }
    }

    class FeedActorText(
        private val feed: BinderFeed,
        private val context: Context
    ) : Labeled {

        override fun getLabel(): String {
            // A confirmed actor is shown as the viewer; otherwise the display name is looked up
            // from the feed.
            val actor = if (feed.isActorConfirmed) {
                context.getString(StringRes.You)
            } else {
                getActorDisplayName(feed)
            }
            return when (feed.type) {
                1221 -> context.getString(StringRes.Actor_transaction_update, actor)
                1220, 1232 -> context.getString(StringRes.Actor_transaction_action, actor)
                1227 -> {
                    context.getString(StringRes.Transaction_expired)
                }

                // A pending transaction gives no label for this type.
                1222 ->
                    if (!feed.isTransactionPending) {
                        val transactionSteps = feed.activityTransactionSteps
                        // An in-progress meeting with at least one step leaves this empty, while
                        // TransactionMentionText lists the step assignees under the same
                        // condition.
                        if (feed.isMeetTransactionInProgress && transactionSteps != null && transactionSteps.isNotEmpty()) {
                            return ""
                        } else {
                            // A missing displayStatus gives an empty label. A status without
                            // "text" inserts optString's empty default into the template.
                            feed.displayStatus?.let {
                                context.getString(StringRes.Transaction_status, it.optString("text"))
                            } ?: ""
                        }
                    } else {
                        ""
                    }

                else -> ""
            }
        }
    }

    class TransactionStatusText(
        private val feed: BinderFeed,
        private val context: Context
    ) : Labeled {

        override fun getLabel(): String {
            return when (feed.type) {
                1222 ->
                    if (!feed.isTransactionPending) {
                        val transactionSteps = feed.activityTransactionSteps
                        // This uses isMeetWithEmptyDisplay, while the other two texts for type
                        // 1222 use isMeetTransactionInProgress.
                        if (feed.isMeetWithEmptyDisplay && transactionSteps != null && transactionSteps.isNotEmpty()) {
                            ""
                        } else {
                            feed.displayStatus?.let {
                                context.getString(StringRes.Transaction_status, it.optString("text"))
                            } ?: ""
                        }
                    } else {
                        ""
                    }

                1227 -> context.getString(StringRes.Transaction_expired)
                else -> ""
            }
        }
    }

    class TransactionMentionText(
        private val feed: BinderFeed,
        private val context: Context
    ) : Labeled {

        override fun getLabel(): String {
            return when (feed.type) {
                1222 ->
                    if (!feed.isTransactionPending) {
                        val transactionSteps = feed.activityTransactionSteps
                        // The non-null and non-empty checks mean the mention list always has at
                        // least one name. For example, steps assigned to A and B give "@A @B".
                        if (feed.isMeetTransactionInProgress && transactionSteps != null && transactionSteps.isNotEmpty()) {
                            // Mention every step assignee as "@name"
                            val colorText = transactionSteps.map {
                                String.format(
                                    "@%s",
                                    ActorNames.getNameForContact(it.assignee)
                                )
                            }.toTypedArray()
                            context.getString(
                                StringRes.Mentioned_assignees,
                                colorText.joinToString(separator = " ")
                            )
                        } else {
                            feed.displayStatus?.let {
                                context.getString(StringRes.Transaction_status, it.optString("text"))
                            } ?: ""
                        }
                    } else {
                        ""
                    }

                1227 -> context.getString(StringRes.Transaction_expired)
                else -> ""
            }
        }
    }

    class TransactionFeedItem(
        private val context: Context
    ) : RequestDetails {
        private var transaction: BinderTransaction? = null

        override fun getTitle(): String {
            TODO("Not yet implemented")
        }

        override fun setTransaction(transaction: BinderTransaction?) {
            this.transaction = transaction
        }


        override fun getLabel(): String {
            return context.getString(StringRes.Transaction)
        }

        override fun getEditLabel(): String {
            TODO("Not yet implemented")
        }

        override fun getDescription(): String {
            TODO("Not yet implemented")
        }

        override fun getDetailText(): String {
            TODO("Not yet implemented")
        }


        override fun getSubtitle(): String {
            // The subtitle repeats the label, so both show the same string.
            return getLabel()
        }


        override fun getTextResId(): Int {
            return 0
        }

    }

}
