/*
 * Keeps the callbacks that a chat entity listener is handed, one field per kind, so that
 * subclasses can read them back through the getters. Each load method only replaces the stored
 * reference with the argument, which may be null. clear resets all six slots by passing null
 * through those same methods.
 */
package app.binder.controller;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;

import listeners.Callback;
import listeners.Observer;

import app.chat.settings.ChatEntityListener;

import chat.ChatLocation;

/**
 * Subclasses inherit the storage and the clear behaviour, and add their own fragment creation and
 * cleanup on top.
 */
public abstract class BinderListenerBase implements ChatEntityListener {
    private Callback<Chat> chatListener;
    private Callback<Document2> hostListener;
    private Callback<ChatLocation> tabListener;
    private Observer<Long> longObserver;
    private Callback<UserBinder> userBinderListener;
    private Callback<Todo> todoListener;

    @Override
    public void clear() {
        // Routing through the load methods rather than assigning fields directly means a subclass
        // override of any load method also sees the null on clear.
        loadMembers(null);
        loadChat(null);
        loadBinderId(null);
        loadTodo(null);
        loadUserBinder(null);
        loadBinder(null);
    }

    @Override
    public void loadBinder(Callback<Document2> listener) {
        // The binder callback is stored as hostListener and comes back out through
        // getHostListener, not a method named after the binder.
        hostListener = listener;
    }

    @Override
    public void loadUserBinder(Callback<UserBinder> listener) {
        userBinderListener = listener;
    }

    @Override
    public void loadTodo(Callback<Todo> listener) {
        todoListener = listener;
    }

    @Override
    public void loadChat(Callback<Chat> listener) {
        chatListener = listener;
    }

    @Override
    public void loadBinderId(Observer<Long> observer) {
        longObserver = observer;
    }

    @Override
    public void loadMembers(Callback<ChatLocation> simpleCallback) {
        // The members callback carries ChatLocation values and is stored as tabListener, read back
        // through getTabListener.
        tabListener = simpleCallback;
    }

    public Callback<Document2> getHostListener() {
        return hostListener;
    }

    public Callback<ChatLocation> getTabListener() {
        return tabListener;
    }

    public Callback<UserBinder> getUserBinderListener() {
        return userBinderListener;
    }

    public Callback<Todo> getTodoListener() {
        return todoListener;
    }
}
