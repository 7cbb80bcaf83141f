/*
 * Handles the result of confirming a user relation before a call. On success the returned string
 * is used as a binder id and fetched, handing off to QueryBinderCallback, which starts the call.
 * On failure any attached view is dismissed and its progress hidden.
 */
package com.belrazo.mepsdk.dashboard;

import app.binder.support.InteractorFactory;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class ConfirmRelationCallback implements Callback<String> {
    final DashboardPresenter presenter;
    final UserRelation relation;

    ConfirmRelationCallback(DashboardPresenter presenter, UserRelation relation) {
        this.presenter = presenter;
        this.relation = relation;
    }

    @Override
    public void onError3(int errCode, String errMsg) {
        Log.w("DashboardPresenter", "confirmRelation: errorCode = {}, message = {}", errCode, errMsg);
        if (presenter.view != null) {
            presenter.view.dismiss();
            presenter.view.hideProgress();
        }
    }

    @Override
    public void onSuccess(String data) {
        Log.d("DashboardPresenter", "confirmRelation: onCompleted binderId = {}", data);
        // Passing this callback along gives the next step access to both the presenter and the
        // stored relation.
        InteractorFactory.getInstance().getBinderInteractor().fetchBinderById(data, new QueryBinderCallback(this));
    }
}
