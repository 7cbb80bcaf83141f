/*
 * Relays live item events from a board's feed interactor to every FeedListener registered on the
 * manager: onLoaded becomes onFeedsReset, onChanged becomes onFeedsChanged and onRemoved becomes
 * onFeedsRemoved. Unlike FeedCallback, it passes the lists unfiltered, so listeners see
 * non-general feeds too. The listener set is read when each event arrives, so listeners added
 * after the subscription was made still receive later events.
 */
package app.feed;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.BinderItemInteractor;

import java.util.Iterator;
import java.util.List;

class FeedForwarder extends BinderItemInteractor.EmptyBinderItemListener {
    final BoardLoadCallback loadCallback;

    FeedForwarder(BoardLoadCallback callback) {
        this.loadCallback = callback;
    }

    @Override
    public void onLoaded(List<BinderFeed> feeds) {
        // Iterates the manager's shared set directly, so an event reaches every listener
        // registered at that moment, from every subscribed board.
        Iterator iterator = this.loadCallback.manager.listeners.iterator();

        while (iterator.hasNext()) {
            GeneralSubscriptionManager.FeedListener listener = (GeneralSubscriptionManager.FeedListener) iterator.next();
            listener.onFeedsReset(feeds);
        }

    }

    @Override
    public void onChanged(List<BinderFeed> feeds) {
        Iterator iterator = this.loadCallback.manager.listeners.iterator();

        while (iterator.hasNext()) {
            GeneralSubscriptionManager.FeedListener listener = (GeneralSubscriptionManager.FeedListener) iterator.next();
            listener.onFeedsChanged(feeds);
        }

    }

    @Override
    public void onRemoved(List<BinderFeed> feeds) {
        Iterator iterator = this.loadCallback.manager.listeners.iterator();

        while (iterator.hasNext()) {
            GeneralSubscriptionManager.FeedListener listener = (GeneralSubscriptionManager.FeedListener) iterator.next();
            listener.onFeedsRemoved(feeds);
        }

    }
}
