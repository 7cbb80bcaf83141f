package app.timeline

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * The chats of one client, grouped under the client's name.
 */
class ClientChatSection(name: String,
                        chats: List<ChatWrapper>,
                        isExpanded: Boolean,
                        val boardUser: BoardUser)
    : ChatGroup(name, chats, isExpanded)
