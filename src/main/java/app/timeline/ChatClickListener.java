package app.timeline;

import com.belrazo.mepsdk.timeline.ChatWrapper;

/**
 * Hears a tap on a chat in a timeline list.
 */
public interface ChatClickListener {
    void onChatClicked(ChatWrapper chat);

    default void onChatClick(ChatWrapper chat) {
        onChatClicked(chat);
    }
}
