/*
 * Last step of the relation-confirmation path before a call. It receives the binder fetched by id
 * and starts the audio call through the presenter with the stored relation. On failure any
 * attached view is dismissed and its progress hidden.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class QueryBinderCallback implements Callback<UserBinder> {
    final ConfirmRelationCallback confirmCallback;

    QueryBinderCallback(ConfirmRelationCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onError3(int errorCode, String message) {
        Log.w("DashboardPresenter", "queryBinder() onError, errorCode={}, message={}", errorCode, message);
        // The view is reached through the earlier callback's presenter; it is null if the view was
        // detached in the meantime.
        if (confirmCallback.presenter.view != null) {
            confirmCallback.presenter.view.dismiss();
            confirmCallback.presenter.view.hideProgress();
        }
    }

    @Override
    public void onSuccess(UserBinder binder) {
        Log.d("DashboardPresenter", "queryBinder() onCompleted, userBinder={}", binder);
        confirmCallback.presenter.doStartAudioCall(binder, confirmCallback.relation);
    }
}
