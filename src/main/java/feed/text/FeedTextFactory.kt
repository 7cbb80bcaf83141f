/*
 * Builds the display text for meeting-request feed entries in several views: activity, chat, last
 * entry, user notification, taken action and expiry. Each create method picks a string resource
 * from the feed's numeric type code, its status and its steps, then resolves it through the
 * Context. It wraps the text in a small Labeled holder. DueDateText is the exception: it resolves
 * its text again each time label is read. Short, medium and long wordings follow the
 * ItemStatusText format constants. No state is kept between calls.
 */
package feed.text

import android.content.Context
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.ItemStatusText
import app.resources.R

class FeedTextFactory : TransactionHandler {
    /**
     * Ignores context, feed and module and always returns a holder whose label is the empty
     * string.
     */
    override fun createEmptyFeed(context: Context, feed: BinderFeed, module : Int): Labeled {
        return EmptyText()
    }

    override fun createActivityFeed(context: Context, feed: BinderFeed): Labeled {
        // Own entries show the "You" string instead of the actor's name; in this method the name
        // appears only in the pending text.
        val actorName = if (feed.isByMe) {
            context.getString(R.string.You)
        } else feed.actorName
        // Stays empty for any type code the when below does not match, so an unknown type gives an
        // empty label rather than an error.
        var result = ""
        // Unlike the chat and last-entry methods, there is no 1221 case here, so that type yields
        // an empty label in the activity view.
        when (feed.type) {
            1227 -> {
                val dueDate = feed.expirationDate
                // A due date that falls today gets the fixed "due today" wording; any other date
                // is formatted and inserted into the "due on" string.
                result = if (CountFormatter.isToday(dueDate)) {
                    context.getString(R.string.Meeting_Request_due_today_short)
                } else {
                    context.getString(
                        R.string.Meeting_Request_due_on_short,
                        DateFormatter.formatDateMaybeTime(dueDate, false)
                    )
                }
            }
            1220,
            1232 -> {
                // Types 1220 and 1232 hand the whole summary to ItemStatusText in short format
                // instead of building it here.
                result = ItemStatusText.getTransactionSummary(
                    feed,
                    ItemStatusText.FORMAT_SHORT
                )
            }
            1222 -> {
                // The initial status always reads as pending with the actor's name, whatever steps
                // the feed has.
                if (feed.isTransactionStatusInitial) {
                    result = context.getString(R.string.Meeting_Request_pending, actorName)
                } else {
                    val steps = feed.activityTransactionSteps
                    // With no steps, only transactionStatus 30 gets the unassigned text; any other
                    // status leaves result empty.
                    if ((steps == null) || steps.isEmpty()) {
                        if (feed.transactionStatus == 30) {
                            result = context.getString(R.string.Meeting_Request_unassigned_short)
                        }
                    } else {
                        // Only the first step's assignee is named; any further steps are ignored.
                        val assignee = feed.activityTransactionSteps[0].assignee
                        // The current user is shown with the "You_assignee" string, and anyone
                        // else by ActorNames' fallback name.
                        val assigneeName = if (assignee.isMyself2) {
                            context.getString(R.string.You_assignee)
                        } else {
                            ActorNames.getFallbackName(assignee)
                        }
                        result = context.getString(R.string.Meeting_Request_assigned_short, assigneeName)
                    }
                }
            }
        }
        return MessageText(result)
    }

    /**
     * Follows the same branching as the activity view but uses the non-short strings and medium
     * summary format, and adds a "created" text for type 1221.
     */
    override fun createChatFeed(context: Context, feed: BinderFeed): Labeled {
        val actorName = if (feed.isByMe) {
            context.getString(R.string.You)
        } else feed.actorName
        var result = ""
        when (feed.type) {
            1221 -> {
                result = context.getString(R.string.Meeting_Request_created, actorName)
            }
            1220,
            1232 -> {
                result = ItemStatusText.getTransactionSummary(
                    feed,
                    ItemStatusText.FORMAT_MEDIUM
                )
            }
            1222 -> {
                if (feed.isTransactionStatusInitial) {
                    result = context.getString(R.string.Meeting_Request_pending, actorName)
                } else {
                    val steps = feed.activityTransactionSteps
                    if ((steps == null) || steps.isEmpty()) {
                        if (feed.transactionStatus == 30) {
                            result = context.getString(R.string.Meeting_Request_unassigned)
                        }
                    } else {
                        val assignee = feed.activityTransactionSteps[0].assignee
                        val assigneeName = if (assignee.isMyself2) {
                            context.getString(R.string.You_assignee)
                        } else {
                            ActorNames.getFallbackName(assignee)
                        }
                        result = context.getString(R.string.Meeting_Request_assigned, assigneeName)
                    }
                }
            }
            1227 -> {
                val dueDate = feed.expirationDate
                result = if (CountFormatter.isToday(dueDate)) {
                    context.getString(R.string.Meeting_Request_due_today)
                } else {
                    context.getString(
                        R.string.Meeting_Request_due_on,
                        DateFormatter.formatDateMaybeTime(dueDate, false)
                    )
                }
            }
        }
        return StatusText(result)
    }


