/*
 * Turns feed entries, transactions and user notifications into display strings, icons and detail
 * labels. Each item takes one of two paths: one subtype string has its own resources, and every
 * other subtype, including null, gets generic wording that names the app. Each create method
 * returns a small anonymous object whose getters read the captured Context and source object on
 * every access, so the text follows the data at read time rather than at creation. The generic
 * branches of the feed builders get the app name by calling createDetails for the subtype and
 * reading its label, so they inherit that label's fallback rule. Format constants from
 * ItemStatusText pick long, medium or short wording, and an unmatched format or feed type yields
 * an empty string. The companion adds static helpers for loading an icon into an ImageView and for
 * testing a subtype.
 */
package feed.text

import account2.AccountManager
import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import app.res.ResourceIdsMain
import app.resources.StringRes
import com.bumptech.glide.Glide
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.ItemStatusText

/**
 * Default implementation of [TransactionHandler].  Each method builds the
 * relevant string using the supplied [Context].
 */
class FeedItemFactoryImpl : TransactionHandler {
    /**
     * Icon and badge share one resource. Being lazy, the object is built once per factory, and
     * createIcon returns that same instance on every call.
     */
    private val jumioStyle: FeedIcon by lazy {
        // Anonymous implementation whose two getters return the same resource id, so the icon and
        // the badge always look the same.
        object : FeedIcon {
            override val iconRes: Int get() = ResourceIdsMain.ic_jumio
            override val badgeRes: Int get() = ResourceIdsMain.ic_jumio
        }
    }
    /**
     * Public and lazily built. createIcon returns it for every subtype that is not the special
     * one, including null, so all such callers share this one instance.
     */
    val defaultStyle: FeedIcon by lazy {
        object : FeedIcon {
            override val iconRes: Int get() = ResourceIdsMain.ic_transaction_default
            override val badgeRes: Int get() = ResourceIdsMain.ic_transaction_default
        }
    }

    /**
     * Chooses between two RequestDetails implementations by an exact, case-sensitive match on
     * subType. Null or any other value takes the generic one, and a different letter case such as
     * a lowercase variant also counts as generic. Every getter resolves its string through context
     * on each read, so the returned object keeps that Context for as long as it is held.
     */
    override fun createDetails(
        context: Context,
        subType: String?,
        format: Int,
    ): RequestDetails {
        return if (subType == "Jumio") {
            object : RequestDetails {
                private var transaction: BinderTransaction? = null

                override fun setTransaction(transaction: BinderTransaction?) {
                    this.transaction = transaction
                }

                override val title: String
                    get() = context.getString(StringRes.review_jumio_details)
                override val label: String
                    get() = context.getString(StringRes.jumio_app_name)
                override val editLabel: String
                    get() = context.getString(StringRes.edit_jumio)
                override val subtitle: String
                    get() = context.getString(StringRes.jumio_short)
                override val newTitle: String
                    get() = context.getString(StringRes.jumio_identity_verification)
                override val detailsTitle: String
                    get() = context.getString(StringRes.add_jumio_details)

                /**
                 * Maps format to a string resource id. A value other than the three ItemStatusText
                 * constants gives 0 rather than an exception, so callers must treat 0 as "no
                 * resource".
                 */
                override val textResId: Int
                    get() {
                        var resId = 0
                        if (subType == "Jumio") {
                            resId = when (format) {
                                ItemStatusText.FORMAT_LONG -> {
                                    StringRes.jumio_assigned_to_user_with_title
                                }

                                ItemStatusText.FORMAT_MEDIUM -> {
                                    StringRes.jumio_assigned_to_user
                                }

                                ItemStatusText.FORMAT_SHORT -> {
                                    StringRes.jumio_assigned_to_user_
                                }

                                else -> {
                                    0
                                }
                            }
                        }
                        return resId
                    }
            }
        } else {
            object : RequestDetails {
                /**
                 * Written by setTransaction and read by label. Because title, editLabel and
                 * subtitle all go through label, they change whenever a different transaction is
                 * set.
                 */
                private var transaction: BinderTransaction? = null

                override fun setTransaction(transaction: BinderTransaction?) {
                    this.transaction = transaction
                }

                /**
                 * Inserts label as the format argument. For example, with appName "Payroll" the
                 * title resource is filled with "Payroll", and with no transaction set it is
                 * filled with the generic "Transaction" string.
                 */
                override val title: String
                    get() = context.getString(StringRes.review_type_details, label)
                override val label: String
                    get() {
                        // Falls back to the generic "Transaction" string when setTransaction was
                        // never called, was given null, or appName is null.
                        val editTitle = transaction?.appName
                        return editTitle ?: context.getString(StringRes.Transaction)
                    }
                override val editLabel: String
                    get() = context.getString(StringRes.edit_type, label)
                override val subtitle: String
                    get() = label
                /**
                 * Only the special-subtype object supplies text for newTitle and detailsTitle;
                 * here both are empty strings, so callers showing them get nothing rather than
                 * null.
                 */
                override val newTitle: String
                    get() = ""
                override val detailsTitle: String
                    get() = ""

                /**
                 * Has the same three-way shape as the special branch but maps to the app-named
                 * resources. An unknown format again gives 0.
                 */
                override val textResId: Int
                    get() = when (format) {
                        ItemStatusText.FORMAT_LONG -> StringRes.app_assigned_to_user_with_title
                        ItemStatusText.FORMAT_MEDIUM -> StringRes.app_assigned_to_user
                        ItemStatusText.FORMAT_SHORT -> StringRes.app_assigned_to_user_
                        else -> 0
                    }
            }
        }
    }

