package app.timeline

import com.belrazo.binder.model.entity.Contact
import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * A ChatGroup that also carries a Contact, returned by getOwner.
 */
public class ChatOwnerGroup(name: String,
                            chats: List<ChatWrapper>,
                            isClosed: Boolean,
                            val owner: Contact)
    : ChatGroup(name, chats, isClosed) {

}
