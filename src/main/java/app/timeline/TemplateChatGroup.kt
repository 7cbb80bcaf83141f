/*
 * A ChatGroup that also carries a template name, passed to the constructor.
 */
package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

public class TemplateChatGroup(name: String,
                               chats: List<ChatWrapper>,
                               isClosed: Boolean,
                               val templateName: String)
    : ChatGroup(name, chats, isClosed) {

}