    /**
     * Produces text only for a feed whose first attachment has type MANUAL_COMPLETE_ACTION. The
     * wording then splits three ways: by subtype, by format, and by whether the step's assignee
     * equals the feed's actor. The self variants take only the acting name, while the for-user
     * variants also name the assignee.
     */
    override fun createEmptyFeed(context: Context, feed: BinderFeed, format: Int): Labeled = object : Labeled {
        override val label: String
            get() {
                val attachment = feed.firstAttachmentOf

                // The safe call makes a null attachment compare unequal, so a feed with no
                // attachment also returns "" here.
                if (attachment?.type != "MANUAL_COMPLETE_ACTION") {
                    return ""
                }

                val artifact = feed.transaction
                val title = artifact.title

                val step = feed.firstRecordOf
                val assignee = step?.assignee
                // The assignee is shown as the "me" string when it is the current user. Otherwise,
                // including when there is no step or no assignee, the name comes from ActorNames
                // relative to feed.currentUser.
                val selectedActorName = if (assignee != null && assignee.isMyself) {
                    context.getString(StringRes.me)
                } else ActorNames.getNameForContextual(assignee, feed.currentUser)

                val actor = feed.actor2
                // The acting party is rendered as "You" when the feed was made by the current
                // user, and as feed.actorName otherwise. The same pattern repeats in every builder
                // below.
                val selfName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName

                if (artifact.subType == "Jumio") {
                    when (format) {
                        ItemStatusText.FORMAT_LONG -> {
                            // The == here calls equals on the assignee and actor2 objects, and in
                            // Kotlin two nulls compare equal. So a feed with no assignee and no
                            // actor also takes the self wording.
                            return if (assignee == actor) context.getString(
                                StringRes.jumio_manual_complete_self_with_title,
                                selfName,
                                title
                            ) else context.getString(
                                StringRes.jumio_manual_complete_for_user_with_title, selfName, selectedActorName, title
                            )
                        }

                        ItemStatusText.FORMAT_MEDIUM -> {
                            return if (assignee == actor) context.getString(
                                StringRes.jumio_manual_complete_self,
                                selfName
                            ) else context.getString(
                                StringRes.jumio_manual_complete_for_user, selfName, selectedActorName
                            )
                        }

                        ItemStatusText.FORMAT_SHORT -> {
                            return if (assignee == actor) context.getString(
                                StringRes.jumio_manual_complete_self_,
                                selfName
                            ) else context.getString(
                                StringRes.jumio_manual_complete_for_user_, selfName, selectedActorName
                            )
                        }

                        else -> return ""
                    }
                } else {
                    // The app name comes from the createDetails label for this subtype. A
                    // transaction without an appName therefore shows the generic "Transaction"
                    // string rather than a blank.
                    val appName = createDetails(context, artifact.subType).withTransaction(artifact).label
                    when (format) {
                        ItemStatusText.FORMAT_LONG -> {
                            // Example: with FORMAT_LONG and an assignee different from the actor,
                            // the for-user string receives four arguments in this order: acting
                            // name, app name, assignee name, title.
                            return if (assignee == actor) context.getString(
                                StringRes.app_manual_complete_self_with_title,
                                selfName,
                                appName,
                                title
                            ) else context.getString(
                                StringRes.app_manual_complete_for_user_with_title, selfName, appName, selectedActorName, title
                            )
                        }

                        ItemStatusText.FORMAT_MEDIUM -> {
                            return if (assignee == actor) context.getString(
                                StringRes.app_manual_complete_self,
                                selfName,
                                appName
                            ) else context.getString(
                                StringRes.app_manual_complete_for_user, selfName, appName, selectedActorName
                            )
                        }

                        ItemStatusText.FORMAT_SHORT -> {
                            return if (assignee == actor) context.getString(
                                StringRes.app_manual_complete_self_,
                                selfName,
                                appName
                            ) else context.getString(
                                StringRes.app_manual_complete_for_user_, selfName, appName, selectedActorName
                            )
                        }

                        else -> return ""
                    }
                }
            }
    }

