package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

/**
 * Second step of confirming a relation. It dials the fetched binder with the relation kept by the
 * confirm step; on error it shows the empty state and ends progress.
 */
class QueryBinderCallback implements Callback<UserBinder> {

    final ConfirmRelationCallback confirm;

    QueryBinderCallback(ConfirmRelationCallback confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.w(BinderListPresenter.TAG, "queryBinder() onError, errorCode={}, message={}", errorCode, errorMsg);
        if (confirm.presenter.view != null) {
            confirm.presenter.view.showEmpty();
            confirm.presenter.view.dismissProgress();
        }
    }

    @Override
    public void onSuccess(UserBinder binder) {
        Log.d(BinderListPresenter.TAG, "queryBinder() onCompleted, userBinder={}", binder);
        confirm.presenter.dialBinder(binder, confirm.relation);
    }

}
