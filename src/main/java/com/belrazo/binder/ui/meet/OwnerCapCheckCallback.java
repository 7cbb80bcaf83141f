/*
 * Holds the parameters of an anonymous join and acts on the result of the session owner capability
 * fetch. On success it copies those values into a fresh session config and starts the join through
 * MeetSessionManager. It passes itself to an AnonymousJoinCallback, which later reads its fields.
 * On error it forwards the code and message to the join callback, if one is set.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.internal.MeetSessionManager;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.util.Log;

class OwnerCapCheckCallback implements Callback<Void> {
    private static final String TAG = "LiveMeetManager";

    final LiveMeetManager service;
    final String sessionId;
    final String username;
    final String email;
    final String sessionKey;
    /**
     * May be null; every use here and in AnonymousJoinCallback is checked first.
     */
    final LiveMeetManager.JoinCallback callback;

    OwnerCapCheckCallback(LiveMeetManager service, String sessionId, String username, String email,
            String sessionKey, LiveMeetManager.JoinCallback callback) {
        this.service = service;
        this.sessionId = sessionId;
        this.username = username;
        this.email = email;
        this.sessionKey = sessionKey;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void response) {
        SessionApi.MxSessionConfig sessionConfig = new SessionApi.MxSessionConfig();
        sessionConfig.sessionId = sessionId;
        sessionConfig.username = username;
        sessionConfig.email = email;
        sessionConfig.sessionKey = sessionKey;
        Log.d(TAG,"joinSessionAsAnonymousForApp begin!");
        // The join uses the manager's application and session event listener, with null as the
        // second argument.
        MeetSessionManager.getInstance().startJoinSession(service.application, null,
                SdkManager.getSdk(), sessionConfig, service.sessionEventListener, new
                        AnonymousJoinCallback(this));
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.w(TAG,
                "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}",
                errorCode, errorMessage);
        if (callback != null) {
            callback.onJoinFailed(errorCode, errorMessage);
        }
    }
}
