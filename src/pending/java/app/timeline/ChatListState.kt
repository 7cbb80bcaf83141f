package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * A chat list paired with an enabled flag, which defaults to true.
 */
class ChatListState(private val chats: List<ChatWrapper>,
                    private val enabled: Boolean = true,
                    private val selected: Boolean = false) {

    fun getChats(): List<ChatWrapper> {
        return chats
    }

    fun isEnabled(): Boolean {
        return enabled
    }
}
