package chatmodel;

import com.belrazo.sdk.chat.model.ChatMember;

/**
 * One membership change of a chat, as handed to the host's list observer: who, and whether they
 * joined, left or were updated.
 */
public class FeedEntry {
    public enum Action {
        JOINED,
        LEFT,
        UPDATED
    }

    private final Action action;
    private final ChatMember member;

    public FeedEntry(Action action, ChatMember member) {
        this.action = action;
        this.member = member;
    }

    public Action getAction() {
        return action;
    }

    public ChatMember getMember() {
        return member;
    }
}
