package app.resources;

import com.belrazo.sdk.meet.model.MeetSession;

import app.callback.ResultCallback;

/**
 * Join path: passes a MeetSession result to the shared ClientInternal success and failure
 * handlers. A null callback is passed on as is.
 * Uses the same success and failure handling as StartMeetCallback, so joining and starting report
 * alike.
 */
class JoinMeetCallback implements ResultCallback<MeetSession> {
    final ResultCallback<Void> callback;

    JoinMeetCallback(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(MeetSession meetSession) {
        ClientInternal.handleJoinMeetSuccess(meetSession, callback);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        ClientInternal.handleJoinMeetFailed(errorCode, errorMessage, callback);
    }
}
