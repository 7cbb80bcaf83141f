package app.chatmodel;

/**
 * A chat message as the SDK hands it to the host app (see app.livechat.MEPChatFeed); the host
 * reads it through toString and the implementation's own type.
 */
public interface ChatFeed {
}
