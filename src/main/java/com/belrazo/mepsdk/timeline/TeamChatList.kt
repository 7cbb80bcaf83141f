/*
 * Builds the team-grouped view of chats. Active chats, plus member search matches while a keyword
 * is set, are reduced to those with team data and sorted newest first. From these it maps clients
 * to their chats, teams to their clients, and teams to the chats that invite by that team. Each
 * team then collects its invite chats and every chat of its clients. The non-empty groups become
 * TeamSearchResult entries, sorted by comparator and sent to the view.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.ChatGroupsState
import app.timeline.TeamSearchResult
import com.belrazo.mepsdk.filter.NotificationFilter
import util.ListenerSet
import java.util.TreeSet

class TeamChatList(view: BaseTimelineView?, provider: ChatSearchPresenter) :
    BaseChatListPresenter(view, provider, NotificationFilter(false)) {

    /**
     * Only chats with at least one team id or client-team entry take part.
     */
    override fun isActiveChat(chat: ChatWrapper): Boolean {
        return chat.teamIds.isNotEmpty() || chat.clientTeams.isNotEmpty()
    }

    override fun refreshList() {
        // Client user id -> chat ids
        val teamChats = LinkedHashMap<String, ListenerSet<String>>()
        // Team id -> client user ids
        val chatTeams = LinkedHashMap<String, ListenerSet<String>>()
        // Team id -> chat ids
        val invites = LinkedHashMap<String, ListenerSet<String>>()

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
        // Sorting by defaultOrder puts the newest chat first, so the first chat seen for a client
        // is its most recent one.
        val sorted = results.sortedWith(ChatListBase.defaultOrder)

        // Client user id -> team ids
        val chatId2TeamIds = LinkedHashMap<String, Set<String>>()
        sorted.forEach { chat ->
            val tids = mutableSetOf<String>()
            chat.clientTeams.forEach { (clientId, tids2) ->
                // keep the team ids from the first chat seen for this client
                if (!chatId2TeamIds.containsKey(clientId)) {
                    chatId2TeamIds[clientId] = tids2
                    tids.addAll(tids2)
                }
                // Gets or creates the client's set of chat ids, adds this chat, and stores the set
                // back.
                var ids = teamChats[clientId]
                if (ids == null) {
                    ids = ListenerSet()
                }
                ids.add(chat.id)
                teamChats[clientId] = ids
            }

            // A chat that invites by a team is listed under that team's id directly.
            chat.getTeamIds().filter { tid ->
                chat.isInviteByTeam(tid)
            }.forEach {
                var ids = invites[it]
                if (ids == null) {
                    ids = ListenerSet()
                }
                ids.add(chat.id)
                invites[it] = ids
            }
        }

        chatId2TeamIds.forEach { (clientId, teamIds) ->
            teamIds.forEach { tid ->
                var cids = chatTeams[tid]
                if (cids == null) {
                    cids = ListenerSet()
                }
                cids.add(clientId)
                chatTeams[tid] = cids
            }
        }

        // Each team gains every chat of each of its clients. For example, client C in team T with
        // chat c1, plus chat c2 inviting by T, gives T the chat ids c2 and c1.
        chatTeams.forEach { (teamId, clientIds) ->
            var ivs = invites[teamId]
            if (ivs == null) {
                ivs = ListenerSet()
            }
            clientIds.forEach { clientId ->
                val chatIds = teamChats[clientId]
                if (chatIds != null) {
                    ivs.addAll(chatIds)
                }
            }
            if (!ivs.isEmpty()) {
                invites[teamId] = ivs
            }
        }

        val teams = LinkedHashMap<String, TreeSet<ChatWrapper>>()
        invites.forEach { (teamId, chatIds) ->
            chatIds.forEach { chatId ->
                val chat = activeChats[chatId] ?: memberMatches[chatId]
                if (chat != null) {
                    TimelinePresenter.addToGroup(teams, teamId, chat)
                }
            }
        }

        val hasSearch = provider.hasKeyword()
        val set = TreeSet<TeamSearchResult>(comparator)
        teams.forEach { (teamId, chats) ->
            val name = chats.firstOrNull { chat ->
                chat.getTeamName(teamId) != null
            }?.getTeamName(teamId) ?: return@forEach
            // If the team name starts with the keyword, ignoring case, all chats stay. Otherwise
            // only chats in titleMatches or memberMatches remain.
            val list = if (provider.hasKeyword()) {
                val startsWith = name.startsWith(provider.searchKeyword, true)
                chats.filter { chat ->
                    startsWith || titleMatches.containsKey(chat.id) ||
                        memberMatches.containsKey(chat.id)
                }
            } else {
                chats
            }.toList()
            if (list.isNotEmpty()) {
                set.add(TeamSearchResult(name, list, hasSearch, teamId))
            }
        }

        // Keyed by team id, in the order given by comparator.
        val items = LinkedHashMap<String, TeamSearchResult>()
        set.forEach {
            items[it.teamId] = it
        }
        view?.onModeDataUpdated(
            ChatGroupsState(filterData, provider.searchKeyword, modeState, items)
        )
    }
}
