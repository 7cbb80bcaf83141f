/*
 * Relays feed events from one board's feed interactor to every FeedListener in the set held by the
 * SubscriptionManager, reached through the owning SubscriptionFetchListener. Each callback walks
 * that shared set at the moment it fires, so a listener added later only sees later events.
 */
package app.feed;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.BinderItemInteractor;

import java.util.Iterator;
import java.util.List;

class FeedCallbacks extends BinderItemInteractor.EmptyBinderItemListener {
    final SubscriptionFetchListener fetchListener;

    FeedCallbacks(SubscriptionFetchListener fetchListener1) {
        fetchListener = fetchListener1;
    }

    /**
     * The same list instance goes to each listener in turn, so a listener that modifies it changes
     * what the following listeners receive.
     */
    @Override
    public void onLoaded(List<BinderFeed> items) {
        for (Iterator iterator = fetchListener.subscriptionManager.feedListeners.iterator(); iterator.hasNext(); ) {
            SubscriptionManager.FeedListener listener = (SubscriptionManager.FeedListener) iterator.next();
            listener.onFeedsAdded(items);
        }
    }

    @Override
    public void onChanged(List<BinderFeed> items) {
        for (Iterator iterator = fetchListener.subscriptionManager.feedListeners.iterator(); iterator.hasNext(); ) {
            SubscriptionManager.FeedListener listener = (SubscriptionManager.FeedListener) iterator.next();
            listener.onFeedsLoaded(items);
        }
    }

    @Override
    public void onRemoved(List<BinderFeed> items) {
        for (Iterator iterator = fetchListener.subscriptionManager.feedListeners.iterator(); iterator.hasNext(); ) {
            SubscriptionManager.FeedListener listener = (SubscriptionManager.FeedListener) iterator.next();
            listener.onFeedsRemoved(items);
        }
    }
}
