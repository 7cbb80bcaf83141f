/*
 * Keeps three insertion-ordered maps keyed by binderId. One holds the chats the subclass's
 * isActiveChat accepts, and two hold the chats a search matched by title or by member. Each data
 * or search callback updates the maps first and then calls the subclass's refreshList, so
 * refreshList can read all three as current. During a keyword search, created and updated chats
 * are still recorded but no refresh is triggered.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.ChatGroup
import com.belrazo.mepsdk.filter.NotificationFilter

abstract class BaseChatListPresenter(view: BaseTimelineView?, provider: ChatSearchPresenter, filterData: NotificationFilter) :
    TimelinePresenter(view, provider, filterData) {

    /**
     * Insertion order is kept; putting an existing binderId again replaces the wrapper but keeps
     * its original position.
     */
    protected val activeChats: MutableMap<String, ChatWrapper> = LinkedHashMap()
    protected val titleMatches: MutableMap<String, ChatWrapper> = LinkedHashMap()
    protected val memberMatches: MutableMap<String, ChatWrapper> = LinkedHashMap()

    abstract fun refreshList()

    abstract fun isActiveChat(chat: ChatWrapper): Boolean

    override fun showSearchResults(
        keyword: String?,
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>
    ) {
        super.showSearchResults(keyword, titleMatched, memberMatched)

        titleMatches.clear()
        memberMatches.clear()
        for (chatWrapper in titleMatched) {
            titleMatches[chatWrapper.binderId] = chatWrapper
        }
        for (chatWrapper in memberMatched) {
            memberMatches[chatWrapper.binderId] = chatWrapper
        }
        refreshList()
    }

    override fun onDeleted(chatWrappers: Collection<ChatWrapper>) {
        // The filter removes entries as a side effect, so every given chat leaves activeChats and
        // existing holds only those that were present; nothing is refreshed when none were.
        val existing = chatWrappers
            .filter { activeChats.remove(it.binderId) != null }

        if (existing.isEmpty()) return

        modeState.notifyChanged(12)
        refreshList()
    }

    override fun onCreated(chatWrappers: Collection<ChatWrapper>) {
        val creations = chatWrappers
            .filter {
                isActiveChat(it)
            }

        if (creations.isEmpty()) return

        for (chatWrapper in creations) {
            activeChats[chatWrapper.binderId] = chatWrapper
        }

        // Created chats are stored even during a search; the refresh waits until no keyword is set
        // and at least one of them passes the current filter.
        if (provider.hasKeyword()) return

        if (creations.any { TimelinePresenter.matchesFilter(it, filterData) }) {
            modeState.notifyChanged(4)
            refreshList()
        }
    }

    override fun applyFilter(filter: NotificationFilter) {
        super.applyFilter(filter)
        refreshList()
    }

    override fun onItemsLoaded(chatWrappers: Collection<ChatWrapper>) {
        activeChats.clear()

        val chats = chatWrappers
            .filter { isActiveChat(it) }

        for (chatWrapper in chats) {
            activeChats[chatWrapper.binderId] = chatWrapper
        }

        modeState.resetTo(0)
        refreshList()
    }

    override fun onUpdated(chatWrappers: Collection<ChatWrapper>) {
        for (chat in chatWrappers) {
            if (isActiveChat(chat)) {
                activeChats[chat.binderId] = chat
            } else {
                activeChats.remove(chat.binderId)
            }
        }

        if (provider.hasKeyword()) return

        modeState.notifyChanged(8)
        refreshList()
    }

    override fun onSearchReset() {
        super.onSearchReset()
        titleMatches.clear()
        // Selections on member matches are cleared before the map is emptied, since the wrappers
        // are no longer reachable from here afterwards.
        for (chatWrapper in memberMatches.values) {
            chatWrapper.setSelectedItems(emptyList())
        }
        memberMatches.clear()
        refreshList()
    }

    companion object {
        private val sortComparator: Comparator<ChatGroup> = Comparator { l, r ->
            compareByLatest(l, r)
        }
        val comparator: Comparator<ChatGroup>
            get() = sortComparator

        /**
         * Orders groups by their most recent chat; groups sharing that chat fall back to the title.
         */
        private fun compareByLatest(lhs: ChatGroup, rhs: ChatGroup): Int {
            // maxBy throws on an empty list, so every group passed to the comparator needs at
            // least one item.
            val l = lhs.items.maxBy { it.timestamp }
            val r = rhs.items.maxBy { it.timestamp }

            // Two groups whose latest chat is the same binder, titled "alpha" and "Beta", are
            // ordered by title ignoring case, giving a negative result; groups with different
            // latest chats go to defaultOrder.
            return if (l.binderId == r.binderId) {
                if (lhs.title != rhs.title) {
                    lhs.title.compareTo(rhs.title, ignoreCase = true)
                } else {
                    0
                }
            } else {
                ChatListBase.defaultOrder.compare(l, r)
            }
        }
    }
}
