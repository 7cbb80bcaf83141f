package app.resources;

import app.callback.ResultCallback;

import com.belrazo.sdk.meet.model.MeetSession;

/**
 * Join path: passes a MeetSession result to the shared ClientInternal success and failure
 * handlers. A null callback is passed on as is.
 */
class JoinMeetCallback implements ResultCallback<MeetSession> {
    final ResultCallback callback;

    JoinMeetCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(MeetSession meetSession) {
        ClientInternal.handleJoinMeetSuccess(meetSession, callback);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        ClientInternal.handleJoinMeetFailed(errorCode, errorMessage, callback);
    }
}
