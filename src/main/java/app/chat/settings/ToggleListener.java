/*
 * Called with a boolean on or off state, as ChatActionHandler passes it.
 */
package app.chat.settings;

public interface ToggleListener {

    void onToggled(boolean enabled);
}
