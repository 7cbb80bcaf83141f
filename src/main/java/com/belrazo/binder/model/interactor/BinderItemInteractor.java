package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.ConfirmationListener;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;
import app.chat.settings.ActionDispatcher;

/**
 * Items within a binder: listeners, queries, and create, update and delete.
 */
public interface BinderItemInteractor {

    public interface BinderItemListener {
        void onLoaded(List<BinderFeed> entities);

        void onChanged(List<BinderFeed> entities);

        void onRemoved(List<BinderFeed> entities);

        void onComplete();
    }

    void addEventListener(ActionDispatcher listener);

    void addItemsListener(BinderEntity binder, BinderItemListener listener);

    /**
     * Supplies a no-op onComplete, so subclasses need only the load, change and remove callbacks.
     */
    abstract class EmptyBinderItemListener implements BinderItemListener {

        @Override
        public void onComplete() {

        }
    }

    public interface BinderItemsListener {
        void onItems(List<BinderFeed> entities);
    }

    /**
     * Takes a second listener, BinderItemsListener, alongside the regular item listener.
     */
    void addItemsListenerWithSync(BinderEntity binder, BinderItemListener listener, BinderItemsListener sync);

    void renameItem(BinderFeed item, String name, ChatInfo userData, Callback<Void> callback);

    void deleteItem(BinderFeed item, Callback<Void> callback);

    void setItemPosition(BinderFeed item, int position, Callback<Void> callback);

    void setItemPinned(BinderFeed item, boolean pinned, Callback<Void> callback);

    /**
     * The boxed parameters accept null, unlike a primitive long or int.
     */
    void queryItems(Long createdTime, Integer aroundCount, Integer limit, Callback<Collection<BinderFeed>> callback);

    /**
     * Deprecated, and its result arrives as a Task rather than a collection.
     */
    @Deprecated
    void queryItemsLegacy(String query, String modType, List<String> conditions, Callback<Task> callback);

    void deleteBinder(Post binder, Callback<Void> callback);

    void getItems(Callback<Collection<BinderFeed>> callback);

    void getAllItems(Callback<Collection<BinderFeed>> callback);

    void getItemsList(Callback<Collection<BinderFeed>> callback);

    void createItem(String name, String guid, String source, String doc_type, ChatInfo info, Callback<Void> callback);

    void updateItem(BinderFeed item, String name, long binderTime, String guid, EntityBase doc, ChatInfo info, Callback<Void> callback);

    void setItemHidden(BinderFeed item, boolean hidden, Callback<Void> callback);

    void updateItemDetails(BinderFeed item, String name, String guid, List<String> parameters, boolean pinned, String source, ChatInfo info, ChatMessageDraft draft, Callback<Void> callback);

    void cleanup();

    void syncBinder(Post binder, Callback<Void> callback);

    void copyItem(BinderFeed item, UserBinder binder, Folder doc, String path, Callback<Void> callback);

    /**
     * startTime and endTime are strings while binderTime is a long.
     */
    void updateItemTime(BinderFeed item, String startTime, long binderTime, String endTime, Callback<Void> callback);

    void subscribe(ConfirmationListener<ChatMessageDraft> listener);

    /**
     * Answers synchronously, unlike the callback-based methods here.
     */
    BinderFeed findItemById(String sessionId);

    /**
     * The list argument named createdTime holds strings.
     */
    void createItemWithUsers(String name, String guid, List<String> createdTime, String source, Callback<BinderFeed> callback);

    void getItemUrl(BinderFeed item, Callback<String> callback);

    void createItemFull(String name, String guid, List<String> createdTime, String source, EntityBase doc, ChatInfo info, ChatMessageDraft draft, Callback<BinderFeed> callback);
}
