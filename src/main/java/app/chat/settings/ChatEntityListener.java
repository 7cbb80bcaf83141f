package app.chat.settings;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;

import listeners.Callback;
import listeners.Observer;
import chat.ChatLocation;

/**
 * Loaders for the parts of one chat; results arrive through the given callback or observer, not as
 * return values.
 */
public interface ChatEntityListener {
    void clear();
    void loadMembers(Callback<ChatLocation> callback);
    void loadBinderId(Observer<Long> callback);
    void loadBinder(Callback<Document2> callback);
    void loadTodo(Callback<Todo> callback);
    void loadUserBinder(Callback<UserBinder> callback);
    void loadChat(Callback<Chat> callback);
}
