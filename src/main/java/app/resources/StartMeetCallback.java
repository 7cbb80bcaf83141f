/*
 * Adapts a meet-start result: a session opens the meet window through handleJoinMeetSuccess, and a
 * failure is translated by handleJoinMeetFailed.
 */
package app.resources;

import com.belrazo.sdk.meet.model.MeetSession;

import app.callback.ResultCallback;

class StartMeetCallback implements ResultCallback<MeetSession> {
    final ResultCallback<Void> callback;

    StartMeetCallback(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        ClientInternal.handleJoinMeetFailed(errorCode, errorMessage, callback);
    }

    @Override
    public void onSuccess(MeetSession ms) {
        ClientInternal.handleJoinMeetSuccess(ms, callback);
    }
}