    /**
     * The match is exact and case-sensitive; null or any other subtype gets defaultStyle.
     */
    override fun createIcon(subType: String?): FeedIcon {
        return if (subType == "Jumio") {
            jumioStyle
        } else {
            defaultStyle
        }
    }

    /**
     * The Jumio branch decides by stepAction type. The other branch ignores stepAction and decides
     * by the status of the first step of feed.transaction.
     */
    override fun createTakenActionFeed(
        context: Context,
        feed: BinderFeed,
        stepAction: BinderTransaction.StepAction?,
        format: Int,
    ): Labeled = object : Labeled {
        override val label: String
            get() {
                val artifact = feed.transaction
                val title = artifact.title
                val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
                if (artifact.subType == "Jumio") {
                    // A null stepAction counts as not starting verification, so it gets the
                    // generic step-action wording.
                    val isVerificationStep = stepAction?.type == "ACTION_TYPE_START_VERIFICATION"
                    // This when has no else branch. A format outside the three constants matches
                    // nothing and falls through to the final return "".
                    when (format) {
                        ItemStatusText.FORMAT_LONG -> {
                            return if (isVerificationStep) {
                                context.getString(StringRes.jumio_verification_started_with_title, actorName, title)
                            } else {
                                context.getString(StringRes.jumio_step_action_with_title, actorName, title)
                            }
                        }

                        ItemStatusText.FORMAT_MEDIUM -> {
                            return if (isVerificationStep) {
                                context.getString(StringRes.jumio_verification_started, actorName)
                            } else {
                                context.getString(StringRes.jumio_step_action, actorName)
                            }
                        }

                        ItemStatusText.FORMAT_SHORT -> {
                            return if (isVerificationStep) {
                                context.getString(StringRes.jumio_verification_started_, actorName)
                            } else {
                                context.getString(StringRes.jumio_step_action_, actorName)
                            }
                        }
                    }
                } else {
                    val appName = createDetails(context, artifact.subType).withTransaction(artifact).label
                    val steps = feed.transaction?.steps
                    // Status of the first step, 0 when there is none
                    val stepStatus = if (!steps.isNullOrEmpty()) steps[0].status else 0
                    // Example: first step status 30 with FORMAT_SHORT gives the short completed
                    // string with the actor and app name, and status 20 gives the updated string.
                    // A missing or empty step list (status 0), or any other status, yields "" in
                    // every format.
                    when (format) {
                        ItemStatusText.FORMAT_LONG -> {
                            return when (stepStatus) {
                                30 -> context.getString(StringRes.app_step_completed_with_title, actorName, appName, title)
                                20 -> context.getString(StringRes.app_step_updated_with_title, actorName, appName, title)
                                else -> ""
                            }
                        }

                        ItemStatusText.FORMAT_MEDIUM -> {
                            return when (stepStatus) {
                                30 -> context.getString(StringRes.app_step_completed, actorName, appName)
                                20 -> context.getString(StringRes.app_step_updated, actorName, appName)
                                else -> ""
                            }
                        }

                        ItemStatusText.FORMAT_SHORT -> {
                            return when (stepStatus) {
                                30 -> context.getString(StringRes.app_step_completed_, actorName, appName)
                                20 -> context.getString(StringRes.app_step_updated_, actorName, appName)
                                else -> ""
                            }
                        }
                    }
                }
                // Reached when format matches none of the three constants, in either branch.
                return ""
            }
    }

