package app.timeline

import com.belrazo.mepsdk.filter.NotificationFilter

/**
 * A timeline update made of keyed chat groups (by client, owner, team or template).
 */
class ChatGroupsState(filterData: NotificationFilter,
                     searchKey: String,
                     updateBy: PagingState,
                     private val groups: Map<String, ChatGroup>) : SearchState(filterData, searchKey, updateBy) {

    override val isEmpty: Boolean
        get() = groups.isEmpty()

    fun getGroups(): Map<String, ChatGroup> {
        return groups
    }
}
