/*
 * Turns a file-request transaction feed into display text for the activity list, chat,
 * last-message preview, taken-action line, expiry status and push notifications. The text builders
 * choose a string resource by the feed's numeric type and, where a format applies, by
 * ItemStatusText.FORMAT_LONG, FORMAT_MEDIUM or FORMAT_SHORT. Each builder wraps the result in a
 * small Labeled holder. For feed types 1220 and 1232, buildAssigneeMessage derives the recipient
 * text from the steps of the activity transaction. The factory has no fields, so calls can come in
 * any order; only TransactionDetails keeps a transaction, set through setTransaction.
 */
package feed.text

import android.content.Context

import app.res.ResourceIdsMain
import app.resources.StringRes

import binder.steps.StepRowViews

import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.ItemStatusText
import com.belrazo.util.Log

/**
 * Implements TransactionHandler with no fields of its own, so repeated calls on one instance do
 * not affect each other.
 */
class FileRequestFactory : TransactionHandler {

    /**
     * Builds the recipient message from the steps that share the first step's order number.
     * Returns "" when the feed has no activity transaction, or when that transaction has no
     * steps.
     */
    private fun buildAssigneeMessage(feed: BinderFeed, type: Int): String {
        val txn = feed.getActivityTransaction()
        return if (txn != null && txn.steps.isNotEmpty()) {
            val byOrder = txn.steps.groupBy { it.orderNumber } // 按 order
            // groupBy always puts steps[0] under its own order number, so this lookup finds a list
            // of at least one step and the !! uses below have a value.
            val orderedSteps = byOrder[txn.steps[0].orderNumber] // 第一个 step 的 order
            // isOrdered is true when any step in that first order group has assignee.isMyself2
            // set; only the two- and many-recipient builders receive it.
            val isOrdered = orderedSteps?.any { it.assignee.isMyself2 } ?: false
            val size = orderedSteps?.size
            // Worked example: order numbers [1, 1, 2] group into {1: [s0, s1], 2: [s2]}, so size
            // is 2 and the two-recipient text is built; [1, 2] gives size 1. Size 0 cannot occur,
            // so the else branch covers three or more steps.
            if (size == 1) {
                ItemStatusText.getSingleRecipientMessage(
                    feed.getTransaction(),
                    orderedSteps!![0].assignee,
                    type
                )
            } else if (size == 2) {
                // The message builders receive feed.getTransaction(), while the steps came from
                // feed.getActivityTransaction(). Only the first assignee of the pair is passed
                // here.
                ItemStatusText.getTwoRecipientsMessage(
                    feed.getTransaction(),
                    isOrdered,
                    orderedSteps!![0].assignee,
                    type
                )
            } else {
                // Assignees are passed in the order their steps appear in txn.steps, because
                // groupBy keeps encounter order inside each group.
                ItemStatusText.getManyRecipientsMessage(
                    feed.getTransaction(),
                    isOrdered,
                    orderedSteps!!.map { step -> step.assignee },
                    type
                )
            }
        } else {
            ""
        }
    }

    /**
     * title is ignored; the returned details object picks its template id from type.
     */
    override fun createDetails(ctx: Context, title: String?, type: Int): RequestDetails {
        return TransactionDetails(ctx, type)
    }

    /**
     * context, feed and type are unused, and the label is always the empty string.
     */
    override fun createEmptyFeed(context: Context, feed: BinderFeed, type: Int): Labeled {
        return EmptyFeed()
    }

    /**
     * title is unused; the same icon is returned whatever is passed.
     */
    override fun createIcon(title: String?): FeedIcon {
        return IconInfo()
    }

