package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;

import java.util.List;

/**
 * Lists feeds for a board item; subscribe reports action progress and feed changes through
 * separate listeners.
 */
public interface ParticipantInteractor {

    interface ParticipantListener {
        void onAdded(List<BinderFeed> feeds);

        void onUpdated(List<BinderFeed> feeds);

        void onRemoved(List<BinderFeed> feeds);
    }

    interface ParticipantActionListener {
        void onStarted();

        void onCompleted();

        void onFailed();
    }

    void unsubscribe();

    void subscribeActivities(Callback<List<BinderFeed>> callback);

    void refresh(Callback<Void> callback);

    void init(BoardItem boardItem, ParticipantActionListener actionListener, ParticipantListener listener);

    void setEnabled(boolean enabled, Callback<Void> callback);

}
