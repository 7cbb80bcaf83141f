/*
 * A ChatGroup that also records the id of its team.
 */
package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

class TeamSearchResult(name: String, chats: List<ChatWrapper>, isExpanded: Boolean, val teamId: String) : ChatGroup(name, chats, isExpanded)