    override fun createTakenActionFeed(
        ctx: Context,
        feed: BinderFeed,
        stepAction: BinderTransaction.StepAction?,
        type: Int
    ): Labeled {
        val txn: BinderTransaction = feed.getTransaction()
        // The current user is shown with the localized You string rather than their own name; the
        // other builders below follow the same rule for their sender.
        val name =
            if (feed.isActorMyself) ctx.getString(StringRes.You) else feed.actorName
        // sameCount picks between singular and plural wording. Only exactly 1 takes the singular
        // strings. Any other value, including 0, takes the plural strings with the count inserted;
        // for example, 3 with FORMAT_MEDIUM gives user_submitted_x_files(name, 3).
        val sameCount: Int = ItemStatusText.countPreviousTransactions(feed, txn)
        var text = ""
        // The safe call makes a null stepAction, like any action type other than the literal
        // "ACTION_TYPE_UPLOAD", fall through to the completed-request wording.
        if (stepAction?.type == "ACTION_TYPE_UPLOAD") {
            if (sameCount == 1) {
                // A type outside the three FORMAT constants matches no branch here or below, so
                // the label stays empty.
                if (type == ItemStatusText.FORMAT_LONG) {
                    text =
                        ctx.getString(StringRes.user_submitted_1_file_title, name, txn.getTitle())
                } else if (type == ItemStatusText.FORMAT_MEDIUM) {
                    text = ctx.getString(StringRes.user_submitted_1_file, name)
                } else if (type == ItemStatusText.FORMAT_SHORT) {
                    text = ctx.getString(StringRes.user_submitted_1_file_short, name)
                }
            } else {
                if (type == ItemStatusText.FORMAT_LONG) {
                    text =
                        ctx.getString(StringRes.user_submitted_x_files_title, name, sameCount, txn.getTitle())
                } else if (type == ItemStatusText.FORMAT_MEDIUM) {
                    text = ctx.getString(StringRes.user_submitted_x_files, name, sameCount)
                } else if (type == ItemStatusText.FORMAT_SHORT) {
                    text = ctx.getString(StringRes.user_submitted_x_files_short, name, sameCount)
                }
            }
        } else {
            if (type == ItemStatusText.FORMAT_LONG) {
                text = ctx.getString(StringRes.user_completed_File_Request_title, name, txn.getTitle())
            } else if (type == ItemStatusText.FORMAT_MEDIUM) {
                text = ctx.getString(StringRes.user_completed_a_File_Request, name)
            } else if (type == ItemStatusText.FORMAT_SHORT) {
                text = ctx.getString(StringRes.user_completed_this_File_Request, name)
            }
        }
        Log.d("FileRequestFactory", "takenActionFeed msg = $text")
        return TakenActionFeed(text)
    }

    /**
     * Builds the short text variants, which carry neither the transaction title nor, for assignee
     * text, the long format.
     */
    override fun createActivityFeed(context: Context, feed: BinderFeed): Labeled {
        var msg = ""
        val sender =
            if (feed.isActorMyself) context.getString(StringRes.You) else feed.actorName
        // Feed types not listed here, including 1221, which the chat and last builders handle,
        // leave msg as the empty string.
        when (feed.getType()) {
            1220 -> msg =
                buildAssigneeMessage(
                    feed,
                    ItemStatusText.FORMAT_SHORT
                )
            1222 -> {
                // While the transaction status is initial, the text only reports that the sender
                // updated the request, and the steps are not read.
                if (feed.isTransactionStatusInitial) {
                    msg = context.getString(StringRes.user_updated_File_Request, sender)
                } else {
                    // Only the first step decides the wording, even when the transaction has
                    // several.
                    val steps = feed.getActivityTransactionSteps()
                    if (!steps.isNullOrEmpty()) {
                        val step = steps[0]
                        val assignee = step.assignee
                        // For an assignee who is not the current user, the name comes from
                        // ActorNames.getFallbackName.
                        val displayName =
                            if (assignee.isMyself2) context.getString(StringRes.you_assignee) else
                                ActorNames.getFallbackName(
                                    assignee
                                )

                        val actions = step.actions
                        // If the step has no actions, or its actions include no upload, the text
                        // is in-progress. If it has an upload action, the text is for-you when the
                        // assignee is the current user, otherwise for-assignee with displayName.
                        if (!actions.isNullOrEmpty()) {
                            msg = if (com.belrazo.mepsdk.action.hasUploadAction(step)) {
                                if (assignee.isMyself2) context.getString(StringRes.File_Request_for_you_short) else context.getString(
                                    StringRes.File_Request_for_assignee_short,
                                    displayName
                                )
                            } else {
                                context.getString(StringRes.File_Request_in_progress_short)
                            }
                        } else {
                            msg = context.getString(StringRes.File_Request_in_progress_short)
                        }
                    } else {
                        // With no steps, text is produced only when transactionStatus equals 30;
                        // any other status leaves msg empty.
                        if (feed.transactionStatus == 30) {
                            msg = context.getString(StringRes.File_Request_without_steps_short)
                        }
                    }
                }
            }
            1232 -> msg = buildAssigneeMessage(
                feed,
                ItemStatusText.FORMAT_SHORT
            )
            1227 -> {
                val expiredDate = feed.getExpirationDate()
                // Once CountFormatter.isExpired reports the date expired, the due-today text is
                // shown; otherwise the date is formatted by formatDateMaybeTime with false as its
                // second argument.
                if (CountFormatter.isExpired(expiredDate)) {
                    msg = context.getString(StringRes.File_Request_due_today_short)
                } else {
                    msg = context.getString(
                        StringRes.File_Request_due_date_short,
                        DateFormatter.formatDateMaybeTime(expiredDate, false)
                    )
                }
            }
        }
        Log.d("FileRequestFactory", "activity msg = $msg")
        return ActivityFeed(msg)
    }

