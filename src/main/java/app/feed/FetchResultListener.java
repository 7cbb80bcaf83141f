/*
 * Completes a caller's board feed request. The feed interactor's query result is reduced to
 * quick-link feeds by SubscriptionManager.filterQuickLinks and handed to the callback held by the
 * SubscriptionFetchListener, and errors are forwarded unchanged. When that callback is null, both
 * outcomes are dropped.
 */
package app.feed;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.Callback;

import java.util.Collection;

class FetchResultListener implements Callback<Collection<BinderFeed>> {
    final SubscriptionFetchListener fetchListener;

    FetchResultListener(SubscriptionFetchListener fetchListener1) {
        fetchListener = fetchListener1;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (null != fetchListener.callback) {
            fetchListener.callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Collection<BinderFeed> feeds) {
        if (null != fetchListener.callback) {
            fetchListener.callback.onSuccess(fetchListener.subscriptionManager.filterQuickLinks(feeds));
        }
    }
}
