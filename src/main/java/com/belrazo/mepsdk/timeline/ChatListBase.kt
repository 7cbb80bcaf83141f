/*
 * Mirrors a UserBinder repository as a sorted set of ChatWrapper objects and relays each
 * repository event, converted to wrappers, to its own listeners. The first addListener call
 * subscribes binderListener through the subclass's startListening. Later listeners get the current
 * set at once. Each binder event passes isAllowed, updates the chats set, and then goes to a copy
 * of the listener set. Removing the last listener calls reset, which unsubscribes and clears both
 * the listeners and the chats, so the next listener starts from an empty set.
 */
package com.belrazo.mepsdk.timeline

import app.feed.RepositoryListener
import app.resources.FeatureFlags
import com.belrazo.binder.model.entity.UserBinder
import util.ListenerSet
import java.util.TreeSet

abstract class ChatListBase(comparator: Comparator<ChatWrapper>) {

    /**
     * Ordered by the constructor's comparator. The companion comparators never return 0, so a
     * lookup by equality finds nothing, and removal goes through takeChat instead.
     */
    private val chats = TreeSet(comparator)
    private val listeners = ListenerSet<RepositoryListener<ChatWrapper>>()

    private val binderListener = object : RepositoryListener<UserBinder> {

        override fun onItemsLoaded(items: Collection<UserBinder>) {
            val newItems = ArrayList<ChatWrapper>(items.size)
            // The first 128 binders in load order are created with true as the second argument and
            // the rest with false, so the binder at index 130 gets false.
            items.forEachIndexed { index, binder ->
                if (isAllowed(binder)) {
                    val board = ChatWrapper.create(binder, index < 128)
                    chats.add(board)
                    newItems.add(board)
                }
            }
            // Iterating a copy means a listener that adds or removes listeners during the callback
            // does not disturb the loop in progress.
            ArrayList(listeners).forEach { it.onItemsLoaded(newItems) }
        }

        override fun onCreated(items: Collection<UserBinder>) {
            val newItems = ArrayList<ChatWrapper>(items.size)
            items.forEach { binder ->
                if (isAllowed(binder)) {
                    val board = ChatWrapper.create(binder, true)
                    chats.add(board)
                    newItems.add(board)
                }
            }
            ArrayList(listeners).forEach { it.onCreated(newItems) }
        }

        override fun onUpdated(updated: Collection<UserBinder>) {
            val newItems = ArrayList<ChatWrapper>(updated.size)
            updated.forEach { binder ->
                takeChat(binder)
                if (isAllowed(binder)) {
                    val board = ChatWrapper.create(binder, true)
                    chats.add(board)
                    newItems.add(board)
                }
            }
            // Listeners hear of updates only when at least one updated binder is still allowed.
            if (newItems.isNotEmpty()) {
                ArrayList(listeners).forEach { it.onUpdated(newItems) }
            }
        }

        override fun onDeleted(deleted: Collection<UserBinder>) {
            val newItems = ArrayList<ChatWrapper>(deleted.size)
            deleted.forEach { binder ->
                val chat = takeChat(binder)
                if (chat != null) {
                    newItems.add(chat)
                } else {
                    // A binder that is not in the set still yields a fresh wrapper, so listeners
                    // get one entry per deleted binder.
                    newItems.add(ChatWrapper.create(binder, false))
                }
            }
            ArrayList(listeners).forEach { it.onDeleted(newItems) }
        }
    }

    /**
     * Scans linearly, matching by isSameBinder, and removes the first match. It returns the
     * removed wrapper, or null when none matches.
     */
    private fun takeChat(binder: UserBinder): ChatWrapper? {
        val iterator = chats.iterator()
        while (iterator.hasNext()) {
            val chat = iterator.next()
            if (chat.isSameBinder(binder)) {
                iterator.remove()
                return chat
            }
        }
        return null
    }

    private fun hasListeners(): Boolean = !listeners.isEmpty()

    protected abstract fun startListening(listener: RepositoryListener<UserBinder>)

    protected abstract fun stopListening(listener: RepositoryListener<UserBinder>)

    protected fun reset() {
        stopListening(binderListener)
        listeners.clear()
        chats.clear()
    }

    fun addListener(listener: RepositoryListener<ChatWrapper>) {
        val had = hasListeners()
        // If the listener is already present, add returns false and nothing else happens.
        if (listeners.add(listener)) {
            if (had) {
                // Later listeners get a snapshot of the current chats right away, because the
                // repository load has already been relayed.
                listener.onItemsLoaded(getChats())
            } else {
                startListening(binderListener)
            }
        }
    }

    fun getChats(): ArrayList<ChatWrapper> = ArrayList(chats)

    fun removeListener(listener: RepositoryListener<ChatWrapper>) {
        listeners.remove(listener)
        if (!hasListeners()) {
            reset()
        }
    }

    companion object {

        private fun isAllowed(binder: UserBinder): Boolean {
            // With the flag off, every binder passes. With it on, inactive binders are dropped.
            return !FeatureFlags.isEnabled() || !binder.isInactive
        }

        private fun compareChatsPinned(chat1: ChatWrapper, chat2: ChatWrapper): Int {
            // Chats with flag set sort before those without, and then the same keys as
            // compareChats apply.
            if (chat1.flag && !chat2.flag) {
                return -1
            }
            if (!chat1.flag && chat2.flag) {
                return 1
            }
            var result = chat2.timestamp.compareTo(chat1.timestamp)
            if (result == 0) {
                val boardId1 = chat1.binder.innerBoard.boardId
                val boardId2 = chat2.binder.innerBoard.boardId
                result = boardId2.compareTo(boardId1)
            }
            if (result == 0) {
                val boardTime1 = chat1.binder.updatedTime
                val boardTime2 = chat2.binder.updatedTime
                result = boardTime2.compareTo(boardTime1)
            }
            return if (result == 0) -1 else result
        }

        private fun compareChats(chat1: ChatWrapper, chat2: ChatWrapper): Int {
            // Newest timestamp comes first. For timestamps 200 and 100, 100.compareTo(200) is -1,
            // so the 200 chat sorts earlier. Ties fall back to descending boardId, then to
            // descending updatedTime.
            var result = chat2.timestamp.compareTo(chat1.timestamp)
            if (result == 0) {
                val boardId1 = chat1.binder.innerBoard.boardId
                val boardId2 = chat2.binder.innerBoard.boardId
                result = boardId2.compareTo(boardId1)
            }
            if (result == 0) {
                val boardTime1 = chat1.binder.updatedTime
                val boardTime2 = chat2.binder.updatedTime
                result = boardTime2.compareTo(boardTime1)
            }
            // Never report equality, so distinct chats are all kept in the TreeSet
            return if (result == 0) -1 else result
        }

        @JvmField
        val defaultOrder = Comparator<ChatWrapper> { chat1, chat2 ->
            compareChats(chat1, chat2)
        }

        @JvmField
        val pinnedFirstOrder = Comparator<ChatWrapper> { chat1, chat2 ->
            compareChatsPinned(chat1, chat2)
        }
    }
}
