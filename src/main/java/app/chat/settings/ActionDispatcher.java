package app.chat.settings;

import com.belrazo.binder.model.entity.BinderEntity;

import chat.ChatInfo;

/**
 * Dispatches an action for the entity and chat; the string result goes to the callback.
 */
public interface ActionDispatcher {

    void dispatch(BinderEntity binderEntity, ChatInfo chat, StringCallback callback);

    /**
     * The string result callback under the name the feed senders use: the result they receive in
     * produce is the one the dispatcher hands to onResult.
     */
    interface Resource extends StringCallback {
        void produce(String result);

        @Override
        default void onResult(String result) {
            produce(result);
        }
    }

}