    /**
     * Wording for the activity list, switched on feed.type; unlisted types give "". It reads
     * feed.feedTransaction, which may be null, and a null subtype takes the generic app path. The
     * summary types pass FORMAT_SHORT, while the other types use a fixed set of resources with no
     * format parameter.
     */
    override fun createActivityFeed(context: Context, feed: BinderFeed): Labeled = object : Labeled {
        override val label: String
            get() {
                val artifact = feed.feedTransaction
                when (feed.type) {
                    // Both of these types are handed entirely to ItemStatusText, so their text
                    // does not depend on the subtype branches in this class.
                    1220, 1232 -> {
                        return ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_SHORT)
                    }

                    // Precedence runs as follows: the updated flag first, then feed status 40,
                    // then a non-empty step list, then the artifact's status 30. A feed that
                    // matches none of these gives "". The cancel test reads feed.status, while the
                    // completion test reads artifact.status.
                    1222 -> {
                        if (feed.isUpdated) {
                            val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
                            return if (artifact?.subType == "Jumio") {
                                context.getString(StringRes.updated_this_jumio, actorName)
                            } else {
                                context.getString(
                                    StringRes.updated_this_app, actorName,
                                    createDetails(context, artifact?.subType).withTransaction(artifact).label
                                )
                            }
                        }
                        // 40: canceled
                        if (feed.status == 40) {
                            return if (artifact?.subType == "Jumio") {
                                context.getString(StringRes.jumio_canceled_)
                            } else {
                                context.getString(
                                    StringRes.app_canceled_,
                                    createDetails(context, artifact?.subType).withTransaction(artifact).label
                                )
                            }
                        }
                        if (!feed.transactionSteps.isNullOrEmpty()) {
                            // Only the first step's assignee is named, even when the transaction
                            // has several steps.
                            val assignee = feed.transactionSteps[0].assignee
                            val name = if (assignee.isMyself) context.getString(StringRes.me) else ActorNames.getName(assignee)
                            if (artifact?.subType == "Jumio") {
                                return context.getString(StringRes.jumio_assigned_to_user_, name)
                            }
                            return context.getString(
                                StringRes.app_assigned_to_user_,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label, name
                            )
                        }
                        // 30: completed
                        if (artifact != null && artifact.status == 30) {
                            if (artifact.subType == "Jumio") {
                                return context.getString(StringRes.jumio_completed_)
                            }
                            return context.getString(
                                StringRes.app_completed_,
                                createDetails(context, artifact.subType).withTransaction(artifact).label
                            )
                        }
                        return ""
                    }

                    1227 -> {
                        if (artifact?.subType == "Jumio") {
                            // isDueToday chooses between the due-today and due-on-date wording. In
                            // the second case the expiration date is formatted with
                            // formatDateMaybeTime and inserted into the string.
                            val dueDate = feed.expirationDate
                            return if (CountFormatter.isDueToday(dueDate)) {
                                context.getString(StringRes.jumio_due_today_)
                            } else {
                                val dateText = DateFormatter.formatDateMaybeTime(dueDate, false)
                                context.getString(StringRes.jumio_due_on_date_, dateText)
                            }
                        }
                        // The generic path makes the same decision but adds the app-name label
                        // ahead of the date argument.
                        val dueDate = feed.expirationDate
                        return if (CountFormatter.isDueToday(dueDate)) {
                            context.getString(
                                StringRes.app_due_today_,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label
                            )
                        } else {
                            val dateText = DateFormatter.formatDateMaybeTime(dueDate, false)
                            context.getString(
                                StringRes.app_due_on_date_,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label, dateText
                            )
                        }
                    }

                    1331 -> {
                        val action = feed.workflowUpdateAction
                        // first() throws NoSuchElementException on an empty list, and the cast
                        // throws ClassCastException when the first object is not a
                        // BinderTransaction. So this type requires a transaction as the first
                        // referenced object.
                        val target = feed.transactionReference.objects.first() as BinderTransaction
                        val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
                        if (action == "UPDATE_STEP") {
                            // The subtype test here ignores case and reads the referenced target.
                            // The app-name label, however, still comes from artifact's subtype.
                            return if ("Jumio".equals(target.subType, ignoreCase = true)) {
                                context.getString(StringRes.updated_this_jumio, actorName)
                            } else {
                                context.getString(
                                    StringRes.updated_this_app, actorName,
                                    createDetails(context, artifact?.subType).withTransaction(artifact).label
                                )
                            }
                        }
                        if (action == "ADD_STEP") {
                            return if ("Jumio".equals(target.subType, ignoreCase = true)) {
                                context.getString(StringRes.jumio_step_added_, actorName)
                            } else {
                                context.getString(
                                    StringRes.app_step_added_, actorName,
                                    createDetails(context, artifact?.subType).withTransaction(artifact).label
                                )
                            }
                        }
                        // Any workflow action other than UPDATE_STEP and ADD_STEP gives "".
                        return ""
                    }

                    1400 -> {
                        val actorText = ItemStatusText.getActorName(feed)
                        val contentText = ItemStatusText.getActionTitle(context, feed)
                        // The safe calls and as? make a missing reference, an empty list or a
                        // non-transaction object fall back to feedTransaction. If target is still
                        // null, the equals test is false and the generic wording is used.
                        val target = feed.transactionReference?.objects?.firstOrNull() as? BinderTransaction ?: artifact
                        return if ("Jumio".equals(target?.subType, ignoreCase = true)) {
                            context.getString(StringRes.jumio_activity_, actorText, contentText)
                        } else {
                            context.getString(
                                StringRes.app_activity_, actorText,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label, contentText
                            )
                        }
                    }

                    else -> return ""
                }
            }
    }

    /**
     * Wording for the chat view, switched on feed.type. It reuses the activity-feed decisions, but
     * its summaries pass FORMAT_MEDIUM and it also handles 1221. Unlisted types give "". The
     * transaction is read from feed.feedTransaction, except in the 1221 branch.
     */
    override fun createChatFeed(context: Context, feed: BinderFeed): Labeled = object : Labeled {
        override val label: String
            get() {
                val artifact = feed.feedTransaction
                when (feed.type) {
                    1227 -> {
                        val dueDate = feed.expirationDate
                        if (artifact?.subType == "Jumio") {
                            return if (CountFormatter.isDueToday(dueDate)) {
                                context.getString(StringRes.jumio_due_today)
                            } else {
                                val dateText = DateFormatter.formatDateMaybeTime(dueDate, false)
                                context.getString(StringRes.jumio_due_on_date, dateText)
                            }
                        }
                        return if (CountFormatter.isDueToday(dueDate)) {
                            context.getString(
                                StringRes.app_due_today,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label
                            )
                        } else {
                            val dateText = DateFormatter.formatDateMaybeTime(dueDate, false)
                            context.getString(
                                StringRes.app_due_on_date,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label, dateText
                            )
                        }
                    }

                    1220, 1232 -> {
                        return ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_MEDIUM)
                    }

                    1331 -> {
                        // TextUtils.equals returns false for a null action. Only ADD_STEP produces
                        // text here; UPDATE_STEP and every other action give "".
                        if (TextUtils.equals(feed.workflowUpdateAction, "ADD_STEP")) {
                            val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
                            return if ("Jumio".equals(artifact?.subType, ignoreCase = true)) {
                                context.getString(StringRes.jumio_step_added, actorName)
                            } else {
                                context.getString(
                                    StringRes.app_step_added, actorName,
                                    createDetails(context, artifact?.subType).withTransaction(artifact).label
                                )
                            }
                        }
                        return ""
                    }

                    // The subtype here is read from feed.transaction, not from
                    // getFeedTransaction, so the two may differ.
                    1221 -> {
                        val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
                        val target = feed.transaction
                        if (target?.subType == "Jumio") {
                            return context.getString(StringRes.new_transaction_Jumio, actorName)
                        }
                        // The generic new-transaction string takes only the actor name, with no
                        // app name.
                        return context.getString(StringRes.new_transaction, actorName)
                    }

                    // Same precedence as in createActivityFeed: updated, then status 40, then steps, then
                    // completion.
                    1222 -> {
                        if (feed.isUpdated) {
                            val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
                            return if (artifact?.subType == "Jumio") {
                                context.getString(StringRes.updated_this_jumio, actorName)
                            } else {
                                context.getString(
                                    StringRes.updated_this_app, actorName,
                                    createDetails(context, artifact?.subType).withTransaction(artifact).label
                                )
                            }
                        }
                        // 40: canceled
                        if (feed.status == 40) {
                            return if (artifact?.subType == "Jumio") {
                                context.getString(StringRes.jumio_canceled)
                            } else {
                                context.getString(
                                    StringRes.app_canceled,
                                    createDetails(context, artifact?.subType).withTransaction(artifact).label
                                )
                            }
                        }
                        // hasSteps is computed once and reused by both subtype branches. Unlike
                        // the activity feed, completion here is tested on feed.status rather than
                        // artifact.status.
                        val hasSteps = !feed.transactionSteps.isNullOrEmpty()
                        if (artifact?.subType == "Jumio") {
                            if (hasSteps) {
                                val assignee = feed.transactionSteps[0].assignee
                                val name = if (assignee.isMyself) context.getString(StringRes.me) else ActorNames.getName(assignee)
                                return context.getString(StringRes.jumio_assigned_to_user, name)
                            }
                            // 30: completed
                            return if (feed.status == 30) context.getString(StringRes.jumio_completed) else ""
                        }
                        // The generic branch keeps the same order as the special one: a step
                        // assignee wins over completion.
                        if (hasSteps) {
                            val assignee = feed.transactionSteps[0].assignee
                            val name = if (assignee.isMyself) context.getString(StringRes.me) else ActorNames.getName(assignee)
                            return context.getString(
                                StringRes.app_assigned_to_user,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label, name
                            )
                        }
                        return if (feed.status == 30) {
                            context.getString(
                                StringRes.app_completed,
                                createDetails(context, artifact?.subType).withTransaction(artifact).label
                            )
                        } else ""
                    }

                    else -> return ""
                }
            }
    }

    /**
     * Long-form wording with titles. It reads feed.transaction throughout, and most app strings
     * take appName directly rather than the createDetails label. Types not listed give "".
     */
    override fun createLastFeed(context: Context, feed: BinderFeed): Labeled = object : Labeled {
        override val label: String
            get() {
                val txn = feed.transaction
                val actorName = if (feed.isByMe) context.getString(StringRes.You) else feed.actorName
                when (feed.type) {
                    1227 -> {
                        val title = txn.title
                        // When getAppName returns null, an empty string is inserted here rather
                        // than the "Transaction" fallback that createDetails' label gives.
                        val appName = txn.appName ?: ""
                        val dueDate = feed.expirationDate
                        // The special due-date strings take only the date and title, with no app
                        // name.
                        if (txn.subType == "Jumio") {
                            return if (CountFormatter.isDueToday(dueDate)) {
                                context.getString(StringRes.jumio_due_today_with_title, title)
                            } else {
                                val dateText = DateFormatter.formatDateMaybeTime(dueDate, false)
                                context.getString(StringRes.jumio_due_on_date_with_title, dateText, title)
                            }
                        }
                        return if (CountFormatter.isDueToday(dueDate)) {
                            context.getString(StringRes.app_due_today_with_title, appName, title)
                        } else {
                            val dateText = DateFormatter.formatDateMaybeTime(dueDate, false)
                            context.getString(StringRes.app_due_on_date_with_title, appName, dateText, title)
                        }
                    }

                    1220, 1232 -> {
                        // The long summary is fully delegated to ItemStatusText, as in the other
                        // builders.
                        return ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_LONG)
                    }

                    // A non-special subtype yields "" here, unlike the chat builder, which has a
                    // generic new-transaction string.
                    1221 -> {
                        return if (txn.subType == "Jumio") {
                            context.getString(StringRes.new_transaction_Jumio, actorName)
                        } else ""
                    }

                    1222 -> {
                        // Both values default to "", so the with-title strings always receive a
                        // non-null argument.
                        val title = txn?.title ?: ""
                        val appName = txn?.appName ?: ""
                        // Neither branch has a status-40 case. Each checks updated, then steps,
                        // then completion, and returns "" when none applies.
                        if (txn.subType == "Jumio") {
                            if (feed.isUpdated) {
                                return context.getString(StringRes.updated_this_jumio, actorName)
                            }
                            if (!feed.transactionSteps.isNullOrEmpty()) {
                                val assignee = feed.transactionSteps[0].assignee
                                val name = if (assignee.isMyself) context.getString(StringRes.me) else ActorNames.getName(assignee)
                                return context.getString(StringRes.jumio_assigned_to_user_with_title, name, title)
                            }
                            // 30: completed
                            if (feed.status == 30) {
                                return context.getString(StringRes.jumio_completed_with_title, title)
                            }
                            return ""
                        }
                        // The updated message uses the createDetails label and so gets the
                        // "Transaction" fallback, unlike appName above, which falls back to "".
                        if (feed.isUpdated) {
                            return context.getString(
                                StringRes.updated_this_app, actorName,
                                createDetails(context, txn.subType).withTransaction(txn).label
                            )
                        }
                        if (!feed.transactionSteps.isNullOrEmpty()) {
                            val assignee = feed.transactionSteps[0].assignee
                            val name = if (assignee.isMyself) context.getString(StringRes.me) else ActorNames.getName(assignee)
                            // The argument order here is app name, assignee name, title.
                            return context.getString(StringRes.app_assigned_to_user_with_title, appName, name, title)
                        }
                        if (feed.status == 30) {
                            // Reached only when the feed is neither updated nor carrying steps,
                            // and status is exactly 30.
                            return context.getString(StringRes.app_completed_with_title, appName, title)
                        }
                        return ""
                    }

                    else -> return ""
                }
            }
    }


    /**
     * Switches on userNotification.locKey among four keys. Each key chooses between a
     * special-subtype string and a generic action string by exact match on transactionSubType. Any
     * other key, including null, gives "".
     */
    override fun createUserNotificationFeed(context: Context, userNotification: UserNotification): Labeled = object : Labeled {
        override val label: String
            get() {
                when (userNotification.locKey) {
                    "TRAM" -> return if (userNotification.transactionSubType == "Jumio") context.getString(
                        StringRes.jumio_assigned_to_you
                    ) else context.getString(
                        StringRes.action_assigned_to_you
                    )

                    "TREM" -> return if (userNotification.transactionSubType == "Jumio") context.getString(
                        StringRes.jumio_due_today
                    ) else context.getString(
                        StringRes.action_due_today
                    )

                    "TRADM" -> {
                        // Only this key carries a date. The expiration date is formatted with
                        // formatDateLong before it is inserted into either string.
                        val dueDate = DateFormatter.formatDateLong(userNotification.transactionExpirationDate)
                        return if (userNotification.transactionSubType == "Jumio") context.getString(
                            StringRes.jumio_due_date_reminder,
                            dueDate
                        ) else context.getString(
                            StringRes.action_due_date_reminder, dueDate
                        )
                    }

                    "TRBDM" -> return if (userNotification.transactionSubType == "Jumio") context.getString(
                        StringRes.jumio_due_soon
                    ) else context.getString(
                        StringRes.action_due_soon
                    )
                }
                return ""
            }
    }

    /**
     * Text for a transaction nearing expiry: due-today wording when the expiration falls today,
     * and assigned-to-you wording otherwise, each in a special and a generic version.
     */
    override fun createExpiryFeed(context: Context, txn: BinderTransaction): Labeled = object : Labeled {
        override val label: String
            get() {
                val artifactSubType = txn.subType
                // Example: an expirationDate of 0 or less short-circuits to false, so isToday is
                // never called and the assigned wording is used. A positive timestamp that falls
                // today selects the due-today wording.
                val due = (txn.expirationDate > 0 && CountFormatter.isToday(txn.expirationDate))
                return if (artifactSubType == "Jumio") {
                    context.getString(if (due) StringRes.jumio_due_today else StringRes.jumio_assigned_to_you)
                } else {
                    // Both generic strings receive txn.appName directly, without the "Transaction"
                    // fallback that the createDetails label provides.
                    context.getString(if (due) StringRes.app_due_today else StringRes.app_assigned_to_you, txn.appName)
                }
            }
    }

    companion object FeedIcons {
        @JvmStatic
        fun loadIcon(context: Context, txn: BinderTransaction, view: ImageView, iconType: FeedIconStyle) {
            // The special subtype uses a local drawable chosen by BinderActionUtil and sets it at
            // once, with no network load.
            if (txn.subType == "Jumio") {
                val iconDrawable = BinderActionUtil.getTransactionTitleRes(txn)
                view.setImageResource(iconDrawable)
            } else {
                val appId = txn.appId
                // The logo address is built at call time from the AccountManager singleton's
                // current domain and the transaction's appId.
                val apiUrl = """https://${AccountManager.getInstance().domain}/integration/framework/v1/apps/$appId/logo"""

                // Only ACTION_ICON loads anything. Any other style leaves the view showing
                // whatever it had before.
                when (iconType) {
                    FeedIconStyle.ACTION_ICON -> {
                        // The handler's default icon is shown while loading and on failure
                        val defaultIcon = HandlerRegistry.handlerForType(78)
                            .createIcon(txn.subType).iconRes

                        // Glide loads asynchronously. The placeholder is shown until the request
                        // finishes, and the error drawable replaces it if the load fails.
                        Glide.with(context).load(apiUrl).placeholder(defaultIcon).error(defaultIcon).into(view)
                    }

                    else -> {
                    }
                }
            }
        }

        @JvmStatic
        fun isIntegration(transaction: BinderTransaction?): Boolean {
            // The comparison is exact and case-sensitive. A null transaction or a null subtype
            // gives false.
            return transaction?.subType == "Integration"
        }
    }
}
