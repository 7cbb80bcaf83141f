/*
 * Continues joinMeet after queryMeet. A failed query, or a binder this user does not own, sends
 * the prepared join request at once through the interactor. For an owned binder it first loads the
 * user binder with a new BinderInteractorImpl and lets RecordingQueryCallback send the join.
 */
package com.belrazo.binder.model.interactor;

import apimodel.ApiRequest;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

class QueryMeetCallback implements Callback<UserBinder> {
    /**
     * Package-visible so RecordingQueryCallback can add to the request and finish the join.
     */
    final ApiRequest request;
    final Callback<String> callback;
    final LiveSessionInteractorImpl interactor;

    QueryMeetCallback(LiveSessionInteractorImpl interactor, ApiRequest request, final Callback<String> callback) {
        this.interactor = interactor;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        Log.w(LiveSessionInteractorImpl.TAG, "queryMeet onError, errorCode={}, message={}", errorCode, errorMsg);
        interactor.joinMeetRequest(request, callback);
    }

    @Override
    public void onSuccess(UserBinder binder) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");
        if (binder != null && binder.isOwner()) {
            Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");
            BinderInteractor binderInteractor = new BinderInteractorImpl();
            binderInteractor.addBinderListener(null);
            binderInteractor.loadUserBinder(binder, new RecordingQueryCallback(this, binderInteractor));
        } else {
            // request to join
            interactor.joinMeetRequest(request, callback);
        }
    }
}
