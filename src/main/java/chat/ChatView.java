/*
 * Calls MentionViewModel makes on the meeting chat screen: setListItems seeds the list when a view
 * attaches, addMessages adds arriving chat messages, onError reports failed sends, openAttachment
 * opens files.
 */
package chat;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.meetsdk.ChatItem;

import java.util.List;

/**
 * The meeting chat screen as its presenter drives it.
 */
public interface ChatView {

    void openAttachment(String url, String fileName, Document2 doc);

    void refreshAdapter(boolean paramBoolean);

    void addMessages(List<ChatItem> items);

    void appendMessages(List<ChatItem> items);

    void setListItems(List<ChatItem> items);

    void onError(int errorCode, String errorMessage);

    void onMessagesChanged(List<ChatItem> items);
}
