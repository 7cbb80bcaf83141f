package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * A titled group of chats in the timeline, shown expanded or collapsed.
 */
open class ChatGroup(val title: String,
                     val items: List<ChatWrapper>,
                     var isExpanded: Boolean) {

    fun getExpandState(): Boolean {
        return isExpanded
    }

    fun setExpandState(expanded: Boolean) {
        isExpanded = expanded
    }
}
