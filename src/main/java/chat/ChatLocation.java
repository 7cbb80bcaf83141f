package chat;

import com.belrazo.sdk.chat.model.Chat;

/**
 * A chat and the feed position to open it at, as handed to the host's open-chat callback. The
 * feed sequence is a decimal string; "0" or "" opens the chat without scrolling to an item.
 */
public class ChatLocation {
    private final Chat chat;
    private final String feedSequence;

    public ChatLocation(Chat chat, String feedSequence) {
        this.chat = chat;
        this.feedSequence = feedSequence;
    }

    public Chat getChat() {
        return chat;
    }

    public String getFeedSequence() {
        return feedSequence;
    }
}
