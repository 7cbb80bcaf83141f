/*
 * Renders one chat row in a timeline from a ChatWrapper: cover, title, unread badge, pin marker,
 * workflow tag, message preview and date. The child views are looked up once at construction and
 * reused, so bind can run again for each new chat, as when a list recycles the row. bind drives
 * everything else: it picks the cover, calls bindTitle, then either greys the row out for a
 * blocked binder or runs setFlowTagView and bindMessage. A search query is highlighted through one
 * shared HighlightBuilder, and a long click opens a PopupMenu whose choices go to a
 * TimelineListener.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.resources.ColorIds
import app.resources.DrawableRes
import app.resources.FeatureFlags
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.theme.ThemeColors
import app.timeline.ChatClickListener
import app.timeline.TimelineListener
import app.ui2.HighlightBuilder
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.ui.widget.BadgeView
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Locale

class ChatItemView(
    context: Context,
    attrs: AttributeSet?,
) : ConstraintLayout(context, attrs) {
    /**
     * Child views found by id in initViews; they are lateinit because they exist only after the
     * layout is inflated into this view.
     */
    private lateinit var coverView: MXCoverView
    private lateinit var flowCoverView: MXCoverView
    private lateinit var extBadgeView: View
    private lateinit var titleView: TextView
    private lateinit var pinnedView: View
    private lateinit var unreadBadgeView: BadgeView
    private lateinit var flowTagView: FlowTagTextView
    private lateinit var messageView: TextView
    private lateinit var timeView: TextView
    private lateinit var contentLayout: View

    /**
     * Shared by bindTitle and bindMessage and configured once with a transparent background and
     * the theme highlight colour as foreground.
     */
    private lateinit var textHighLighter: HighlightBuilder

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflating with this as root attaches the layout's views as children, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(LayoutRes.TIMELINE_CHAT_ITEM, this)
        coverView = findViewById(ViewIds.IV_TIMELINE_CHAT_COVER)
        flowCoverView = findViewById(ViewIds.IV_TIMELINE_FLOW_CHAT_COVER)
        extBadgeView = findViewById(ViewIds.IV_TIMELINE_CHAT_EXT_BADGE)
        titleView = findViewById(ViewIds.TV_TIMELINE_CHAT_TITLE)
        pinnedView = findViewById(ViewIds.IV_TIMELINE_CHAT_PIN)
        unreadBadgeView = findViewById(ViewIds.TV_TIMELINE_CHAT_UNREAD_BADGE)
        flowTagView = findViewById(ViewIds.TV_TIMELINE_FLOW_CHAT_TAG)
        messageView = findViewById(ViewIds.TV_TIMELINE_CHAT_MSG)
        timeView = findViewById(ViewIds.TV_TIMELINE_CHAT_MSG_TIME)
        contentLayout = findViewById(ViewIds.LAYOUT_CONTENT)

        textHighLighter =
            HighlightBuilder().apply {
                val foregroundColor = ThemeColors.getColor(context, ColorIds.HIGHLIGHT_COLOR, 0)
                setBackgroundColor(Color.TRANSPARENT).setForegroundColor(foregroundColor)
            }
    }

    /**
     * With no query, or when the chat has no selected items, the title3 text is shown as is.
     * Otherwise every member and team name is listed, matches first and the rest after, each group
     * keeping its source order, then the query is highlighted. Example: members Ann and Bob plus
     * team Ops with query "bo" give "Bob, Ann, Ops".
     */
    private fun bindMessage(
        chat: ChatWrapper,
        query: String?,
    ) {
        if (query.isNullOrEmpty() || chat.selectedItems.isEmpty()) {
            messageView.text = chat.title3
        } else {
            val matchedItems = mutableListOf<BoardUser>()
            val unmatchedItems = mutableListOf<BoardUser>()
            mutableListOf<BoardUser>()
                .apply {
                    addAll(chat.members)
                    addAll(chat.teams)
                }.forEach {
                    if (matchesQuery(it, query)) {
                        matchedItems += it
                    } else {
                        unmatchedItems += it
                    }
                }

            // The separator goes before every name except the first, so there is no leading or
            // trailing comma.
            val boldText = StringBuilder()
            mutableListOf<BoardUser>()
                .apply {
                    addAll(matchedItems)
                    addAll(unmatchedItems)
                }.forEachIndexed { index, p ->
                    if (index != 0) {
                        boldText.append(", ")
                    }
                    boldText.append(ActorNames.getDisplayName(p))
                }
            textHighLighter.highlightWords(boldText.toString(), query, true).into(messageView)
        }
    }

    /**
     * The menu is built fresh on each long click from the chat's current state: the
     * MENU_MARK_AS_READ item needs a positive count, and MENU_REMOVE depends on the feature flag.
     * If neither was added, nothing is shown.
     */
    private fun showPopupMenu(
        chat: ChatWrapper,
        listener: TimelineListener,
    ) {
        val menu = PopupMenu(context, this)
        if (chat.count > 0) {
            menu.menu.add(Menu.NONE, MENU_MARK_AS_READ, Menu.NONE, StringRes.MENU_ADD)
        }

        if (!FeatureFlags.isRemoveSupported()) {
            menu.menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, StringRes.MENU_REMOVE)
        }

        // The lock is checked at click time, not when building the menu, so a locked chat still
        // opens the menu but clicks are consumed without calling the listener.
        menu.setOnMenuItemClickListener { menuItem ->
            // no actions for timeline is locked
            if (chat.userBinder().entity.isLocked) {
                return@setOnMenuItemClickListener true
            }
            when (menuItem.itemId) {
                MENU_MARK_AS_READ -> listener.onChatAdded(chat)
                MENU_REMOVE -> listener.onChatRemoved(chat)
            }
            true
        }
        if (menu.menu.hasVisibleItems()) {
            menu.show()
        }
    }

    private fun bindTitle(
        chat: ChatWrapper,
        query: String?,
    ) {
        if (query.isNullOrEmpty()) {
            titleView.text = chat.title
        } else {
            textHighLighter.highlight(chat.title, query).into(titleView)
        }
    }

    /**
     * Picks at most one tag from the workflow's earliest due date, where 0 or less means none. A
     * due time already past and not today gives the pending tag; any due time today, earlier or
     * later, gives the approved tag; otherwise a step marked as the user's turn gives the warning
     * tag; else the tag is hidden. Example: due yesterday gives pending, due tonight gives
     * approved.
     */
    private fun setFlowTagView(chat: ChatWrapper) {
        val workflow = chat.userBinder().workflow
        if (workflow == null) {
            flowTagView.visibility = View.GONE
            return
        }
        val nextApprovalTime = WorkflowUtil.getEarliestDueDate(workflow)
        val isTodayApproval =
            nextApprovalTime > 0L &&
                DateFormatter.isToday(nextApprovalTime)
        if (nextApprovalTime > 0L &&
            nextApprovalTime <= System.currentTimeMillis() &&
            !isTodayApproval
        ) {
            flowTagView.visibility = View.VISIBLE
            flowTagView.showPendingTag()
        } else if (isTodayApproval) {
            flowTagView.visibility = View.VISIBLE
            flowTagView.showApprovedTag()
        } else if (WorkflowUtil.hasStepYourTurn(workflow)) {
            flowTagView.visibility = View.VISIBLE
            flowTagView.showWarningTag()
        } else {
            flowTagView.visibility = View.GONE
        }
    }

    /**
     * Every view, listener and the background is set on each call, so nothing from a previously
     * bound chat carries over; null listeners clear the click and long-click handlers.
     */
    fun bind(
        chat: ChatWrapper,
        query: String? = null,
        clickListener: ChatClickListener? = null,
        listener: TimelineListener? = null,
        isHighlighted: Boolean = false,
        isPinnedShown: Boolean = false,
    ) {
        if (chat.isFlow) {
            coverView.visibility = View.GONE
            flowCoverView.visibility = View.VISIBLE
            CoverViews.showBinderPreviewInitials(flowCoverView, chat.userBinder())
        } else {
            coverView.visibility = View.VISIBLE
            flowCoverView.visibility = View.GONE
            CoverViews.showBinderDefault(coverView, chat.userBinder())
        }

        val isTimeoutApplied = MepUiUtil.isTimeoutAppliedToBinder(chat.userBinder())
        extBadgeView.visibility = if (isTimeoutApplied) View.VISIBLE else View.GONE

        bindTitle(chat, query)
        pinnedView.visibility = if (isPinnedShown && chat.flag) View.VISIBLE else View.GONE
        unreadBadgeView.setBadgeCount(chat.count)

        // A blocked binder hides the tag and time and replaces the preview; the other branch
        // restores alpha and time visibility, which a reused row needs. INVISIBLE keeps the time's
        // space in the layout.
        val isBlockedChat = BinderUtil.isBlockedBinder(chat.userBinder())
        if (isBlockedChat) {
            contentLayout.alpha = .5f
            flowTagView.visibility = View.GONE
            messageView.setText(StringRes.MESSAGE_UNAVAILABLE)
            timeView.visibility = View.INVISIBLE
        } else {
            contentLayout.alpha = 1f
            setFlowTagView(chat)
            bindMessage(chat, query)
            timeView.visibility = View.VISIBLE
            timeView.text = chat.dateLabel
        }

        setOnClickListener(clickListener?.let { l -> OnClickListener { l.onChatClick(chat) } })
        setOnLongClickListener(
            listener?.let { l ->
                OnLongClickListener {
                    showPopupMenu(chat, l)
                    true
                }
            },
        )

        if (isHighlighted) {
            (ContextCompat.getDrawable(context, DrawableRes.CHAT_ITEM_HIGHLIGHT) as GradientDrawable).run {
                alpha = 0x1f
                background = this
            }
        } else {
            background = null
        }
    }

    companion object {
        /**
         * Item ids for the popup menu; they only need to differ from each other.
         */
        private const val MENU_REMOVE: Int = 413
        private const val MENU_MARK_AS_READ: Int = 2023

        /**
         * The display name is matched case-insensitively against the full query. Failing that,
         * spaces are removed from the query and it is searched in both emails ignoring case, and
         * in phone numbers and ids as typed. Example: query "555 12" becomes "55512", which
         * matches phone number "+155512".
         */
        private fun matchesQuery(
            member: BoardUser,
            query: String,
        ): Boolean {
            val username = ActorNames.getDisplayName(member)
            if (username.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT))) {
                return true
            }

            val pureQuery = query.replace(" ", "")
            if (containsText(pureQuery.lowercase(Locale.ROOT), member.email.lowercase(Locale.ROOT)) ||
                containsText(pureQuery.lowercase(Locale.ROOT), member.displayEmail.lowercase(Locale.ROOT)) ||
                containsText(pureQuery, member.phoneNumber) ||
                containsText(pureQuery, member.displayPhoneNumber) ||
                containsText(pureQuery, member.uniqueId) ||
                containsText(pureQuery, member.displayId)
            ) {
                return true
            }
            return false
        }

        /**
         * Takes the query first and the searched text second; a null or empty source never
         * matches.
         */
        private fun containsText(
            query: CharSequence,
            source: CharSequence?,
        ): Boolean = !source.isNullOrEmpty() && source.contains(query)
    }
}
