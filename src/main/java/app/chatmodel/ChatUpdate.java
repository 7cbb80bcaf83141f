package app.chatmodel;

/**
 * What changed in a chat, as ChatCallbacks.ChatUpdateListener.onChatUpdated is typed.
 */
public interface ChatUpdate {
}
