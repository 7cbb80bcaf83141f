/*
 * Chat list plus an enabled flag (Java getter isEnabled) and a private selected flag.
 */
package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

class ChatListState(val chats: List<ChatWrapper>,
                    @get:JvmName("isEnabled") val enabled: Boolean = true,
                    private val selected: Boolean = false)
