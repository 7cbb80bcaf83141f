/*
 * Delivers a one-time feed query to the caller of a BoardLoadCallback: errors pass through
 * unchanged, successes are narrowed to general feeds, and both are dropped when that caller gave
 * no callback.
 */
package app.feed;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.Callback;
import java.util.Collection;

class FeedCallback implements Callback<Collection<BinderFeed>> {
    final BoardLoadCallback loadCallback;

    FeedCallback(BoardLoadCallback callback) {
        this.loadCallback = callback;
    }

    @Override
    public void onError(int errCode, String errMessage) {
        if (this.loadCallback.callback != null) {
            this.loadCallback.callback.onError(errCode, errMessage);
        }

    }

    @Override
    public void onSuccess(Collection<BinderFeed> binderFeeds) {
        if (this.loadCallback.callback != null) {
            // filterGeneralFeeds returns a new list, which is empty for a null collection, so the
            // caller never receives null.
            this.loadCallback.callback.onSuccess(this.loadCallback.manager.filterGeneralFeeds(binderFeeds));
        }

    }
}
