/*
 * Builds the client-grouped view of chats. Active chats, plus member search matches while a
 * keyword is set, are filtered and grouped under each client user they contain. The groups become
 * named ClientChatSection entries sorted by comparator, which are sent to the view as a
 * ChatGroupsState.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.ChatGroupsState
import app.timeline.ClientChatSection
import com.belrazo.mepsdk.filter.NotificationFilter
import com.belrazo.mepsdk.util2.ActorNames
import java.util.TreeSet

class ClientChatList(view: BaseTimelineView?, provider: ChatSearchPresenter) :
    BaseChatListPresenter(view, provider, NotificationFilter(false)) {

    /**
     * A chat counts only when loadItems yields at least one client.
     */
    override fun isActiveChat(chat: ChatWrapper): Boolean {
        val ids = chat.loadItems().mapTo(mutableListOf()) { it.userId }
        return ids.isNotEmpty()
    }

    override fun refreshList() {
        val teams = LinkedHashMap<String, TreeSet<ChatWrapper>>()

        val tickets = mutableListOf<ChatWrapper>()
        tickets.addAll(activeChats.values)
        if (provider.hasKeyword()) {
            // Add member matches that are not already among the active chats
            val matched = memberMatches.values.filterTo(mutableListOf()) {
                !activeChats.containsKey(it.id)
            }
            tickets.addAll(matched)
        }

        val results = tickets.toList().filter { chat ->
            isActiveChat(chat) && TimelinePresenter.matchesFilter(chat, filterData)
        }
        results.forEach { chat ->
            chat.loadItems().forEach { client ->
                val clientId = client.userId
                TimelinePresenter.addToGroup(teams, clientId, chat)
            }
        }

        val hasSearch = provider.hasKeyword()
        val set = TreeSet<ClientChatSection>(comparator)
        teams.forEach { (clientId, chats) ->
            val client = chats.first().getItemById(clientId) ?: return@forEach
            val name = ActorNames.getFallbackName(client)
            // When the client's fallback name starts with the keyword, ignoring case, all of the
            // client's chats stay. The keyword "an" keeps every chat under "Anna", for example.
            // Under other names, only chats found in titleMatches or memberMatches remain.
            val list = if (provider.hasKeyword()) {
                val startsWith = name.startsWith(provider.searchKeyword, true)
                chats.filter { chat ->
                    startsWith || titleMatches.containsKey(chat.id) ||
                        memberMatches.containsKey(chat.id)
                }
            } else {
                chats
            }.toList()
            // Sections left empty by the keyword filter are dropped.
            if (list.isNotEmpty()) {
                val clientSection = ClientChatSection(name, list, hasSearch, client)
                set.add(clientSection)
            }
        }

        // Keyed by client user id, in the order given by comparator.
        val items = LinkedHashMap<String, ClientChatSection>()
        set.forEach {
            items[it.boardUser.userId] = it
        }
        view?.onModeDataUpdated(
            ChatGroupsState(filterData, provider.searchKeyword, modeState, items)
        )
    }
}
