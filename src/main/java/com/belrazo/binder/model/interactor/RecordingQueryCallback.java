/*
 * Finishes an owner's join once the user binder load ends: it sets auto_recording on the pending
 * join request, false when loading fails and the interactor's hasPendingUpdates result on success,
 * sends the join and then clears the interactor's listeners.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SyncState;
import com.belrazo.util.Log;

class RecordingQueryCallback implements Callback<SyncState> {
    final QueryMeetCallback queryMeetCallback;
    final BinderInteractor binderInteractor;

    RecordingQueryCallback(QueryMeetCallback queryMeetCallback, BinderInteractor binderInteractor) {
        this.queryMeetCallback = queryMeetCallback;
        this.binderInteractor = binderInteractor;
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}", errorCode, errorMsg);
        queryMeetCallback.request.putParam("auto_recording", Boolean.FALSE);
        queryMeetCallback.interactor.joinMeetRequest(queryMeetCallback.request, queryMeetCallback.callback);
        if (binderInteractor != null) {
            binderInteractor.clearListeners();
        }
    }

    @Override
    public void onSuccess(SyncState state) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");
        if (binderInteractor != null) {
            // auto_recording is set before the join is sent, so the request carries the value
            // chosen here.
            queryMeetCallback.request.putParam("auto_recording", binderInteractor.hasPendingUpdates());
            queryMeetCallback.interactor.joinMeetRequest(queryMeetCallback.request, queryMeetCallback.callback);
            binderInteractor.clearListeners();
        }
    }
}
