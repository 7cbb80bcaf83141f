/*
 * Base for timeline presenters that receive search callbacks from a ChatSearchPresenter. It holds
 * a detachable view, the provider, a mutable NotificationFilter and a PagingState. The search
 * callbacks and applyFilter only log and set modeState.page: 2 when any search results arrive, and
 * 0 or 1 on reset or on a filter change, depending on whether the filter shouldNotify and whether
 * a keyword is active. The static helpers test a chat against the filter and bucket chats into
 * sorted sets for the grouped subclasses.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.PagingState
import com.belrazo.mepsdk.filter.NotificationFilter
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.util.Log
import java.util.TreeSet

abstract class TimelinePresenter(
    view: BaseTimelineView?,
    protected val provider: ChatSearchPresenter,
    protected val filterData: NotificationFilter
) : ChatSearchPresenter.SearchView {

    companion object {
        private val TAG = TimelinePresenter2::class.java.simpleName

        /**
         * A scope flag turns its checks on only when at least one of its flags is set; with
         * clientScope on, client true and internal false, internal chats are rejected, and with
         * all three flags false nothing is rejected.
         */
        fun matchesFilter(chatWrapper: ChatWrapper, filter: NotificationFilter): Boolean {
            // Unread filtering keeps only chats whose count is above zero.
            if (filter.unread && chatWrapper.count <= 0) {
                return false
            }
            if (filter.clientScope && (filter.client || filter.internal)) {
                if (!filter.client && chatWrapper.isInternal) {
                    return false
                }
                if (!filter.internal && !chatWrapper.isInternal) {
                    return false
                }
            }
            if (filter.directScope && (filter.direct || filter.flow || filter.group)) {
                if (!filter.direct && BinderUtil.isChatType(chatWrapper.userBinder())) {
                    return false
                }
                if (!filter.flow && chatWrapper.isFlow) {
                    return false
                }
                if (!filter.group && chatWrapper.userBinder().isStandard) {
                    return false
                }
            }
            return true
        }

        /**
         * The first chat for a key creates a set ordered by pinnedFirstOrder; a chat that compares
         * equal to one already in the set is not added again.
         */
        fun addToGroup(map: MutableMap<String, TreeSet<ChatWrapper>>, key: String, chat: ChatWrapper) {
            val set = map[key]
            if (set == null) {
                map[key] = TreeSet(ChatListBase.pinnedFirstOrder).apply { add(chat) }
            } else {
                set.add(chat)
            }
        }
    }

    /**
     * Subclasses reach the view with a safe call, so after detachView their updates are dropped.
     */
    protected var view: BaseTimelineView? = view
        private set
    protected val modeState = PagingState()

    override fun showSearchResults(keyword: String?, titleMatched: List<ChatWrapper>, memberMatched: List<ChatWrapper>) {
        Log.d(TAG, "conversations: start searching")
        modeState.page = 2
    }

    override fun showTitleResults(titleMatched: List<ChatWrapper>, hasMore: Boolean) {
        Log.d(TAG, "conversations: start searching more title")
        modeState.page = 2
    }

    override fun showMemberResults(memberMatched: List<ChatWrapper>, hasMore: Boolean) {
        Log.d(TAG, "conversations: start searching more member")
        modeState.page = 2
    }

    /**
     * Page becomes 0 when the filter shouldNotify, otherwise 1.
     */
    override fun onSearchReset() {
        modeState.page = if (filterData.shouldNotify()) {
            Log.d(TAG, "conversations: stop searching")
            0
        } else {
            Log.d(TAG, "conversations: stop searching with filtered results")
            1
        }
    }

    fun detachView() {
        view = null
    }

    /**
     * Copies only the six flags; the scope flags stay as filterData was constructed with.
     */
    open fun applyFilter(filter: NotificationFilter) {
        filterData.unread = filter.unread
        filterData.client = filter.client
        filterData.internal = filter.internal
        filterData.direct = filter.direct
        filterData.group = filter.group
        filterData.flow = filter.flow
        // Example: clearing every flag so that shouldNotify is true while a keyword is active
        // still gives page 1.
        modeState.page = if (!filter.shouldNotify()) {
            Log.d(TAG, "conversations: apply filters")
            1
        } else if (provider.hasKeyword()) {
            Log.d(TAG, "conversations: reset filters with searched results")
            1
        } else {
            Log.d(TAG, "conversations: reset filters")
            0
        }
    }
}
