package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;

/**
 * First step after confirmRelation. On success it queries the binder by the returned id; on error
 * it shows the empty state. It keeps the presenter and relation for the later dial.
 */
class ConfirmRelationCallback implements Callback<String> {

    final BinderListPresenter presenter;
    final UserRelation relation;

    ConfirmRelationCallback(BinderListPresenter presenter, UserRelation relation) {
        this.presenter = presenter;
        this.relation = relation;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.w(BinderListPresenter.TAG, "confirmRelation: errorCode = {}, message = {}", errorCode, errorMsg);
        if (presenter.view != null) {
            presenter.view.showEmpty();
            presenter.view.dismissProgress();
        }
    }

    @Override
    public void onSuccess(String binderId) {
        Log.d(BinderListPresenter.TAG, "confirmRelation: onCompleted binderId = {}", binderId);
        InteractorFactory.getInstance().getBinderInteractor().fetchBinderById(binderId, new QueryBinderCallback(this));
    }

}