    /**
     * Uses the long wording, which also inserts the transaction title into the unassigned,
     * assigned and due-date texts.
     */
    override fun createLastFeed(context: Context, feed: BinderFeed): Labeled {
        // Read up front for every type, but only the 1222 and 1227 branches use its title.
        val transaction = feed.transaction
        val actorName = if (feed.isByMe) {
            context.getString(R.string.You)
        } else feed.actorName
        var result = ""
        when (feed.type) {
            1221 -> {
                result = context.getString(R.string.Meeting_Request_created, actorName)
            }
            1220,
            1232 -> {
                result = ItemStatusText.getTransactionSummary(
                    feed,
                    ItemStatusText.FORMAT_LONG
                )
            }
            1222 -> {
                if (feed.isTransactionStatusInitial) {
                    result = context.getString(R.string.Meeting_Request_pending, actorName)
                } else {
                    val steps = feed.activityTransactionSteps
                    if ((steps == null) || steps.isEmpty()) {
                        if (feed.transactionStatus == 30) {
                            // Unlike the shorter views, the unassigned text here carries the
                            // transaction title.
                            result = context.getString(R.string.Meeting_Request_unassigned_with_title, transaction.title)
                        }
                    } else {
                        val assignee = feed.activityTransactionSteps[0].assignee
                        val assigneeName = if (assignee.isMyself2) {
                            context.getString(R.string.You_assignee)
                        } else {
                            ActorNames.getFallbackName(assignee)
                        }
                        result = context.getString(R.string.Meeting_Request_assigned_with_title, assigneeName, transaction.title)
                    }
                }
            }
            1227 -> {
                val dueDate = feed.expirationDate
                result = if (CountFormatter.isToday(dueDate)) {
                    context.getString(R.string.Meeting_Request_due_today_with_title, transaction.title)
                } else {
                    context.getString(
                        R.string.Meeting_Request_due_on_with_title,
                        DateFormatter.formatDateMaybeTime(dueDate, false),
                        transaction.title
                    )
                }
            }
        }
        return ReminderText(result)
    }

    /**
     * The notification and context are kept, so the text is built from locKey whenever the label
     * is read, not at creation.
     */
    override fun createUserNotificationFeed(context: Context, feed: UserNotification): Labeled {
        return DueDateText(feed, context)
    }

    override fun createTakenActionFeed(
        context: Context,
        feed: BinderFeed,
        assignee: BinderTransaction.StepAction?,
        module : Int
    ): Labeled {
        // Holds the transaction, not text; only its title is used, and only in the long format.
        val result = feed.transaction
        val actorName = if (feed.isByMe) {
            context.getString(R.string.You)
        } else feed.actorName
        // Only the three ItemStatusText format constants produce text. For example, FORMAT_MEDIUM
        // gives the "sent" string with just the actor name, while FORMAT_LONG adds the title; any
        // other module gives an empty label.
        val label = if (module == ItemStatusText.FORMAT_LONG) {
            context.getString(R.string.Meeting_Request_sent_with_title, actorName, result.title)
        } else if (module == ItemStatusText.FORMAT_MEDIUM) {
            context.getString(R.string.Meeting_Request_sent, actorName)
        } else if (module == ItemStatusText.FORMAT_SHORT) {
            context.getString(R.string.Meeting_Request_sent_short, actorName)
        } else {
            ""
        }
        return SentText(label)
    }

