package app.chatmodel;

/**
 * A change to the live chats, as the host's live-chat listener (MEPClientDelegate) is typed.
 */
public interface LiveChatUpdate {
}
