package app.chat.settings;

import com.belrazo.binder.model.entity.BinderEntity;

import chat.ChatInfo;

/**
 * Dispatches an action for the entity and chat; the string result goes to the callback.
 */
public interface ActionDispatcher {

    void dispatch(BinderEntity binderEntity, ChatInfo chat, StringCallback callback);

}
