/*
 * Finishes the waiting-room path after the user has been added to the roster. On success it opens
 * WaitingRoomActivity with the join data and the binder held by the WaitingRoomFetchCallback. On
 * failure it maps the error and reports it to the original access-check callback, skipping the
 * report if that callback is null. Both outcomes first clear listeners on the fetch callback's
 * interactor.
 */
package app.resources;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.join.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import app.binder.support.ErrorMapper;

class WaitingRoomCreateCallback implements Callback<Void> {
    final JoinMeetingData joinData;
    final WaitingRoomFetchCallback fetchCallback;

    WaitingRoomCreateCallback(WaitingRoomFetchCallback fetchCallback, JoinMeetingData joinData) {
        this.fetchCallback = fetchCallback;
        this.joinData = joinData;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.d(MepClient.TAG, "createWaitingRoomUser() onComplete");
        this.fetchCallback.binderInteractor.clearListeners();
        // No result goes to the access-check callback on success; the waiting-room screen takes
        // over.
        WaitingRoomActivity.start(MepClient.application, this.joinData, this.fetchCallback.binder);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(MepClient.TAG, "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
        this.fetchCallback.binderInteractor.clearListeners();
        int code = ErrorMapper.mapErrorCode(errorCode);
        String message = ErrorMapper.getErrorMessage(code);
        if (this.fetchCallback.queryCallback.callback != null) {
            this.fetchCallback.queryCallback.callback.onError(code, message);
        }
    }
}
