package app.chat2;

import com.belrazo.binder.model.Attachable;
import com.belrazo.meetsdk.MeetCallback;

import draft.ChatMessageDraft;

/**
 * Context handed over with a chat message that waits for confirmation before it is sent.
 */
public final class PendingChatMessage implements Attachable {
    /**
     * Everything needed to finish the send after confirmation: the sending provider, the original
     * text, the draft handed to confirm, and the caller's callback, which may be null.
     */
    public final ChatProviderImpl provider;
    public final String text;
    public final ChatMessageDraft message;
    public final MeetCallback<Void> callback;

    public PendingChatMessage(ChatProviderImpl provider, String msg, ChatMessageDraft message, MeetCallback<Void> callback) {
        this.provider = provider;
        this.text = msg;
        this.message = message;
        this.callback = callback;
    }

    /** Sends the message with the confirmed draft. */
    @Override
    public void proceed() {
        provider.sendMessage(text, message, callback);
    }
}
