/*
 * Read-only view of a live chat: its name and current status.
 */
package app.chatmodel;

public interface LiveChatInfo {

    String getName();

    LiveChatStatus getStatus();
}
