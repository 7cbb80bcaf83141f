/*
 * Shows a user's notifications in a RecyclerView, one row per entry, and turns each tap into a
 * call on a Listener. Each row's locKey code picks a bind method that sets the cover badge or
 * avatar, the action text, the title and the click target. After that, bindCommonFields fills the
 * time, workspace label, unread dot, divider and dismiss menu that every row shares.
 * setNotifications replaces the list and may put a dismissible guide entry first, depending on a
 * stored preference. addNotifications and removeNotifications change the list in place, and the
 * shared comparator keeps null or empty locKey entries ahead of real ones, with the newest first.
 * Rows with a null or empty locKey use the delete layout, and all other rows use the notification
 * layout.
 */
package com.belrazo.mepsdk.notifications

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.CoreManager
import resources.IconRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.util2.StringUtils
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.PreferenceUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import feed.text.HandlerRegistry
import java.util.Collections
import java.util.Comparator

/**
 * Keeps three pieces of state that all rows read: the sorted notification list, the workspace list
 * used to look up board titles, and the last-read timestamp used for unread dots. Entries in
 * notifications map one to one onto adapter positions.
 */
class NotificationAdapter(context: Context?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read only inside click and context-menu handlers, so it must be assigned before the user
     * taps any row. Reading it unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var mListener: Listener
    /**
     * The constructor takes a nullable Context but dereferences it with !!, so passing null throws
     * NullPointerException as soon as the adapter is built.
     */
    private val mContext: Context = context!!
    /**
     * Positions in this list are adapter positions, including any guide entry. Outside code can
     * read it and mutate it in place through the MutableList type but cannot replace it. After any
     * outside change, call resortNotifications or another refresh so the RecyclerView stays in
     * step.
     */
    var notifications: MutableList<UserNotification> = ArrayList()
        private set
    /**
     * Searched linearly by boardId to get a display title. addNotifications only appends to it, so
     * duplicates are possible, and the lookups then use the first match.
     */
    private var workspaces: MutableList<UserBinder> = ArrayList()

    /**
     * Starts at 0, so every notification with a non-negative createdTime shows as unread until
     * setNotifications loads the real value. bindCommonFields dereferences it with !!, so it must
     * not be null while rows bind.
     */
    private var lastReadTime: Long? = 0L
    /**
     * Shared by every sort call. Collections.sort is stable, so entries that compare equal keep
     * their current relative order.
     */
    private var comparator: Comparator<UserNotification> = object : Comparator<UserNotification> {
        override fun compare(lhs: UserNotification, rhs: UserNotification): Int {
            return compareNotifications(lhs, rhs)
        }
    }

    /**
     * Binds a signed-document row with the signature badge and a fixed message. The title comes
     * from locArgs[1], so locArgs needs at least two entries or indexing throws. The SignatureFile
     * is built here, at bind time, and captured by the click handler, so a tap opens the file
     * identified by boardId and signatureSequence.
     */
    private fun bindSignedBinderDoc(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.signatureIcon)
        )
        holder.actionView.setText(StringRes.signedDocMessage)
        holder.titleView.text = userNotification.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = userNotification.boardId
        // formatIdFromLong turns the numeric sequence into the string id form that SignatureFile
        // expects.
        signatureFile.id = userNotification.formatIdFromLong(userNotification.signatureSequence)
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(
                signatureFile,
                userNotification
            )
        }
    }

    /**
     * Binds a transaction row whose action text embeds the expiration date. Five known
     * transactionType strings pick a format string and an icon. Any other type falls back to the
     * handler registered under that type name.
     */
    private fun bindTransactionItem(userNotification: UserNotification, holder: ItemViewHolder) {
        val binderTransaction = BinderTransaction()
        binderTransaction.objectId = userNotification.boardId
        binderTransaction.id = userNotification.formatIdFromLong(userNotification.transactionSequence)
        // Formatted once, before the branch, and passed as the argument to whichever format string
        // the branch picks.
        val actionText =
            DateFormatter.formatDateLong(userNotification.transactionExpirationDate)
        val ids: IntArray
        val transactionType = userNotification.transactionType
        if ("TRANSACTION_TYPE_DOCUSIGN" == transactionType) {
            holder.actionView.text = mContext.getString(StringRes.docusignTransactionFormat, actionText)
            ids = intArrayOf(IconRes.docusignIcon)
        } else if ("TRANSACTION_TYPE_APPROVAL" == transactionType) {
            holder.actionView.text = mContext.getString(StringRes.approvalTransactionFormat, actionText)
            ids = intArrayOf(IconRes.approvalIcon)
        } else if ("TRANSACTION_TYPE_ACKNOWLEDGE" == transactionType) {
            holder.actionView.text = mContext.getString(StringRes.acknowledgeTransactionFormat, actionText)
            ids = intArrayOf(IconRes.acknowledgeIcon)
        } else if ("TRANSACTION_TYPE_LAUNCH_WEB_APP" == transactionType) {
            holder.actionView.text = mContext.getString(StringRes.launchWebAppFormat, actionText)
            ids = intArrayOf(IconRes.launchWebAppIcon)
        } else if ("TRANSACTION_TYPE_FORM_REQUEST" == transactionType) {
            holder.actionView.text = mContext.getString(StringRes.formRequestFormat, actionText)
            ids = intArrayOf(IconRes.formIcon)
        } else {
            // For types outside the five known ones, the badge comes from the handler's icon for
            // transactionSubType. The action text then comes from the feed label the same handler
            // builds, and the handler is looked up again for that.
            ids = intArrayOf(
                HandlerRegistry
                    .handlerForTypeName(userNotification.transactionType)
                    .createIcon(userNotification.transactionSubType)
                    .badgeRes
            )

            holder.actionView.text = HandlerRegistry
                .handlerForTypeName(userNotification.transactionType)
                .createUserNotificationFeed(mContext, userNotification).label
        }
        // ids is a val assigned in every branch, so the badges are always set after the type is
        // resolved, whichever branch ran.
        CoverViews.showColorBadges(
            holder.coverView,
            ids
        )
        // The title is set after the badges in all branches, so it always comes from locArgs[1],
        // even for handler-resolved types.
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(
                binderTransaction,
                userNotification
            )
        }
    }

    /**
     * Same dispatch as bindTransactionItem, but the action text is a fixed message with no
     * expiration date. Used for the TRAM code.
     */
    private fun bindTransactionItemB(userNotification: UserNotification, holder: ItemViewHolder) {
        val binderTransaction = BinderTransaction()
        binderTransaction.objectId = userNotification.boardId
        binderTransaction.id = userNotification.formatIdFromLong(userNotification.transactionSequence)
        val ids: IntArray
        val transactionType = userNotification.transactionType
        if ("TRANSACTION_TYPE_DOCUSIGN" == transactionType) {
            // DocuSign rows pick the carbon-copy wording when isCcRecipient is true and the
            // default signature message otherwise. This is the only branch that depends on
            // recipient role.
            holder.actionView.setText(if (userNotification.isCcRecipient) StringRes.docusignCc else StringRes.defaultSignatureMessage)
            ids = intArrayOf(IconRes.docusignIcon)
        } else if ("TRANSACTION_TYPE_APPROVAL" == transactionType) {
            holder.actionView.setText(StringRes.approvalMessage)
            ids = intArrayOf(IconRes.approvalIcon)
        } else if ("TRANSACTION_TYPE_ACKNOWLEDGE" == transactionType) {
            holder.actionView.setText(StringRes.acknowledgeMessage)
            ids = intArrayOf(IconRes.acknowledgeIcon)
        } else if ("TRANSACTION_TYPE_LAUNCH_WEB_APP" == transactionType) {
            holder.actionView.setText(StringRes.launchWebAppMessage)
            ids = intArrayOf(IconRes.launchWebAppIcon)
        } else if ("TRANSACTION_TYPE_FORM_REQUEST" == transactionType) {
            holder.actionView.setText(StringRes.formRequestMessage)
            ids = intArrayOf(IconRes.formIcon)
        } else {
            ids = intArrayOf(
                HandlerRegistry
                    .handlerForTypeName(userNotification.transactionType)
                    .createIcon(userNotification.transactionSubType)
                    .badgeRes
            )

            holder.actionView.text = HandlerRegistry
                .handlerForTypeName(userNotification.transactionType)
                .createUserNotificationFeed(mContext, userNotification).label
        }
        CoverViews.showColorBadges(
            holder.coverView,
            ids
        )
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(
                binderTransaction,
                userNotification
            )
        }
    }

    /**
     * Binds the SDAM signature row. It matches bindSignedBinderDoc except for its own action
     * message.
     */
    private fun bindSignatureDocItemB(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.signatureIcon)
        )
        holder.actionView.setText(StringRes.signedDocMessageB)
        holder.titleView.text = userNotification.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = userNotification.boardId
        signatureFile.id = userNotification.formatIdFromLong(userNotification.signatureSequence)
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(
                signatureFile,
                userNotification
            )
        }
    }

    private fun bindTodoAssignItem(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.todoIcon)
        )
        val actionText =
            DateFormatter.formatDateLong(userNotification.todoDueDate)
        holder.actionView.text = mContext.getString(StringRes.todoAssignedFormat, actionText)
        holder.titleView.text = userNotification.locArgs[1]
        val todo = Task()
        todo.objectId = userNotification.boardId
        todo.id = userNotification.formatIdFromLong(userNotification.todoSequence)
        holder.itemView.setOnClickListener { mListener.openTodo(todo, userNotification) }
    }

    /**
     * Transaction row for TRBDM. It uses a third set of fixed messages with the same five-type
     * dispatch and the same handler fallback.
     */
    private fun bindTransactionItemC(userNotification: UserNotification, holder: ItemViewHolder) {
        val binderTransaction = BinderTransaction()
        binderTransaction.objectId = userNotification.boardId
        binderTransaction.id = userNotification.formatIdFromLong(userNotification.transactionSequence)
        val ids: IntArray
        val transactionType = userNotification.transactionType
        if ("TRANSACTION_TYPE_DOCUSIGN" == transactionType) {
            holder.actionView.setText(StringRes.docusignMessage)
            ids = intArrayOf(IconRes.docusignIcon)
        } else if ("TRANSACTION_TYPE_APPROVAL" == transactionType) {
            holder.actionView.setText(StringRes.approvalMessageB)
            ids = intArrayOf(IconRes.approvalIcon)
        } else if ("TRANSACTION_TYPE_ACKNOWLEDGE" == transactionType) {
            holder.actionView.setText(StringRes.acknowledgeMessageB)
            ids = intArrayOf(IconRes.acknowledgeIcon)
        } else if ("TRANSACTION_TYPE_LAUNCH_WEB_APP" == transactionType) {
            holder.actionView.setText(StringRes.launchWebAppMessageB)
            ids = intArrayOf(IconRes.launchWebAppIcon)
        } else if ("TRANSACTION_TYPE_FORM_REQUEST" == transactionType) {
            holder.actionView.setText(StringRes.formRequestMessageB)
            ids = intArrayOf(IconRes.formIcon)
        } else {
            ids = intArrayOf(
                HandlerRegistry
                    .handlerForTypeName(userNotification.transactionType)
                    .createIcon(userNotification.transactionSubType)
                    .badgeRes
            )

            holder.actionView.text = HandlerRegistry
                .handlerForTypeName(userNotification.transactionType)
                .createUserNotificationFeed(mContext, userNotification).label
        }
        CoverViews.showColorBadges(
            holder.coverView,
            ids
        )
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(
                binderTransaction,
                userNotification
            )
        }
    }

    /**
     * To-do row for TASM. It shows a fixed assigned message and no due date, and it opens the same
     * Task ids as the other to-do rows.
     */
    private fun bindTaskAssignedItem(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.todoIcon)
        )
        holder.actionView.setText(StringRes.taskAssignedMessage)
        holder.titleView.text = userNotification.locArgs[1]
        val todo = Task()
        todo.objectId = userNotification.boardId
        todo.id = userNotification.formatIdFromLong(userNotification.todoSequence)
        holder.itemView.setOnClickListener { mListener.openTodo(todo, userNotification) }
    }

    /**
     * Orders notifications for every sort. A null or empty locKey on the left returns -1 at once
     * and on the right returns 1, so such entries go ahead of real ones. Real entries are then
     * ordered by createdTime, newest first.
     */
    private fun compareNotifications(lhs: UserNotification, rhs: UserNotification): Int {
        if (StringUtils.isNullOrEmpty(lhs.locKey)) {
            return -1
        }
        if (StringUtils.isNullOrEmpty(rhs.locKey)) {
            return 1
        }
        // Example: lhs.createdTime 200 and rhs.createdTime 100 give -1, so the newer lhs comes
        // first; equal times give 0. Comparing with > and < rather than subtracting means large
        // Long timestamps cannot overflow the Int result.
        return if (lhs.createdTime > rhs.createdTime) {
            -1
        } else {
            (if (lhs.createdTime < rhs.createdTime) 1 else 0)
        }
    }

    /**
     * Mention row. The action text is a format string filled with locArgs[0], and the title is
     * locArgs[1]. It reads the string through the view's own resources rather than mContext. A tap
     * goes to the generic openNotification callback.
     */
    private fun bindBinderMention(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.binderIcon)
        )
        holder.actionView.text = holder.actionView.resources.getString(
            StringRes.binderMentionFormat,
            userNotification.locArgs[0]
        )
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener { mListener.openNotification(userNotification) }
    }

    /**
     * Relation row for UCAIM. It builds a UserRelation from the current user's id and the
     * relationSequence id and shows that participant's avatar. Unlike bindRelationItemB, the title
     * comes from locArgs[0].
     */
    private fun bindRelationItemA(userNotification: UserNotification, holder: ItemViewHolder) {
        val participant = UserRelation(
            MyProfileInteractorImpl.getInstance().settings.userId,
            userNotification.formatIdFromLong(userNotification.relationSequence)
        )
        // The false argument is passed straight to CoverViews.showMemberAvatarOrSelf, and its
        // meaning lies in that method.
        CoverViews.showMemberAvatarOrSelf(holder.coverView, participant, false)
        holder.actionView.setText(StringRes.relationMessageA)
        holder.titleView.text = userNotification.locArgs[0]
        holder.itemView.setOnClickListener {
            mListener.openRelation(
                participant,
                userNotification
            )
        }
    }

    /**
     * Relation row for UCASM. It matches bindRelationItemA except for its message and a title
     * taken from locArgs[1].
     */
    private fun bindRelationItemB(userNotification: UserNotification, holder: ItemViewHolder) {
        val participant = UserRelation(
            MyProfileInteractorImpl.getInstance().settings.userId,
            userNotification.formatIdFromLong(userNotification.relationSequence)
        )
        CoverViews.showMemberAvatarOrSelf(holder.coverView, participant, false)
        holder.actionView.setText(StringRes.relationMessage)
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener {
            mListener.openRelation(
                participant,
                userNotification
            )
        }
    }

    /**
     * Runs after the type-specific binder for every notification row. It sets the fields all rows
     * share. Holders are recycled, so every visibility here is set explicitly in both directions;
     * otherwise state from a previous row would leak in.
     */
    private fun bindCommonFields(
        holder: ItemViewHolder,
        userNotification: UserNotification,
        position: Int
    ) {
        // indicate time
        holder.timeView.text = CountFormatter.formatTimestamp(userNotification.createdTime)

        // show workspace
        if (!StringUtils.isNullOrEmpty(userNotification.boardId)) {
            // Looks up the notification's board in the workspace list. A board not present there
            // leaves binder null, and the label is then hidden.
            val binder =
                workspaces.firstOrNull { binder -> binder.boardId == userNotification.boardId }
            var binderName: String? = null
            if (binder != null) {
                binderName = BinderUtil.getBinderTitle(binder)
            }

            // The label hides both when the board is unknown and when its title is null or empty.
            if (StringUtils.isNullOrEmpty(binderName)) {
                holder.workspaceView.visibility = View.GONE
            } else {
                holder.workspaceView.visibility = View.VISIBLE
                // The escaped separator character is placed in front of the formatted text so it
                // sits next to the time.
                holder.workspaceView.text =
                    "\u30fb" + holder.workspaceView.context.getString(StringRes.sharedWithFormat, binderName)
            }
        } else {
            holder.workspaceView.visibility = View.GONE
        }

        // show unread indicator
        if (userNotification.createdTime >= lastReadTime!!) {
            // Example: with lastReadTime 1000, a createdTime of 1000 still counts as unread,
            // because the test is >=, while 999 hides the dot. INVISIBLE rather than GONE keeps
            // the dot's space, so the text stays aligned across rows.
            holder.unreadIndicator.visibility = View.VISIBLE
        } else {
            holder.unreadIndicator.visibility = View.INVISIBLE
        }

        // Show divider view
        if (position == itemCount - 1) {
            // Only the last position drops its divider; with itemCount 5 that is position 4. Every
            // list change calls notifyDataSetChanged, so the former last row gets its divider back
            // after an append.
            holder.dividerView.visibility = View.GONE
        } else {
            holder.dividerView.visibility = View.VISIBLE
        }

        // A new menu listener replaces the old one on each bind, and it captures this binding's
        // notification. A long-press dismiss therefore targets the item now shown, not one the
        // holder showed before.
        holder.itemView.setOnCreateContextMenuListener { menu, _, _ ->
            menu.add(StringRes.menuDismiss)
                .setOnMenuItemClickListener {
                    // The adapter does not remove the item itself. The listener is expected to
                    // act, for example by calling removeNotifications.
                    mListener.dismissNotification(userNotification)
                    true
                }
        }

    }

    /**
     * To-do row for TDAM with the delegated message. Its ids and click target are the same as the
     * other to-do rows.
     */
    private fun bindTodoDelegated(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.todoIcon)
        )
        holder.actionView.setText(StringRes.todoDelegatedMessage)
        holder.titleView.text = userNotification.locArgs[1]
        val todo = Task()
        todo.objectId = userNotification.boardId
        todo.id = userNotification.formatIdFromLong(userNotification.todoSequence)
        holder.itemView.setOnClickListener { mListener.openTodo(todo, userNotification) }
    }

    /**
     * To-do row for TRPM with the request message.
     */
    private fun bindTaskRequestItem(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.todoIcon)
        )
        holder.actionView.setText(StringRes.taskRequestMessage)
        holder.titleView.text = userNotification.locArgs[1]
        val todo = Task()
        todo.objectId = userNotification.boardId
        todo.id = userNotification.formatIdFromLong(userNotification.todoSequence)
        holder.itemView.setOnClickListener { mListener.openTodo(todo, userNotification) }
    }

    /**
     * To-do row for TBDM with the binder to-do message.
     */
    private fun bindTodoItemB(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.todoIcon)
        )
        holder.actionView.setText(StringRes.todoBinderMessage)
        holder.titleView.text = userNotification.locArgs[1]
        val todo = Task()
        todo.objectId = userNotification.boardId
        todo.id = userNotification.formatIdFromLong(userNotification.todoSequence)
        holder.itemView.setOnClickListener { mListener.openTodo(todo, userNotification) }
    }

    /**
     * TRROM row. Unlike the other transaction binders, it always shows the payment badge and
     * message, whatever the transactionType, while still opening the transaction by its sequence
     * id.
     */
    private fun bindTransactionRejected(
        userNotification: UserNotification,
        holder: ItemViewHolder
    ) {
        val binderTransaction = BinderTransaction()
        binderTransaction.objectId = userNotification.boardId
        binderTransaction.id = userNotification.formatIdFromLong(userNotification.transactionSequence)
        holder.actionView.setText(StringRes.paymentMessage)
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.paymentIcon)
        )
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(
                binderTransaction,
                userNotification
            )
        }
    }

    /**
     * Binder invitation row. For workflow boards it swaps the regular cover for the flow cover.
     * For other boards it shows the binder cover when the board is in workspaces and the current
     * user's avatar when it is not. onBindViewHolder resets both covers before this runs, so the
     * swap never leaks into other rows.
     */
    private fun bindBinderInvitation(userNotification: UserNotification, holder: ItemViewHolder) {
        val isWorkflowBoard = userNotification.isWorkflowBoard
        val binder = workspaces.firstOrNull { binder -> userNotification.boardId == binder.boardId }

        holder.actionView.setText(StringRes.binderInvitationMessage)
        if (isWorkflowBoard) {
            holder.coverView.setVisibility(View.INVISIBLE)
            holder.flowCoverView.setVisibility(View.VISIBLE)
            CoverViews.showBinderDefault(holder.flowCoverView, binder)
        } else {
            if (binder != null) {
                CoverViews.showBinderDefault(holder.coverView, binder)
            } else {
                CoverViews.showMemberAvatarOrSelf(
                    holder.coverView,
                    MyProfileInteractorImpl.getInstance().settings, false
                )
            }
        }
        // Hides the workflow indicator that onBindViewHolder may have just shown, even for
        // workflow boards. The ?. skips layouts that have no such view.
        holder.workflowIndicator?.visibility = View.GONE

        // A known board's own title is preferred over the locArgs[1] text that came with the
        // notification.
        if (binder != null) {
            holder.titleView.text = BinderUtil.getBinderTitle(binder)
        } else {
            holder.titleView.text = userNotification.locArgs[1]
        }
        holder.itemView.setOnClickListener { mListener.openBinder(userNotification) }
    }

    private fun bindMeetingItem(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.meetingIcon)
        )
        holder.actionView.setText(StringRes.meetingMessage)
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener { mListener.openNotification(userNotification) }
    }

    /**
     * BORMM binder row. It has the same cover, title and click logic as bindBinderInvitation with
     * a different message; find is the same lookup as firstOrNull.
     */
    private fun bindBinderOther(userNotification: UserNotification, holder: ItemViewHolder) {
        val isWorkflowBoard = userNotification.isWorkflowBoard
        val binder = workspaces.find { binder -> userNotification.boardId == binder.boardId }

        holder.actionView.setText(StringRes.binderOtherMessage)
        if (isWorkflowBoard) {
            holder.coverView.setVisibility(View.INVISIBLE)
            holder.flowCoverView.setVisibility(View.VISIBLE)
            CoverViews.showBinderDefault(holder.flowCoverView, binder)
        } else {
            if (binder != null) {
                CoverViews.showBinderDefault(holder.coverView, binder)
            } else {
                CoverViews.showMemberAvatarOrSelf(
                    holder.coverView,
                    MyProfileInteractorImpl.getInstance().settings, false
                )
            }
        }
        holder.workflowIndicator?.visibility = View.GONE

        if (binder != null) {
            holder.titleView.text = BinderUtil.getBinderTitle(binder)
        } else {
            holder.titleView.text = userNotification.locArgs[1]
        }
        holder.itemView.setOnClickListener { mListener.openBinder(userNotification) }
    }

    /**
     * Blocked to-do row. Unlike the other binder rows, it also picks its message by whether the
     * board is a workflow board, then applies the same cover and title rules.
     */
    private fun bindBlockedTodo(userNotification: UserNotification, holder: ItemViewHolder) {
        val isWorkflowBoard = userNotification.isWorkflowBoard
        val binder = workspaces.firstOrNull { binder -> userNotification.boardId == binder.boardId }
        if (isWorkflowBoard) {
            holder.actionView.setText(StringRes.blockedTodoMessage)
            holder.coverView.setVisibility(View.INVISIBLE)
            holder.flowCoverView.setVisibility(View.VISIBLE)
            CoverViews.showBinderDefault(holder.flowCoverView, binder)
        } else {
            holder.actionView.setText(StringRes.blockedTodoMessageB)
            if (binder != null) {
                CoverViews.showBinderDefault(holder.coverView, binder)
            } else {
                CoverViews.showMemberAvatarOrSelf(
                    holder.coverView,
                    MyProfileInteractorImpl.getInstance().settings, false
                )
            }
        }
        holder.workflowIndicator?.visibility = View.GONE

        if (binder != null) {
            holder.titleView.text = BinderUtil.getBinderTitle(binder)
        } else {
            holder.titleView.text = userNotification.locArgs[1]
        }
        holder.itemView.setOnClickListener { mListener.openBinder(userNotification) }
    }

    /**
     * Group row for GAMM and GMGM. GMGM loads a remote-file cover keyed by groupId, and other
     * codes reaching here get a string-based cover. A tap opens the team by groupId.
     */
    private fun bindGroupMessage(userNotification: UserNotification, holder: ItemViewHolder) {
        if (userNotification.locKey == "GMGM") {
            CoverViews.showRemoteFile(holder.coverView, userNotification.groupId)
        } else {
            CoverViews.showStringCover(holder.coverView, userNotification.groupId)
        }
        holder.actionView.setText(StringRes.groupMessageB)
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener {
            mListener.openTeam(
                userNotification.groupId,
                userNotification
            )
        }
    }

    /**
     * BARM binder row. It gets the binder from the session manager instead of the workspaces list,
     * so it can show a title and cover for boards that were never passed to this adapter.
     */
    private fun bindBinderAccessItem(userNotification: UserNotification, holder: ItemViewHolder) {
        val isWorkflowBoard = userNotification.isWorkflowBoard
        val binder = CoreManager.getInstance().sessionManager.getBinder(userNotification.boardId)
        holder.actionView.setText(StringRes.binderBadgeMessage)
        if (isWorkflowBoard) {
            holder.coverView.setVisibility(View.INVISIBLE)
            holder.flowCoverView.setVisibility(View.VISIBLE)
            CoverViews.showBinderDefault(holder.flowCoverView, binder)
        } else {
            if (binder != null) {
                CoverViews.showBinderDefault(holder.coverView, binder)
            } else {
                CoverViews.showMemberAvatarOrSelf(
                    holder.coverView,
                    MyProfileInteractorImpl.getInstance().settings, false
                )
            }
        }
        holder.workflowIndicator?.visibility = View.GONE

        if (binder != null) {
            holder.titleView.text = BinderUtil.getBinderTitle(binder)
        } else {
            holder.titleView.text = userNotification.locArgs[1]
        }
        holder.itemView.setOnClickListener { mListener.openBinder(userNotification) }
    }

    /**
     * Binds the guide row's delete control. Tapping it stores false under the guide preference, so
     * later setNotifications calls skip the guide. It then drops the first list entry, which the
     * comparator keeps as the guide entry, and refreshes everything.
     */
    private fun bindDeleteButton(deleteViewHolder: DeleteViewHolder) {
        // Dark mode is checked only on API 29 and above; on older versions the filter is always
        // cleared. Clearing it matters because a recycled holder may still carry the tint from an
        // earlier bind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(mContext)) {
            // 0xFFFFFFFF is opaque white in ARGB, so the icon draws solid white on a dark
            // background.
            deleteViewHolder.deleteIcon.setColorFilter(0xFFFFFFFF.toInt())
        } else {
            deleteViewHolder.deleteIcon.setColorFilter(null)
        }
        deleteViewHolder.deleteIcon.setOnClickListener {
            PreferenceUtil.putPreference(
                mContext,
                Constants.guideMessageKey,
                false
            )
            notifications.removeAt(0)
            notifyDataSetChanged()
        }
    }

    /**
     * SADM signature row. Its action text embeds the formatted signatureDueDate, and a tap opens
     * the same SignatureFile ids as the other signature rows.
     */
    private fun bindSignatureAdded(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.signatureIcon)
        )
        val actionText =
            DateFormatter.formatDateLong(userNotification.signatureDueDate)
        holder.actionView.text = mContext.getString(StringRes.signatureReceivedFrom, actionText)
        holder.titleView.text = userNotification.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = userNotification.boardId
        signatureFile.id = userNotification.formatIdFromLong(userNotification.signatureSequence)
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(
                signatureFile,
                userNotification
            )
        }
    }

    /**
     * TREM transaction row. It uses a fourth set of fixed messages with the same type dispatch and
     * handler fallback.
     */
    private fun bindTransactionItemD(userNotification: UserNotification, holder: ItemViewHolder) {
        val binderTransaction = BinderTransaction()
        binderTransaction.objectId = userNotification.boardId
        binderTransaction.id = userNotification.formatIdFromLong(userNotification.transactionSequence)
        val ids: IntArray
        val transactionType = userNotification.transactionType
        if ("TRANSACTION_TYPE_DOCUSIGN" == transactionType) {
            holder.actionView.setText(StringRes.docusignMessageC)
            ids = intArrayOf(IconRes.docusignIcon)
        } else if ("TRANSACTION_TYPE_APPROVAL" == transactionType) {
            holder.actionView.setText(StringRes.approvalMessageC)
            ids = intArrayOf(IconRes.approvalIcon)
        } else if ("TRANSACTION_TYPE_ACKNOWLEDGE" == transactionType) {
            holder.actionView.setText(StringRes.acknowledgeMessageC)
            ids = intArrayOf(IconRes.acknowledgeIcon)
        } else if ("TRANSACTION_TYPE_LAUNCH_WEB_APP" == transactionType) {
            holder.actionView.setText(StringRes.launchWebAppMessageC)
            ids = intArrayOf(IconRes.launchWebAppIcon)
        } else if ("TRANSACTION_TYPE_FORM_REQUEST" == transactionType) {
            holder.actionView.setText(StringRes.formRequestMessageC)
            ids = intArrayOf(IconRes.formIcon)
        } else {
            ids = intArrayOf(
                HandlerRegistry
                    .handlerForTypeName(userNotification.transactionType)
                    .createIcon(userNotification.transactionSubType)
                    .badgeRes
            )

            holder.actionView.text = HandlerRegistry
                .handlerForTypeName(userNotification.transactionType)
                .createUserNotificationFeed(mContext, userNotification).label
        }
        CoverViews.showColorBadges(
            holder.coverView,
            ids
        )
        holder.titleView.text = userNotification.locArgs[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(
                binderTransaction,
                userNotification
            )
        }
    }

    /**
     * Signature row shared by the SAM and SHM codes. It shows the default signature message.
     */
    private fun bindSignatureItemC(holder: ItemViewHolder, userNotification: UserNotification) {
        CoverViews.showColorBadges(
            holder.coverView,
            intArrayOf(IconRes.signatureIcon)
        )
        holder.actionView.setText(StringRes.defaultSignatureMessage)
        holder.titleView.text = userNotification.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = userNotification.boardId
        signatureFile.id = userNotification.formatIdFromLong(userNotification.signatureSequence)
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(
                signatureFile,
                userNotification
            )
        }
    }

    /**
     * Removal uses UserNotification equality. Removing entries keeps the remaining order sorted,
     * so no resort is needed, only a full refresh.
     */
    fun removeNotifications(userNotifications: List<UserNotification>) {
        notifications.removeAll(userNotifications)
        notifyDataSetChanged()
    }

    /**
     * Appends rather than replaces. It leaves lastReadTime and the guide entry unchanged, adds
     * workspaces without clearing old ones, and then resorts the whole list so new items fall into
     * place by time.
     */
    fun addNotifications(userNotifications: List<UserNotification>, workspaces: List<UserBinder>) {
        notifications.addAll(userNotifications)
        this.workspaces.addAll(workspaces)
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Counts the guide entry too, when one is present.
     */
    override fun getItemCount(): Int {
        return notifications.size
    }

    /**
     * Returns 1 for a null or empty locKey and 2 otherwise. onCreateViewHolder relies on these two
     * values to choose a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (StringUtils.isNullOrEmpty(notifications[position].locKey)) {
            1 // This is a guidance to delete the notification.
        } else 2
    }

    /**
     * Full reload. lastReadTime is refreshed from the profile settings first, so unread dots
     * compare against the latest access time. Both lists are cleared, so nothing from an earlier
     * load remains. Example: with the preference unset and three notifications, the list ends with
     * four entries, the guide entry first.
     */
    fun setNotifications(userNotifications: List<UserNotification>, workspaces: List<UserBinder>) {
        lastReadTime = MyProfileInteractorImpl.getInstance().settings.notificationAccessedTime
        notifications.clear()
        this.workspaces.clear()
        this.workspaces.addAll(workspaces)

        // The preference defaults to true, so the guide appears until the delete control stores
        // false.
        val showNotification = PreferenceUtil
            .getPreference(mContext, Constants.guideMessageKey, true)
        // The stored value is cast to Boolean; any other type throws ClassCastException.
        if (showNotification as Boolean) {
            // Inserted at index 0 before the real items are added. The sort that follows then
            // fixes where it ends up.
            val guideNotification = UserNotification("", "")
            notifications.add(0, guideNotification)
        }
        notifications.addAll(userNotifications)
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Use after changing notifications from outside, for example a createdTime, so that the order
     * and the dividers match the data again.
     */
    fun resortNotifications() {
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Binds notification rows in three steps: reset state that some binders change, dispatch by
     * locKey, then fill the common fields. An unmatched locKey runs no type binder, so only the
     * common fields are refreshed for that row. Delete-layout holders get only the delete control.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ItemViewHolder) {
            val userNotification = notifications[position]
            // Set here for every row because holders are recycled. The binder-row methods then
            // hide it again for their own codes.
            if (userNotification.isWorkflowBoard) {
                viewHolder.workflowIndicator?.visibility = View.VISIBLE
            } else {
                viewHolder.workflowIndicator?.visibility = View.GONE
            }
            // Resets the cover pair so only the workflow branches of the binder methods can show
            // the flow cover.
            viewHolder.coverView.setVisibility(View.VISIBLE)
            viewHolder.flowCoverView.setVisibility(View.GONE)
            when (userNotification.locKey) {
                "TASM" -> bindTaskAssignedItem(
                    viewHolder,
                    userNotification
                )
                "TRPM" -> bindTaskRequestItem(
                    viewHolder,
                    userNotification
                )
                "TDAM" -> bindTodoDelegated(
                    viewHolder,
                    userNotification
                )
                "TBDM" -> bindTodoItemB(
                    viewHolder,
                    userNotification
                )
                "TADM" -> bindTodoAssignItem(
                    viewHolder,
                    userNotification
                )
                "SAM", "SHM" -> bindSignatureItemC(
                    viewHolder,
                    userNotification
                )
                "SDAM" -> bindSignatureDocItemB(
                    viewHolder,
                    userNotification
                )
                "SBDM" -> bindSignedBinderDoc(
                    viewHolder,
                    userNotification
                )
                "SADM" -> bindSignatureAdded(
                    viewHolder,
                    userNotification
                )
                "TREM" -> bindTransactionItemD(
                    userNotification,
                    viewHolder
                )
                "TRBDM" -> bindTransactionItemC(
                    userNotification,
                    viewHolder
                )
                "TRADM" -> bindTransactionItem(
                    userNotification,
                    viewHolder
                )
                "TRROM" -> bindTransactionRejected(
                    userNotification,
                    viewHolder
                )
                "TRAM" -> bindTransactionItemB(
                    userNotification,
                    viewHolder
                )
                "UCASM" -> bindRelationItemB(
                    userNotification,
                    viewHolder
                )
                "UCAIM" -> bindRelationItemA(
                    userNotification,
                    viewHolder
                )
                "GIM" -> {
                    // GIM is bound inline: a string cover from groupId, the group message and a
                    // tap that opens the team. It is the one code handled without a helper.
                    CoverViews.showStringCover(viewHolder.coverView, userNotification.groupId)
                    viewHolder.actionView.setText(StringRes.groupMessage)
                    viewHolder.titleView.text = userNotification.locArgs[1]
                    viewHolder.itemView.setOnClickListener {
                        mListener.openTeam(
                            userNotification.groupId,
                            userNotification
                        )
                    }
                }
                "GAMM", "GMGM" -> bindGroupMessage(
                    userNotification,
                    viewHolder
                )
                "BTOM" -> bindBlockedTodo(
                    userNotification,
                    viewHolder
                )
                "BIRMM" -> bindBinderInvitation(
                    userNotification,
                    viewHolder
                )
                "BORMM" -> bindBinderOther(
                    userNotification,
                    viewHolder
                )
                "BARM" -> bindBinderAccessItem(
                    userNotification,
                    viewHolder
                )
                "MTOM" -> bindMeetingItem(
                    viewHolder,
                    userNotification
                )
                "MBM" -> bindBinderMention(
                    viewHolder,
                    userNotification
                )
            }
            // Runs after every dispatch, so time, workspace, unread dot, divider and dismiss menu
            // stay current for all codes.
            bindCommonFields(viewHolder, userNotification, position)
        } else if (viewHolder is DeleteViewHolder) {
            bindDeleteButton(viewHolder)
        }
    }

    /**
     * Inflates the delete layout for view type 1 and the notification layout for any other type.
     * Passing false for attachToRoot leaves attaching the view to RecyclerView.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == 1) {
            val binderView = LayoutInflater.from(mContext)
                .inflate(LayoutRes.notificationDelete, viewGroup, false)
            viewHolder = DeleteViewHolder(binderView)
        } else {
            val view = LayoutInflater.from(mContext).inflate(LayoutRes.notification, viewGroup, false)
            viewHolder = ItemViewHolder(view)
        }

        return viewHolder
    }

    companion object

    /**
     * Holder for the guide row. It looks up only the delete icon, once, when the holder is
     * created.
     */
    internal class DeleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deleteIcon: ImageView

        init {
            deleteIcon = itemView.findViewById(ViewIds.actionItemDelete)
        }
    }

    /**
     * Holder for notification rows. Every view is looked up once at creation and reused across
     * binds. Only workflowIndicator is nullable, so a layout may omit it; every access uses ?.
     */
    internal class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val unreadIndicator: ImageView = itemView.findViewById(ViewIds.unreadIndicator)
        val coverView: MXCoverView = itemView.findViewById(ViewIds.actionItemImage)
        val flowCoverView: MXCoverView = itemView.findViewById(ViewIds.actionItemFlowImage)
        val workflowIndicator: WorkFlowIndicator? = itemView.findViewById(ViewIds.workflowIndicator)
        val actionView: TextView = itemView.findViewById(ViewIds.tvActionItemAction)
        val titleView: TextView = itemView.findViewById(ViewIds.tvActionItemTitle)
        val timeView: TextView = itemView.findViewById(ViewIds.tvActionItemTime)
        val dividerView: View = itemView.findViewById(ViewIds.dividerView)
        val workspaceView: TextView =
            itemView.findViewById(ViewIds.tvActionItemWorkspace)
    }

    /**
     * Callbacks fired from row taps and the dismiss menu. Each one receives the notification that
     * was bound when the handler was set, along with any entity built from its ids.
     */
    interface Listener {

        /**
         * Called for mention and meeting rows.
         */
        fun openNotification(userNotification: UserNotification)

        /**
         * Called from the long-press Dismiss menu item.
         */
        fun dismissNotification(userNotification: UserNotification)

        /**
         * Called for binder invitation, other-binder, blocked to-do and binder-access rows.
         */
        fun openBinder(userNotification: UserNotification)

        /**
         * Called for GIM, GAMM and GMGM rows with the notification's groupId.
         */
        fun openTeam(teamId: String, userNotification: UserNotification)

        fun openTodo(task: Task, userNotification: UserNotification)

        /**
         * Called for every signature row with a SignatureFile built from boardId and
         * signatureSequence.
         */
        fun openSignatureFile(signatureFile: SignatureFile, userNotification: UserNotification)

        /**
         * Called for every transaction row, including TRROM, with a BinderTransaction built from
         * boardId and transactionSequence.
         */
        fun openTransaction(
            binderTransaction: BinderTransaction,
            userNotification: UserNotification
        )

        /**
         * Called for relation rows with a UserRelation built from the current user's id and the
         * relation sequence.
         */
        fun openRelation(participant: UserRelation, userNotification: UserNotification)
    }

    /**
     * Holds the preference key for the guide row. setNotifications reads it with a default of
     * true, and the delete control writes false to it.
     */
    object Constants {
        /**
         * The private setter means code outside Constants cannot reassign the key.
         */
        var guideMessageKey: String = "show_guide_message_for_notification"
            private set
    }
}
