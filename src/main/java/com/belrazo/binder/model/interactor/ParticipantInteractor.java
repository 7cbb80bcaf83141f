/*
 * Declares the participant activity operations for one board item. init binds the item and two
 * listeners, after which activity feeds can be subscribed to, refreshed or enabled and disabled,
 * with each result coming back through a Callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;

import java.util.List;

public interface ParticipantInteractor {

    interface ParticipantListener {
        void onActivitiesAdded(List<BinderFeed> feeds);

        void onActivitiesUpdated(List<BinderFeed> feeds);

        void onActivitiesDeleted(List<BinderFeed> feeds);
    }

    interface ParticipantActionListener {
        void onFlowUpdated();

        /**
         * Has an empty default, so listeners that do not handle deletion do not need to implement
         * it.
         */
        default void onFlowDeleted() {
        }

        void onTodoUpdated();
    }

    void unsubscribe();

    /** The teardown name the presenters call; hands on to unsubscribe(). */
    default void cleanup() {
        unsubscribe();
    }

    void subscribeActivities(Callback<List<BinderFeed>> callback);

    void refresh(Callback<Void> callback);

    void init(BoardItem boardItem, ParticipantActionListener actionListener, ParticipantListener listener);

    void setEnabled(boolean enabled, Callback<Void> callback);

}
