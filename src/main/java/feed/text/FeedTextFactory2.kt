package feed.text

import android.content.Context
import app.res.ResourceIdsMain
import app.resources.StringRes
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.ItemStatusText

// Builds the feed, notification and detail texts for to-do transactions.
class FeedTextFactory2 : TransactionHandler {

    /**
     * The text argument is not read; every call returns a new holder whose icon and badge are both
     * the to-do icon.
     */
    override fun createIcon(text: String?): FeedIcon = NoIconInfo()

    /**
     * Event types 1220 and 1232 go to the shared summary formatter, while 1222 and 1227 pick local
     * strings. Any other type, including 1221 (which the chat and last-feed variants handle),
     * leaves the summary empty, so the label is empty rather than null.
     */
    override fun createActivityFeed(context: Context, feed: BinderFeed): Labeled {
        // This is a var because the assignment branch later replaces it with the assignee's name.
        // For a feed posted by the current user, the localized You string stands in for the actor
        // name.
        var actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
        // It is nullable so it can hold the summary formatter's result; the elvis at the return
        // turns a null into an empty label.
        var userSummary: String? = ""
        val activityEventType = feed.type

        if (activityEventType == 1220 || activityEventType == 1232) {
            userSummary = ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_SHORT)
        } else if (activityEventType == 1222) {
            // An initial status takes priority over steps, so the pending text is shown even when
            // steps exist.
            if (feed.isTransactionStatusInitial) {
                userSummary = context.getString(StringRes.Todo_pending_by, actorName)
            } else {
                if (!feed.activityTransactionSteps.isNullOrEmpty()) {
                    // Only the first step is read, and its assignee supplies the name in the
                    // assigned-to text.
                    val step = feed.activityTransactionSteps[0] as BinderTransaction.Step
                    val assignee = step.assignee
                    // When isMyself2 holds, the Assignee_you string replaces a name; otherwise
                    // ActorNames supplies a fallback name for the assignee.
                    if (assignee.isMyself2) {
                        actorName = context.getString(StringRes.Assignee_you)
                    } else {
                        actorName = ActorNames.getFallbackName(assignee)
                    }
                    userSummary = context.getString(StringRes.Todo_assigned_to_short, actorName)
                } else if (feed.transactionStatus == 30) {
                    userSummary = context.getString(StringRes.Todo_declined_short)
                }
            }
        } else if (activityEventType == 1227) {
            val expiration = feed.expirationDate
            // A date that falls today gets its own text with no date in it. Any other expiration,
            // past or future, is formatted by formatDateMaybeTime with its flag false and inserted
            // into the due-on string.
            if (CountFormatter.isToday(expiration)) {
                userSummary = context.getString(StringRes.Todo_due_today_short)
            } else {
                val expired = DateFormatter.formatDateMaybeTime(expiration, false)
                userSummary = context.getString(StringRes.Todo_due_on_short, expired)
            }
        }

