/*
 * Builds the text labels and detail objects that feed rows show for transactions, as one stateless
 * singleton implementing TransactionHandler. Each create method ignores most of its arguments and
 * wraps the feed, notification or transaction together with the Context in a small Labeled class.
 * Those classes compute their label in a getter, so every read re-evaluates the current feed
 * fields and resolves a localized string through the Context. Several factories give an empty
 * label, while the others switch on the feed type code and transaction status flags to pick a
 * string resource.
 */
package feed.text

import com.belrazo.mepsdk.util2.ItemStatusText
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
     * Ignores key and index; every call returns a fresh TransactionFeedItem bound only to the
     * Context.
     */
    override fun createDetails(context: Context, key: String?, index: Int): RequestDetails {
        return TransactionFeedItem(context)
    }

    override fun createEmptyFeed(context: Context, feed: BinderFeed, index: Int): Labeled {
        return EmptyFeedText()
    }

    /**
     * The title is not consulted, so every caller receives the same shared defaultStyle instance.
     */
    override fun createIcon(title: String?): FeedIcon {
        return defaultStyle
    }


    /**
     * Taken-action feeds get no text here: the step action and index are ignored and the label is
     * always empty.
     */
    override fun createTakenActionFeed(
        context: Context,
        feed: BinderFeed,
        transactionUtils: BinderTransaction.StepAction?,
        index: Int,
    ): Labeled {
        return BlankFeedText()
    }

    /**
     * Activity, chat and last-feed rows each use a different Labeled class; all three handle types
     * 1222 and 1227 but differ in when the 1222 status line is suppressed.
     */
    override fun createActivityFeed(context: Context, feed: BinderFeed): Labeled {
        return TransactionStatusText(feed, context)
    }

    override fun createChatFeed(context: Context, feed: BinderFeed): Labeled {
        return TransactionMentionText(feed, context)
    }

    override fun createLastFeed(context: Context, feed: BinderFeed): Labeled {
        return FeedActorText(feed, context)
    }

    override fun createUserNotificationFeed(
        context: Context,
        userNotification: UserNotification
    ): Labeled {
        return UserNotificationText(userNotification, context)
    }

    override fun createExpiryFeed(context: Context, txn: BinderTransaction): Labeled {
        return AssignedTransactionText(txn, context)
    }

    /**
     * BlankFeedText and EmptyFeedText behave identically, each returning an empty label.
     */
    class BlankFeedText : Labeled {

        override val label: String get() {
            return ""
        }
    }

    /**
     * Labels a transaction from its expiration date, checked again on every read of label.
     */
    class AssignedTransactionText(
        private val transaction: BinderTransaction,
        private val context: Context
    ) : Labeled {

        override val label: String get() {
            // A non-positive expirationDate counts as having no deadline, so 0 yields the
            // assigned-to-you text without calling isExpiringToday; a positive date also gets that
            // text unless CountFormatter reports it expires today.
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

        override val label: String get() {
            // Chooses a string by the notification's locKey; any key not listed, including null,
            // gives an empty label.
            return when (userNotification.locKey) {
                "TREM" -> context.getString(StringRes.Transaction_due_today)
                "TRADM" -> {
                    // Only this branch reads transactionExpirationDate, formatting it as a long
                    // date that becomes the argument of the overdue string.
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

    class EmptyFeedText : Labeled {
        override val label: String get() {
            return ""
        }
    }

    class FeedActorText(
        private val feed: BinderFeed,
        private val context: Context
    ) : Labeled {

        override val label: String get() {
            // The current user is shown with the localized You string instead of a name; the actor
            // is used only by the 1221, 1220 and 1232 branches.
            val actor = if (feed.isActorMyself) {
                context.getString(StringRes.You)
            } else {
                feed.actorName
            }
            return when (feed.type) {
                1221 -> context.getString(StringRes.Actor_transaction_update, actor)
                1220, 1232 -> context.getString(StringRes.Actor_transaction_action, actor)
                1227 -> {
                    context.getString(StringRes.Transaction_expired)
                }

                // For type 1222 a status appears only after the initial status. Example: not
                // initial, active, two steps gives an empty string; the same status with a null or
                // empty step list formats Transaction_status, or is empty when displayStatus is
                // null.
                1222 ->
                    if (!feed.isTransactionStatusInitial) {
                        val transactionSteps = feed.activityTransactionSteps
                        if (feed.isTransactionStatusActive && transactionSteps != null && transactionSteps.isNotEmpty()) {
                            // This return exits the label getter directly, giving the same empty
                            // string the when branch would.
                            return ""
                        } else {
                            feed.displayStatus?.let {
                                // The status argument is the text key of displayStatus, read with
                                // optString.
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

        /**
         * Unlike FeedActorText, this never names the actor and hides the 1222 status when the
         * display status is empty and steps exist, whether or not the transaction is active.
         */
        override val label: String get() {
            return when (feed.type) {
                1222 ->
                    if (!feed.isTransactionStatusInitial) {
                        val transactionSteps = feed.activityTransactionSteps
                        // Example: a non-initial feed with an empty display status and one step
                        // gives an empty label; with no steps it still formats Transaction_status
                        // from displayStatus.
                        if (feed.hasEmptyDisplayStatus() && transactionSteps != null && transactionSteps.isNotEmpty()) {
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

        override val label: String get() {
            return when (feed.type) {
                1222 ->
                    if (!feed.isTransactionStatusInitial) {
                        val transactionSteps = feed.activityTransactionSteps
                        // Example: active with two steps whose assignees resolve to first and
                        // second produces "@first @second", joined by single spaces into the
                        // Mentioned_assignees string; other cases fall back to the same status
                        // text as the other classes.
                        if (feed.isTransactionStatusActive && transactionSteps != null && transactionSteps.isNotEmpty()) {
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

    /**
     * Detail object for a transaction row; its label and subtitle are both the fixed Transaction
     * string and textResId is 0.
     */
    class TransactionFeedItem(
        private val context: Context
    ) : RequestDetails {
        private var transaction: BinderTransaction? = null

        override val title: String get() {
            TODO("Not yet implemented")
        }

        /**
         * Keeps the last transaction passed, replacing any earlier one; null clears it.
         */
        override fun setTransaction(transaction: BinderTransaction?) {
            this.transaction = transaction
        }


        override val label: String get() {
            return context.getString(StringRes.Transaction)
        }

        override val editLabel: String get() {
            TODO("Not yet implemented")
        }

        override val newTitle: String get() {
            TODO("Not yet implemented")
        }

        override val detailsTitle: String get() {
            TODO("Not yet implemented")
        }


        override val subtitle: String get() {
            return label
        }


        override val textResId: Int get() {
            return 0
        }

    }

}
