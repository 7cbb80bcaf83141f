/*
 * Builds the workflow-grouped timeline from flow chats only, grouped by their workflow template
 * name. While searching, member-matched chats that are not already active are added before
 * filtering. Groups with no template name use defaultName. As in the owner grouping, a group whose
 * name matches the keyword keeps all its chats, otherwise only title or member matches. Non-empty
 * groups go to the view in comparator order.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.ChatGroupsState
import app.timeline.TemplateChatGroup
import com.belrazo.mepsdk.filter.NotificationFilter
import java.util.TreeSet

internal class WorkflowGroupedPresenter(
    view: BaseTimelineView?,
    provider: ChatSearchPresenter,
    private val defaultName: String
) : BaseChatListPresenter(view, provider, NotificationFilter(true, false)) {

    override fun isActiveChat(chat: ChatWrapper): Boolean {
        // Only flow chats are kept, including the extra member matches added while searching.
        return chat.isFlow
    }

    override fun refreshList() {
        val map = LinkedHashMap<String, TreeSet<ChatWrapper>>()
        val activeList = ArrayList(activeChats.values)
        if (provider.hasKeyword()) {
            // Title matches are not added here, so a title-only match shows only if it is already
            // active.
            activeList.addAll(memberMatches.values.filterNot { activeChats.contains(it.id) })
        }
        val filtered = activeList.filter { isActiveChat(it) && TimelinePresenter.matchesFilter(it, filterData) }
        filtered.forEach {
            // A null template name is keyed as "", so those chats share a group with empty-named
            // ones, and that group is shown under defaultName.
            val key = it.userBinder().workflowTemplateName ?: ""
            addToGroup(map, key, it)
        }
        val hasKeyword = provider.hasKeyword()
        val groups = TreeSet<TemplateChatGroup>(comparator)
        map.forEach { (templateId, wrappers) ->
            val templateName = wrappers.first().userBinder().workflowTemplateName
            val groupName = if (templateName.isNullOrEmpty()) defaultName else templateName
            val chats = if (provider.hasKeyword()) {
                val nameMatched = groupName.contains(provider.searchKeyword, ignoreCase = true)
                wrappers.filter {
                    nameMatched || titleMatches.containsKey(it.id) || memberMatches.containsKey(it.id)
                }
            } else {
                wrappers
            }
            if (chats.isNotEmpty()) {
                // The map key, the template name or "", is passed as the group's template id.
                groups.add(TemplateChatGroup(groupName, chats.toList(), hasKeyword, templateId))
            }
        }
        val maps = LinkedHashMap<String, TemplateChatGroup>().apply {
            // The result is keyed by template name in comparator order.
            groups.forEach { put(it.templateName, it) }
        }
        view?.onModeDataUpdated(ChatGroupsState(filterData, provider.searchKeyword, modeState, maps))
    }
}
