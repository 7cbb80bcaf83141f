package app.timeline

import com.belrazo.binder.model.entity.User2
import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * A ChatGroup that also carries a User2, returned by getOwner.
 */
public class ChatOwnerGroup(name: String,
                            chats: List<ChatWrapper>,
                            isClosed: Boolean,
                            val owner: User2)
    : ChatGroup(name, chats, isClosed) {

}