        // The other surfaces wrap their text in their own holder types, which behave the same way.
        return CompactText(userSummary ?: "")
    }

    override fun createDetails(context: Context, title: String?, module: Int): RequestDetails {
        return TodoDetails(context, module)
    }

    /**
     * Returns an empty label whatever the feed and transaction type are.
     */
    override fun createEmptyFeed(context: Context, feed: BinderFeed, transactionType: Int): Labeled {
        return EmptyText()
    }

    override fun createChatFeed(context: Context, feed: BinderFeed): Labeled {
        var actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
        var userSummary: String? = ""
        val activityEventType = feed.type

        if (activityEventType == 1220 || activityEventType == 1232) {
            userSummary = ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_MEDIUM)
        } else if (activityEventType == 1221) {
            userSummary = context.getString(StringRes.Todo_updated_by, actorName)
        } else if (activityEventType == 1222) {
            if (feed.isTransactionStatusInitial) {
                userSummary = context.getString(StringRes.Todo_pending_by_medium, actorName)
            } else {
                if (!feed.activityTransactionSteps.isNullOrEmpty()) {
                    val step = feed.activityTransactionSteps[0] as BinderTransaction.Step
                    val assignee = step.assignee
                    if (assignee.isMyself2) {
                        actorName = context.getString(StringRes.Assignee_you)
                    } else {
                        actorName = ActorNames.getFallbackName(assignee)
                    }
                    userSummary = context.getString(StringRes.Todo_assigned_to_medium, actorName)
                } else if (feed.transactionStatus == 30) {
                    userSummary = context.getString(StringRes.Todo_declined_medium)
                }
            }
        } else if (activityEventType == 1227) {
            val expiration = feed.expirationDate
            if (CountFormatter.isToday(expiration)) {
                userSummary = context.getString(StringRes.Todo_due_today_medium)
            } else {
                val expired = DateFormatter.formatDateMaybeTime(expiration, false)
                userSummary = context.getString(StringRes.Todo_due_on_medium, expired)
            }
        }

        return ShortText(userSummary ?: "")
    }

    /**
     * Same branching as createActivityFeed and createChatFeed, but the long strings also take the
     * transaction title as an extra format argument.
     */
    override fun createLastFeed(context: Context, feed: BinderFeed): Labeled {
        // The transaction is read up front because the long strings for assignment, decline and
        // due dates take its title as an argument.
        val txn = feed.transaction
        var actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
        var userSummary: String? = ""
        val activityEventType = feed.type

        if (activityEventType == 1220 || activityEventType == 1232) {
            userSummary = ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_LONG)
        } else if (activityEventType == 1221) {
            userSummary = context.getString(StringRes.Todo_updated_by, actorName)
        } else if (activityEventType == 1222) {
            if (feed.isTransactionStatusInitial) {
                userSummary = context.getString(StringRes.Todo_pending_by, actorName)
            } else {
                if (!feed.activityTransactionSteps.isNullOrEmpty()) {
                    val step = feed.activityTransactionSteps[0] as BinderTransaction.Step
                    val assignee = step.assignee
                    if (assignee.isMyself2) {
                        actorName = context.getString(StringRes.Assignee_you)
                    } else {
                        actorName = ActorNames.getFallbackName(assignee)
                    }
                    userSummary = context.getString(StringRes.Todo_assigned_to_long, actorName, txn.title)
                } else if (feed.transactionStatus == 30) {
                    userSummary = context.getString(StringRes.Todo_declined_long, txn.title)
                }
            }
        } else if (activityEventType == 1227) {
            val expiration = feed.expirationDate
            if (CountFormatter.isToday(expiration)) {
                userSummary = context.getString(StringRes.Todo_due_today_long, txn.title)
            } else {
                val expired = DateFormatter.formatDateMaybeTime(expiration, false)
                userSummary = context.getString(StringRes.Todo_due_on_long, expired, txn.title)
            }
        }

        return FullText(userSummary ?: "")
    }

    /**
     * The string is chosen by comparing module against the ItemStatusText format constants, and
     * only the long form takes the transaction title. A module that matches none of the three
     * leaves an empty label. The action argument is not read.
     */
    override fun createTakenActionFeed(context: Context, feed: BinderFeed, action: BinderTransaction.StepAction?, module: Int): Labeled {
        val txn = feed.transaction
        val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
        var convoSummary = ""
        if (module == ItemStatusText.FORMAT_LONG) {
            convoSummary = context.getString(StringRes.Todo_module_long, actorName, txn.title)
        } else if (module == ItemStatusText.FORMAT_MEDIUM) {
            convoSummary = context.getString(StringRes.Todo_module_medium, actorName)
        } else if (module == ItemStatusText.FORMAT_SHORT) {
            convoSummary = context.getString(StringRes.Todo_module_short, actorName)
        }

        return ActionText(convoSummary)
    }

    override fun createExpiryFeed(context: Context, txn: BinderTransaction): Labeled {
        // The overdue text is used only when an expiration is set (greater than zero) and
        // CountFormatter reports it as overdue. A zero or negative date, or a date not yet
        // overdue, falls back to the assigned-to-you text.
        val text = if (txn.expirationDate > 0 && CountFormatter.isOverdue(txn.expirationDate)) context.getString(StringRes.Todo_overdue) else context.getString(StringRes.Todo_assigned_to_you)
        return ExpiryText(text)
    }

    override fun createUserNotificationFeed(context: Context, userNotification: UserNotification): Labeled {
        // The label is not computed here; the holder works it out from the notification each time
        // label is read.
        return NotificationStatusText(userNotification, context)
    }

    /**
     * All string getters call getString when they are accessed rather than caching the result.
     */
    private class TodoDetails(private val context: Context, private val module: Int) : RequestDetails {
        /**
         * It starts null and is changed only by setTransaction; none of this class's getters read
         * it.
         */
        private var transaction: BinderTransaction? = null

        override fun setTransaction(transaction: BinderTransaction?) {
            this.transaction = transaction
        }

        override val title: String
            get() = context.getString(StringRes.Review_todo_details)

        override val label: String
            get() = context.getString(StringRes.To_Do_)

        override val newTitle: String
            get() = context.getString(StringRes.new_todo)

        override val editLabel: String
            get() = context.getString(StringRes.Edit_ToDo)

        override val detailsTitle: String
            get() = context.getString(StringRes.Add_details)

        /**
         * The subtitle repeats the To_Do_ label text.
         */
        override val subtitle: String
            get() = label

        override val textResId: Int
            get() {
                if (module == ItemStatusText.FORMAT_LONG) {
                    return StringRes.Todo_assigned_to_long
                } else if (module == ItemStatusText.FORMAT_MEDIUM) {
                    return StringRes.Todo_assigned_to_medium
                } else if (module == ItemStatusText.FORMAT_SHORT) {
                    return StringRes.Todo_assigned_to_short
                }
                return 0
            }
    }

    /**
     * This holder and the four that follow each keep a prebuilt string and return it unchanged;
     * they differ only in type.
     */
    private class CompactText(private val text: String) : Labeled {

        override val label: String
            get() = text
    }

    private class ShortText(private val text: String) : Labeled {

        override val label: String
            get() = text
    }

    private class FullText(private val text: String) : Labeled {

        override val label: String
            get() = text
    }

    private class ActionText(private val text: String) : Labeled {

        override val label: String
            get() = text
    }

    private class ExpiryText(private val text: String) : Labeled {

        override val label: String
            get() = text
    }

    private class EmptyText : Labeled {

        /**
         * The label is always empty, whatever the input.
         */
        private val text = ""

        override val label: String
            get() = text
    }

    private class NoIconInfo : FeedIcon {

        /**
         * Despite the class name, both the icon and the badge resolve to ic_todo.
         */
        override val iconRes: Int get() {
            return ResourceIdsMain.ic_todo
        }

        override val badgeRes: Int get() {
            return ResourceIdsMain.ic_todo
        }
    }

    private class NotificationStatusText(private val userNotification: UserNotification, private val context: Context) : Labeled {
        override val label: String
            get() {
                // Starts empty, so a null locKey or any key other than the four handled ones
                // yields an empty label.
                var label = ""
                val locKey = userNotification.locKey
                if (locKey != null) {
                    when (locKey) {
                        "TRAM" -> label = context.getString(StringRes.Todo_assigned_to_you)
                        "TRBDM" -> label = context.getString(StringRes.Todo_due_soon)
                        "TREM" -> label = context.getString(StringRes.Todo_due_today)
                        "TRADM" -> {
                            // Only this key needs data beyond the key itself: the transaction's
                            // expiration date, formatted with formatDateLong, fills the
                            // due-on-date string.
                            val activityTime = userNotification.transactionExpirationDate
                            val date = DateFormatter.formatDateLong(activityTime)
                            label = context.getString(StringRes.Todo_due_on_date, date)
                        }
                    }
                }
                return label
            }
    }
}
