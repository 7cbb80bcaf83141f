/*
 * Notified when a chat is added to or removed from the timeline.
 */
package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

public interface TimelineListener {

    public fun onChatAdded(chat: ChatWrapper)

    public fun onChatRemoved(chat: ChatWrapper)
}
