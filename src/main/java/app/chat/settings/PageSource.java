package app.chat.settings;

/**
 * Set by the host on a chat to rewrite the text of a message before it is shown.
 */
public interface PageSource {

    String format(String text);
}
