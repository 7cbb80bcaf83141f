/*
 * Handles an action for one chat and reports a boolean result through the ToggleListener it is
 * given.
 */
package app.chat.settings;

import chat.ChatInfo;

public interface ChatActionHandler {

    void handleAction(ChatInfo chatInfo, ToggleListener listener);

}
