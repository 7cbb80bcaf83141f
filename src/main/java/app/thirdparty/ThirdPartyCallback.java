package app.thirdparty;

import android.view.View;

import app.chatmodel.ChatFeed;
import core.Model;

/**
 * Set by the host app to hear of a chat message before the SDK acts on it: called with the view
 * acted on, or null, the message and the object it concerns.
 */
public interface ThirdPartyCallback {
    void onAction(View view, ChatFeed feed, Model model);
}
