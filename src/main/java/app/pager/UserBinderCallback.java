/*
 * Second step of the binder query chain: after the binder is fetched, posts a FeedAction on the
 * EventBus and then creates the binder through the presenter. Failure is logged and reported to
 * the view, with code 3000 flagged as forbidden.
 */
package app.pager;

import app.feed.model.FeedAction;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

class UserBinderCallback implements Callback<UserBinder> {
    final BinderQueryCallback queryCallback;
    final String binderId;

    UserBinderCallback(BinderQueryCallback cb, String id) {
        queryCallback = cb;
        binderId = id;
    }

    @Override
    public void onSuccess(UserBinder binder) {
        Log.i("PagerPresenter", "queryBinder: success==" + binder);
        // The event carries the query callback's original binder id, while createBinder below gets
        // the id that was fetched.
        EventBus.getDefault().post(new FeedAction(null, queryCallback.binderId, binder));
        queryCallback.presenter.createBinder(binderId, queryCallback.folder, queryCallback.binder);
    }

    @Override
    public void onError3(int errorCode, String message) {
        Log.e("PagerPresenter", "queryBinder: errorCode={}, message={}", errorCode, message);
        if (queryCallback.presenter.view != null) {
            PagerView view = queryCallback.presenter.view;
            BinderQueryCallback binderQueryCallback = queryCallback;

            view.onBinderLoadFailed(binderQueryCallback.binderId, binderQueryCallback.folder, binderQueryCallback.binder, errorCode == 3000);
        }
    }
}