    /**
     * Same branch structure as createActivityFeed, with medium-length strings, plus the 1221
     * changed-request text.
     */
    override fun createChatFeed(context: Context, feed: BinderFeed): Labeled {
        var msg = ""
        val sender =
            if (feed.isActorMyself) context.getString(StringRes.You) else feed.actorName
        when (feed.getType()) {
            1220 -> msg =
                buildAssigneeMessage(
                    feed,
                    ItemStatusText.FORMAT_MEDIUM
                )
            // Unlike the activity builder, 1221 is handled here, naming the sender.
            1221 -> msg =
                context.getString(StringRes.user_changed_File_Request, sender)
            1222 -> {
                if (feed.isTransactionStatusInitial) {
                    msg = context.getString(StringRes.user_updated_File_Request, sender)
                } else {
                    val steps = feed.getActivityTransactionSteps()
                    if (!steps.isNullOrEmpty()) {
                        val step = steps[0]
                        val assignee = step.assignee
                        val displayName =
                            if (assignee.isMyself2) context.getString(StringRes.you_assignee) else
                                ActorNames.getFallbackName(
                                    assignee
                                )

                        val actions = step.actions
                        if (!actions.isNullOrEmpty()) {
                            msg = if (com.belrazo.mepsdk.action.hasUploadAction(step)) {
                                if (assignee.isMyself2) context.getString(StringRes.File_Request_for_you) else context.getString(
                                    StringRes.File_Request_for_assignee,
                                    displayName
                                )
                            } else {
                                context.getString(StringRes.File_Request_in_progress)
                            }
                        } else {
                            msg = context.getString(StringRes.File_Request_in_progress)
                        }
                    } else {
                        if (feed.transactionStatus == 30) {
                            msg = context.getString(StringRes.File_Request_without_steps)
                        }
                    }
                }
            }
            1227 -> {
                val expiredDate = feed.getExpirationDate()
                if (CountFormatter.isExpired(expiredDate)) {
                    msg = context.getString(StringRes.File_Request_due_today)
                } else {
                    msg =
                        context.getString(
                            StringRes.File_Request_due_date,
                            DateFormatter.formatDateMaybeTime(expiredDate, false)
                        )
                }
            }
            1232 -> msg = buildAssigneeMessage(
                feed,
                ItemStatusText.FORMAT_MEDIUM
            )
        }
        Log.d("FileRequestFactory", "chatFeed msg = $msg")
        return ChatFeed(msg)
    }

