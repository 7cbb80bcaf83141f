/*
 * Builds the owner-grouped timeline: every chat in activeChats that passes the notification filter
 * is put into a set keyed by its owner's user id. Each group is named from the owner's fallback
 * name, with the user's own group wrapped in the myselfOwnerName string. While searching, a group
 * whose name matches keeps all its chats, and otherwise only chats found in titleMatches or
 * memberMatches; empty groups are dropped. The result lists the user's own group first, then the
 * others in comparator order, and is sent to the view if one is attached.
 */
package com.belrazo.mepsdk.timeline

import app.resources.StringRes
import app.ApplicationDelegate
import app.timeline.ChatGroupsState
import app.timeline.ChatOwnerGroup
import com.belrazo.mepsdk.filter.NotificationFilter
import com.belrazo.mepsdk.util2.ActorNames
import java.util.TreeSet

internal class OwnerGroupedPresenter(
    view: BaseTimelineView?,
    provider: ChatSearchPresenter
) : BaseChatListPresenter(view, provider, NotificationFilter(true)) {

    /**
     * Every chat counts as active here, so only the notification filter narrows the list.
     */
    override fun isActiveChat(chat: ChatWrapper): Boolean {
        return true
    }

    override fun refreshList() {
        val map = LinkedHashMap<String, TreeSet<ChatWrapper>>()
        // Copies the current values so filtering works on a snapshot of activeChats.
        val allChats = ArrayList(activeChats.values)
        val filtered = allChats.filter { isActiveChat(it) && TimelinePresenter.matchesFilter(it, filterData) }
        filtered.forEach { chat ->
            val key = chat.userBinder().owner.userId
            addToGroup(map, key, chat)
        }
        val hasKeyword = provider.hasKeyword()
        var meOwnerGroup: ChatOwnerGroup? = null
        val groups = TreeSet<ChatOwnerGroup>(comparator)
        map.forEach { (_, wrappers) ->
            val owner = wrappers.first().userBinder().owner
            var groupName = ActorNames.getFallbackName(owner)
            if (owner.isMyself2) {
                groupName = ApplicationDelegate.getString(StringRes.myselfOwnerName, groupName)
            }
            // For keyword "ann", an owner named Anna keeps all chats, while an owner named Bob
            // keeps only chats present in titleMatches or memberMatches.
            val chats = if (provider.hasKeyword()) {
                val nameMatched = groupName.contains(provider.searchKeyword, ignoreCase = true)
                wrappers.filter {
                    nameMatched || titleMatches.containsKey(it.id) || memberMatches.containsKey(it.id)
                }
            } else {
                wrappers
            }
            if (chats.isNotEmpty()) {
                val chatOwnerGroup = ChatOwnerGroup(groupName, chats.toList(), hasKeyword, owner)
                // The user's own group is held back so it comes first in the map, ahead of the
                // others in comparator order.
                if (owner.isMyself2) {
                    meOwnerGroup = chatOwnerGroup
                } else {
                    groups.add(chatOwnerGroup)
                }
            }
        }
        val maps = LinkedHashMap<String, ChatOwnerGroup>().apply {
            // Groups are keyed by owner user id, and insertion order fixes their display order.
            meOwnerGroup?.let { put(it.owner.userId, it) }
            groups.forEach { put(it.owner.userId, it) }
        }
        view?.onModeDataUpdated(ChatGroupsState(filterData, provider.searchKeyword, modeState, maps))
    }

}
