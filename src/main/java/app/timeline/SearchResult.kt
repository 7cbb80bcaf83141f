/*
 * The outcome of one search for a key under a filter: chats that matched directly, chats matched
 * through their members, and flags for a name match and for exact or partial matching.
 */
package app.timeline

import com.belrazo.mepsdk.filter.NotificationFilter
import com.belrazo.mepsdk.timeline.ChatWrapper

class SearchResult(filterData: NotificationFilter,
                   searchKey: String,
                   updateBy: PagingState,
                   val chats: List<ChatWrapper>,
                   val isNameMatched: Boolean,
                   val memberMatchedChats: List<ChatWrapper>,
                   val isExactMatch: Boolean,
                   val isPartialMatch: Boolean) : SearchState(filterData, searchKey, updateBy) {

    /**
     * Empty only when both lists are empty, whatever the flags say.
     */
    override val isEmpty: Boolean
        get() = chats.isEmpty() && memberMatchedChats.isEmpty()
}