    /**
     * Builds the long variants; the transaction is fetched once so that each branch can insert its
     * title.
     */
    override fun createLastFeed(context: Context, feed: BinderFeed): Labeled {
        var msg = ""
        val txn: BinderTransaction = feed.getTransaction()
        val sender =
            if (feed.isActorMyself) context.getString(StringRes.You) else feed.actorName
        when (feed.getType()) {
            1220 -> msg =
                buildAssigneeMessage(
                    feed,
                    ItemStatusText.FORMAT_LONG
                )
            1221 -> msg =
                context.getString(StringRes.user_changed_File_Request, sender)
            // Both due-date texts here append the transaction title after the date or status.
            1227 -> {
                val expiredDate = feed.getExpirationDate()
                if (CountFormatter.isExpired(expiredDate)) {
                    msg = context.getString(StringRes.File_Request_due_today_title, txn.getTitle())
                } else {
                    msg = context.getString(StringRes.File_Request_due_date_title,
                        DateFormatter.formatDateMaybeTime(expiredDate, false), txn.getTitle())
                }
            }
            1222 -> {
                if (feed.isTransactionStatusInitial) {
                    msg = context.getString(StringRes.user_updated_File_Request, sender)
                } else {
                    val steps = feed.getActivityTransactionSteps()
                    if (!steps.isNullOrEmpty()) {
                        val step = steps[0]
                        val assignee = step.assignee
                        val displayName =
                            if (assignee.isMyself2) context.getString(StringRes.you_assignee) else
                                ActorNames.getFallbackName(
                                    assignee
                                )

                        val actions = step.actions
                        if (!actions.isNullOrEmpty()) {
                            // The same upload, no-action and self-assignee rules as the short and
                            // medium builders apply, but each string also receives txn.getTitle().
                            msg = if (com.belrazo.mepsdk.action.hasUploadAction(step)) {
                                if (assignee.isMyself2) context.getString(
                                    StringRes.File_Request_for_you_title,
                                    txn.getTitle()
                                ) else context.getString(
                                    StringRes.File_Request_for_assignee_title,
                                    displayName,
                                    txn.getTitle()
                                )
                            } else {
                                context.getString(StringRes.File_Request_in_progress_title, txn.getTitle())
                            }
                        } else {
                            msg = context.getString(StringRes.File_Request_in_progress_title, txn.getTitle())
                        }
                    } else {
                        // Empty steps produce text only for transactionStatus 30, matching the
                        // other two builders.
                        if (feed.transactionStatus == 30) {
                            msg = context.getString(StringRes.File_Request_without_steps_title, txn.getTitle())
                        }
                    }
                }
            }
            1232 -> msg = buildAssigneeMessage(
                feed,
                ItemStatusText.FORMAT_LONG
            )
        }
        Log.d("FileRequestFactory", "lastFeed msg = $msg")
        return LastFeed(msg)
    }

    /**
     * The notification holder keeps ctx and resolves its text each time label is read.
     */
    override fun createUserNotificationFeed(ctx: Context, userNotification: UserNotification): Labeled {
        return UserNotificationFeed(userNotification, ctx)
    }

    /**
     * Checks run in a fixed priority: overdue first, then any step with status 50, then the first
     * unfinished assignable step; if none applies, the label is empty.
     */
    override fun createExpiryFeed(context: Context, txn: BinderTransaction): Labeled {
        var msg = ""
        // An expiration date of zero or below skips the overdue test entirely, so such a
        // transaction can only reach the step-based texts.
        if (txn.getExpirationDate() > 0 && CountFormatter.isOverdue(txn.getExpirationDate())) {
            msg = context.getString(StringRes.File_Request_overdue)
        } else {
            val step: BinderTransaction.Step? =
                txn.steps.firstOrNull { it.status == 50 }
            if (step != null) {
                msg = context.getString(StringRes.File_Request_canceled)
            } else {
                val stepNotFinished =
                    txn.steps.firstOrNull { StepRowViews.isAssignable(it.assignee) && !it.isFinished }
                if (stepNotFinished != null) {
                    msg =
                        if (com.belrazo.mepsdk.action.hasUploadAction(stepNotFinished)) {
                            context.getString(StringRes.File_Request_for_you)
                        } else {
                            context.getString(StringRes.File_Request_waiting_for_review)
                        }
                }
            }
        }
        return StatusFeed(msg)
    }

