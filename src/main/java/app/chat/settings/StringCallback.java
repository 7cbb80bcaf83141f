/*
 * Receives one string result; ActionDispatcher.Resource forwards it to produce.
 */
package app.chat.settings;

public interface StringCallback {

    void onResult(String result);
}
