package com.belrazo.binder.model.interactor;

import app.chat.settings.ActionDispatcher;
import com.belrazo.binder.model.ConfirmationListener;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * The interaction between the app's data model and their backend service for managing the binders.
 */
public interface BinderInteractor3 {

    /**
     * Takes no arguments, so it applies to everything this instance has set up, including
     * listeners and subscriptions.
     */
    void release();

    /** The teardown name the presenters call; hands on to release(). */
    default void cleanup() {
        release();
    }

    /**
     * Replaces any dispatcher set earlier. Only one is held at a time.
     */
    void setMessageSender(ActionDispatcher dispatcher);

    /**
     * Synchronizes the feeds.
     * @param callback The callback fired when the request completes.
     */
    void deleteTodo(Callback<Void> callback);

    /**
     * Enables or disables notifications.
     *
     * @param enabled  Whether notifications are enabled.
     * @param callback The callback fired when the request completes.
     */
    void markCompleted(boolean enabled, Callback<Void> callback);

    /**
     * Receives binder and feed changes as lists, plus signals for sync progress. subscribeTask
     * also reports through this type.
     */
    interface BinderListener {
    /**
     * Tells the callback listener that the todo's references are changed.
     *
     * @param binders The changed references.
     */
    void onReferencesUpdated(final List<BinderEntity> binders);

    /**
     * Tells the callback listener that references are added.
     *
     * @param binders The added references.
     */
    void onReferencesAdded(final List<BinderEntity> binders);

    /**
     * Tells the callback listener that references are removed.
     *
     * @param binders The removed references.
     */
    void onReferencesDeleted(final List<BinderEntity> binders);

        /**
         * The todo's activities, split the same way into changed, added and removed.
         */
        void onActivitiesUpdated(List<BinderFeed> feeds);

        void onActivitiesAdded(List<BinderFeed> feeds);

        void onActivitiesDeleted(List<BinderFeed> feeds);


        /**
         * The todo signals carry no data: read the todo again to see what changed.
         */
        void onTodoUpdated();

        void onTodoDeleted();

        void onTodoReminderUpdated();

        /** The subscription brought the todo's own record anew (a change of its state, such as its completion). */
        default void onTodoReloaded() {
        }
    }
    

    /**
     * Loads the feeds.
     *
     * @param callback The callback with the feeds.
     */
    void subscribeActivities(Callback<List<BinderFeed>> callback);

    /**
     * Loads the binders.
     *
     * @param callback The callback with the binders.
     */
    void subscribeReferences(Callback<List<BinderEntity>> callback);

    /**
     * Typed on ChatMessageDraft, the same draft type that createPost and postMessage accept.
     */
    void setCommentQueue(ConfirmationListener<ChatMessageDraft> listener);

    /**
     * Updates the properties of the given contact.
     *
     * @param contact  The instance of the contact object which has the updated properties.
     * @param undo     true to revert the marked contact to his/her original status.
     * @param callback The callback to notify the request results.
     */
    void setAssignee(User2 contact, boolean undo, boolean binderized, boolean unBinderized,
                       Callback<Void> callback);


    /**
     * Sets the specified user's binder state (e.g., favorite, active).
     *
     * @param userBinderId The ID of the user binder.
     * @param fav
     * @param activate
     * @param callback     The callback to notify the request results.
     */
    void updateNote(String userBinderId, boolean fav, boolean activate, Callback<Void> callback);

    /**
     * Addressed by user-binder id, like setBinderState, not by the binder object.
     */
    void transferTodo(String userBinderId, String name, Callback<Void> callback);

    /**
     * Creates a todo.
     *
     * @param binder               The binder of the todo.
     * @param name                 Name of the todo.
     * @param todoId               ID of the todo.
     * @param callback             The callback with the created todo.
     */
    void copyTodoToBoard(BinderEntity binder, String name, String todoId, boolean allowIndividualDrawing,
                    Callback<Task> callback);

    /**
     * Subscribes to the specified todo.
     *
     * @param todo     The target todo.
     * @param listener The listener who listens all the callbacks.
     */
    void bindTodo(Task todo, BinderListener listener);

    /**
     * The result is delivered as a Task.
     */
    void copyTodoToUserBinder(UserBinder userBinder, Callback<Task> callback);

    /**
     * Updates the specified binder.
     *
     * @param binder   The binder we want to update.
     * @param callback The callback fired when the request completes.
     */
    void removeReference(BinderEntity binder, Callback<Void> callback);

    /**
     * Creates a new post.
     *
     * @param name     Name of the post.
     * @param text
     * @param url
     * @param flags
     * @param doc
     * @param callback The callback with the created post.
     */
    void createComment(String name, String text, List<String> mentionIds, String url, long flags,
                    ChatInfo doc, ChatMessageDraft draft, Callback<Post> callback);

    /**
     * Posts a chat message.
     *
     * @param post     The post we want to post chat to.
     * @param url      The audio url.
     * @param doc      The attached ChatInfo object.
     * @param callback The callback fired when the request completes.
     */
    void updateComment(Post post, String text, String url, List<String> mentionIds, ChatInfo doc, ChatMessageDraft draft, Callback<Void> callback);

    /**
     * Updates the specified chat message.
     *
     * @param post     The chat message we want to update.
     * @param callback The callback fired when the request completes.
     */
    void deleteComment(Post post, Callback<Void> callback);

    /**
     * Adds files and pages as references of the item, posting a feed.
     *
     * @param references The files and pages to reference.
     * @param callback The callback fired when the request completes.
     */
    void createReferences(List<EntityBase> references, Callback<Void> callback);

    /**
     * Adds files and pages as references of the item.
     * @param references The files and pages to reference.
     * @param suppressFeed Whether the change posts no feed.
     * @param callback The callback fired when the request completes.
     */
    void createReferences(List<EntityBase> references, boolean suppressFeed, Callback<Void> callback);

    /**
     * The feed calls below address a feed by numeric id.
     */
    void setReminder(long feedId, boolean read, Callback<Void> callback);

    void setDueDate(long feedId, Callback<Void> callback);

    /**
     * Both flags are sent together, so each call restates both options.
     */
    void setFavorite(boolean primaryFlag, boolean secondaryFlag, Callback<Void> callback);

    /**
     * One call changes a single feed, named by feedId.
     */
    void setDueDateWithOptions(long feedId, boolean set, boolean is_priority, Callback<Void> callback);
}