    override fun createExpiryFeed(context: Context, txn: BinderTransaction): Labeled {
        // The expirationDate > 0 check means a zero or negative date always takes the plain
        // "assigned to you" text without asking whether it is today.
        val result =
            if (txn.expirationDate > 0 && CountFormatter.isToday(txn.expirationDate)) context.getString(
                R.string.Meeting_Request_assigned_to_you_due_today
            ) else context.getString(
                R.string.Meeting_Request_assigned_to_you
            )
        return ExpiryText(result)
    }


    /**
     * The key is ignored, so every key gets the same icon provider.
     */
    override fun createIcon(key: String?): FeedIcon {
        return DefaultIconProvider()
    }

    /**
     * The type is ignored; only module reaches the details object, where it selects textResId.
     */
    override fun createDetails(context: Context, type: String?, module: Int): RequestDetails {
        return MeetRequestDetails(context, module)
    }

    /**
     * Its label is always empty, whatever the feed held.
     */
    private class EmptyText : Labeled {
        override val label: String get() {
            return ""
        }
    }

    /**
     * This holder, like StatusText, ReminderText, SentText and ExpiryText, returns the text fixed
     * at construction. The classes differ only in type, which lets callers tell the view apart.
     */
    private class MessageText(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    private class StatusText(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    private class ReminderText(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    /**
     * Maps the notification's locKey to text. "TRADM" inserts the long-formatted expiration date,
     * "TREM" gives the due-today text, "TRBDM" the due-soon text and "TRAM" the assigned text. Any
     * other key gives an empty string.
     */
    private class DueDateText(private val mFeed: UserNotification, private val context: Context) : Labeled {
        override val label: String get() {
            return when (mFeed.locKey) {
                "TRADM" -> {
                    val formattedExpirationDate =
                        DateFormatter.formatDateLong(mFeed.transactionExpirationDate)
                    context.getString(R.string.Meeting_Request_due_on_date, formattedExpirationDate)
                }
                "TREM" -> {
                    context.getString(R.string.Meeting_Request_due_today)
                }
                "TRBDM" -> {
                    context.getString(R.string.Meeting_Request_due_soon)
                }
                "TRAM" -> {
                    context.getString(R.string.Meeting_Request_assigned_to_you)
                }
                else -> {
                    ""
                }
            }
        }

    }

    private class SentText(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }

    }

    private class ExpiryText(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    /**
     * Icon and badge both return the same drawable, for every key.
     */
    private class DefaultIconProvider : FeedIcon {
        override val iconRes: Int get() {
            return R.drawable.icon
        }

        override val badgeRes: Int get() {
            return R.drawable.icon
        }

    }

    /**
     * The titles and labels are fixed strings resolved through the context; module is the only
     * input that changes output, through textResId.
     */
    private class MeetRequestDetails(
        private val context: Context,
        private val module: Int
    ) : RequestDetails {

        private var transaction: BinderTransaction? = null

        override val title: String get() {
            return context.getString(R.string.title_meeting_request_details)
        }

        override val label: String get() {
            return context.getString(R.string.Meeting_Request)
        }

        override val editLabel: String get() {
            return context.getString(R.string.edit_meeting_request)
        }

        /**
         * Subtitle mirrors label, so changing the label string changes both.
         */
        override val subtitle: String get() {
            return label
        }

        override val textResId: Int get() {
            // Mirrors the module mapping in createTakenActionFeed. An unknown module returns 0, which is
            // not a valid resource id, so callers must check before resolving it.
            val result = if (module == ItemStatusText.FORMAT_LONG) {
                R.string.Meeting_Request_assigned_with_title
            } else if (module == ItemStatusText.FORMAT_MEDIUM) {
                R.string.Meeting_Request_assigned
            } else if (module == ItemStatusText.FORMAT_SHORT) {
                R.string.Meeting_Request_assigned_short
            } else {
                0
            }
            return result
        }

        /**
         * RequestDetails.withTransaction calls this and returns the same instance, so a caller can
         * set the transaction and keep using the object in one expression.
         */
        override fun setTransaction(transaction: BinderTransaction?) {
            this.transaction = transaction
        }

        override val newTitle: String get() {
            return context.getString(R.string.New_Meeting_Request)
        }

        override val detailsTitle: String get() {
            return context.getString(R.string.section_meeting_request_details)
        }
    }
}
