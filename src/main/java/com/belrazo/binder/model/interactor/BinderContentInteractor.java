/*
 * Declares the mention operations on binder feeds, namely loading, fetching by sequence numbers,
 * subscribing and removal, each reporting its outcome through a Callback. After a subscription,
 * changes arrive through ContentActionListener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.HashMap;
import java.util.List;

public interface BinderContentInteractor {
    /**
     * Each method receives a whole batch of feeds rather than one feed at a time.
     */
    interface ContentActionListener {
        void onAdded(List<BinderFeed> binderFeeds);

        void onUpdated(List<BinderFeed> binderFeeds);

        void onRemoved(List<BinderFeed> binderFeeds);
    }

    void loadMentions(final Callback<List<BinderFeed>> callback, boolean force);

    void unsubscribe();

    /** The teardown name the presenters call; hands on to unsubscribe(). */
    default void cleanup() {
        unsubscribe();
    }

    <T extends EntityBase> void subscribeMentions(final T entity, final ContentActionListener listener);

    void fetchMentions(final Callback<HashMap<Long, List<BinderFeed>>> callback, long binderFeedHistorySequence, long binderFeedSequenceBefore);

    void removeMentionsBefore(long feedSequence, Callback<Void> callback);

    void removeMention(String feedId, Callback<Void> callback);

}