    /**
     * Holds text fixed at construction. TakenActionFeed, ActivityFeed, ChatFeed and LastFeed below
     * have the same shape and differ only in type.
     */
    class StatusFeed(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    /**
     * The text never changes, so label is always the empty string.
     */
    class EmptyFeed : Labeled {
        private val text = ""
        override val label: String get() {
            return text
        }
    }

    internal class TakenActionFeed(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    internal class ActivityFeed(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    internal class ChatFeed(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    internal class LastFeed(private val text: String) : Labeled {
        override val label: String get() {
            return text
        }
    }

    internal class UserNotificationFeed(private val userNotification: UserNotification, private val ctx: Context) : Labeled {

        /**
         * The text is recomputed on every read from the notification's locKey; keys not matched
         * below return the empty string.
         */
        override val label: String get() {
            var r = ""
            when (userNotification.locKey) {
                "TRBDM" -> r = ctx.getString(StringRes.File_Request_due_soon)
                "TRADM" -> {
                    // The date shown comes from the notification's own transactionExpirationDate,
                    // formatted with formatDateLong.
                    val formattedDate: String =
                        DateFormatter.formatDateLong(userNotification.transactionExpirationDate)
                    r = ctx.getString(StringRes.File_Request_due_on_date, formattedDate)
                }
                "TREM" -> r = ctx.getString(StringRes.File_Request_due_today)
                "TRAM" -> if (userNotification.extendedLocKey == "TRAM_FILE_REQUEST"
                ) r = ctx.getString(StringRes.File_Request_for_you) else if (userNotification.extendedLocKey == "TRAM_FILE_REQUEST_REVIEW"
                ) r = ctx.getString(StringRes.File_Request_waiting_for_review)
            }
            // For the TRAM key, text is produced only for the two extendedLocKey values compared
            // above; any other value returns the empty string.
            return r
        }
    }

    /**
     * The icon and the badge getters return the same resource id.
     */
    internal class IconInfo() : FeedIcon {
        override val iconRes: Int get() {
            return ResourceIdsMain.ic_file_request
        }

        override val badgeRes: Int get() {
            return ResourceIdsMain.ic_file_request
        }
    }

    class TransactionDetails(private val ctx: Context, private val type: Int) : RequestDetails {
        /**
         * Holds whatever setTransaction last passed, including null; it starts as null.
         */
        private var transaction: BinderTransaction? = null

        /**
         * Maps the format type to the matching assignee template id; any other type returns 0.
         */
        override val textResId: Int get() {
            return when (this.type) {
                ItemStatusText.FORMAT_LONG -> StringRes.File_Request_for_assignee_title
                ItemStatusText.FORMAT_MEDIUM -> StringRes.File_Request_for_assignee
                ItemStatusText.FORMAT_SHORT -> StringRes.File_Request_for_assignee_short
                else -> 0
            }
        }

        override fun setTransaction(txn: BinderTransaction?) {
            this.transaction = txn
        }

        /**
         * Each text getter resolves its string from ctx on every read rather than caching it.
         */
        override val title: String get() {
            return ctx.getString(StringRes.review_file_request_details)
        }

        override val label: String get() {
            return ctx.getString(StringRes.File_Request)
        }

        override val editLabel: String get() {
            return ctx.getString(StringRes.edit_file_request)
        }

        /**
         * The subtitle is the same text as label.
         */
        override val subtitle: String get() {
            return label
        }

        override val newTitle: String get() {
            return ctx.getString(StringRes.New_File_Request)
        }

        override val detailsTitle: String get() {
            return ctx.getString(StringRes.Describe_your_file_request)
        }
    }
}
