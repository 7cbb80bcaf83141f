/*
 * Declares the operations on items inside a binder: subscribing to feed changes, sending and
 * editing text and voice messages, forwarding, deleting, hiding and pinning items, copying
 * resources, and managing URL previews. Results come back through typed Callbacks, and feed
 * changes reach a BinderItemListener as lists of BinderFeed grouped into loaded, changed and
 * removed, followed by onComplete. A ConfirmationListener of ChatMessageDraft can be subscribed,
 * and several send and update calls take a ChatMessageDraft and ChatInfo along with the content.
 */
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

public interface BinderItemInteractor {

    /**
     * onComplete takes no data; the three list methods carry the affected feeds.
     */
    public interface BinderItemListener {
        void onLoaded(List<BinderFeed> entities);

        void onChanged(List<BinderFeed> entities);

        void onRemoved(List<BinderFeed> entities);

        void onComplete();
    }

    void addEventListener(ActionDispatcher listener);

    void addItemsListener(BinderEntity binder, BinderItemListener listener);

    /**
     * Gives onComplete an empty body so that subclasses need only implement onLoaded, onChanged
     * and onRemoved.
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
     * Adds a second listener that is handed lists of BinderFeed, next to the usual change listener
     * for the same binder.
     */
    void addItemsListenerWithSync(BinderEntity binder, BinderItemListener listener, BinderItemsListener rawFeedsListener);

    void updateURLPreview(BinderFeed item, String urlPreview, ChatInfo info, Callback<Void> callback);

    void deleteItem(BinderFeed item, Callback<Void> callback);

    void setFeedStatus(BinderFeed item, int status, Callback<Void> callback);

    void setFavorite(BinderFeed item, boolean pinned, Callback<Void> callback);

    /**
     * The boxed arguments may be null; startFeed gives a point in the feed and the two counts give
     * how many items to take before and after it.
     */
    void queryItems(Long startFeed, Integer prevCount, Integer nextCount, Callback<Collection<BinderFeed>> callback);

    /**
     * Marked deprecated, so callers get a compiler warning when they use it.
     */
    @Deprecated
    void createTodo(String name, String note, List<String> mentionedUserIds, Callback<Task> callback);

    void deleteComment(Post post, Callback<Void> callback);

    /**
     * Each of the three subscribe methods delivers a Collection of BinderFeed through its
     * callback.
     */
    void subscribePendingInvites(Callback<Collection<BinderFeed>> callback);

    void subscribeRawFeeds(Callback<Collection<BinderFeed>> callback);

    void subscribeAllFeeds(Callback<Collection<BinderFeed>> callback);

    void forwardTextMessage(String richText, String richTextHtml, String urlPreview, String geotags, ChatInfo info, Callback<Void> callback);

    /**
     * This overload also carries an EntityBase original and ChatInfo, which the shorter overload
     * below does not.
     */
    void sendVoiceMessage(BinderFeed item, String filePath, long duration, String text, EntityBase original, ChatInfo info, Callback<Void> callback);

    void setItemHidden(BinderFeed item, boolean hidden, Callback<Void> callback);

    /**
     * The boolean says whether urlPreview should be applied along with the new text.
     */
    void updateTextMessage(BinderFeed item, String text, String note, List<String> mentionedUserIds, boolean shouldUpdateUrlPreview, String urlPreview, ChatInfo info, ChatMessageDraft draft, Callback<Void> callback);

    void cleanup();

    void deleteURLPreview(Post post, Callback<Void> callback);

    void copyResource(BinderFeed item, UserBinder targetBinder, Folder folder, String newFileName, Callback<Void> callback);

    /**
     * filePath and note are strings while time is a long.
     */
    void sendVoiceMessage(BinderFeed item, String filePath, long time, String note, Callback<Void> callback);

    void subscribe(ConfirmationListener<ChatMessageDraft> listener);

    /**
     * Returns a BinderFeed directly rather than through a callback.
     */
    BinderFeed createVoiceMessageFeed(String id);

    /**
     * The list argument named mentionedUserIds holds strings.
     */
    void sendTextMessage(String richText, String richTextHtml, List<String> mentionedUserIds, String urlPreview, Callback<BinderFeed> callback);

    void createWebappToken(BinderFeed item, Callback<String> callback);

    /**
     * The longer overload adds an EntityBase original, ChatInfo and a draft, and it also reports
     * the resulting BinderFeed.
     */
    void sendTextMessage(String text, String richText, List<String> mentionedUserIds, String urlPreview, EntityBase original, ChatInfo info, ChatMessageDraft draft, Callback<BinderFeed> callback);
}
