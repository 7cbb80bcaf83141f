/*
 * Carries out the second half of SubscriptionManager.startFeedFetch. When the board loaded through
 * BinderInteractorImpl reports its offline state, it makes sure a feed interactor for that board
 * exists in the manager's feedSubscriptions map, then queries its feeds, with the results going
 * through FetchResultListener. A failed load goes straight to the caller's callback, which may be
 * null.
 */
package app.feed;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.Callback;

class SubscriptionFetchListener extends BinderInteractor.BinderListenerAdapter {
    final SubscriptionManager subscriptionManager;
    final BinderEntity binderEntity;
    final Callback callback;

    SubscriptionFetchListener(SubscriptionManager subscriptionManager1, BinderEntity feedBaseEntity1, Callback callback1) {
        subscriptionManager = subscriptionManager1;
        binderEntity = feedBaseEntity1;
        callback = callback1;
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        // A board fetched again before its first load ended already has a feed interactor, which
        // is queried rather than replaced, so reset still cleans it up.
        BinderItemInteractor interactor = subscriptionManager.feedSubscriptions.get(binderEntity.getObjectId());
        // A new interactor gets its FeedCallbacks and feed subscription before it is stored. Later
        // fetchFeeds calls for the same board id then find it and query it directly, skipping the
        // board load.
        if (interactor == null) {
            interactor = new BinderFeedsInteractor();
            interactor.addItemsListener(binderEntity, new FeedCallbacks(this));
            interactor.subscribeAllFeeds(null);
            subscriptionManager.feedSubscriptions.put(binderEntity.getObjectId(), interactor);
        }
        // Queries from 0 up to Integer.MAX_VALUE, so the whole available range is returned and
        // then filtered to quick links.
        interactor.queryItems(0L, Integer.MAX_VALUE, null, new FetchResultListener(this));
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMessage) {
        if (null != callback) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
