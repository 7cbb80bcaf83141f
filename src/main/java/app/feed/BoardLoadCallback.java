/*
 * Loads one board and then wires up its feeds. When the board reports through onOfflineChanged, it
 * makes sure the manager holds a single feed interactor for the board in feedSubscriptions, whose
 * live events go to FeedForwarder. It then queries all of that interactor's items, and
 * FeedCallback hands the general feeds to the caller. If the load fails, it removes the board's
 * entry from feedLoaders and passes the error on.
 */
package app.feed;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.Callback;
class BoardLoadCallback extends BinderInteractor.BinderListenerAdapter {
    final GeneralSubscriptionManager manager;
    final BinderEntity binderEntity;
    /**
     * May be null; each use checks it first, so a null caller simply gets no result.
     */
    final Callback callback;
    final String objectId;

    BoardLoadCallback(GeneralSubscriptionManager manager, BinderEntity binderEntity, Callback callback, String objectId) {
        this.manager = manager;
        this.binderEntity = binderEntity;
        this.callback = callback;
        this.objectId = objectId;
    }

    @Override
    public void onOfflineChanged(boolean interactor) {
        // A board whose other load reported first already has a feed interactor, which is queried
        // rather than replaced, so its feeds are forwarded once and reset still cleans it up.
        BinderItemInteractor binderFeedInteractor = this.manager.feedSubscriptions.get(this.objectId);
        if (binderFeedInteractor == null) {
            binderFeedInteractor = new BinderFeedsInteractor();
            binderFeedInteractor.addItemsListener(this.binderEntity, new FeedForwarder(this));
            binderFeedInteractor.subscribeAllFeeds(null);
            // Stored only after the listener and subscription are in place, so a later fetch that
            // finds it can query it directly.
            this.manager.feedSubscriptions.put(this.objectId, binderFeedInteractor);
        }
        // Queries from 0 up to Integer.MAX_VALUE items, which is the whole feed, and the result
        // goes through the general-feed filter in FeedCallback.
        binderFeedInteractor.queryItems(0L, 2147483647, null, new FeedCallback(this));
    }

    @Override
    public void onRequestFailed(int error, String message) {
        // Removing the entry lets the next fetch for this board start a fresh load instead of
        // waiting on a failed one.
        this.manager.feedLoaders.remove(this.objectId);
        if (this.callback != null) {
            this.callback.onError(error, message);
        }

    }
}
