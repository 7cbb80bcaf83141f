/*
 * Start path: forwards the MeetSession result or error from MeetLookup.startMeet to the shared
 * ClientInternal join handlers, so a started meeting is reported the same way as a joined one.
 */
package app.resources;

import app.callback.ResultCallback;

import com.belrazo.sdk.meet.model.MeetSession;

class MeetSessionCallback implements ResultCallback<MeetSession> {
    final ResultCallback callback;

    MeetSessionCallback(ResultCallback callback) {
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
