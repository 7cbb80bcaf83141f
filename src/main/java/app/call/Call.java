package app.call;

import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;

import app.callback.ResultCallback;
import app.callstate.CallStatus;

/**
 * A call between this user and a peer, carried by a meet session (app.call.BaseCall and its
 * kinds: PeerCallController for a call this client places, MeetCall for one tied to a call log
 * entry). The screens read it under several names: getState or getStatus, getUser or getPeer,
 * start or startCall, hangup or endCall, sendDtmf, sendDtmfCode or sendDTMF; each hands on to the
 * other.
 */
public interface Call {
    /** Hears the session under the call: reconnecting, reconnected, failed, ended. */
    interface Listener {
        default void onEnded(Call call) {
        }

        default void onReconnecting(Call call) {
        }

        default void onReconnected(Call call) {
        }

        default void onReconnectFailed(Call call) {
        }
    }

    /** Hears the call itself: started, connected, its state, its peer, failed or ended. */
    interface CallListener extends Listener {
        void onCallStarted(Call call);

        void onCallConnected(Call call);

        void onCallFailed(Call call);

        void onCallStateChanged(CallStatus state);

        void onPeerUpdated();

        void onCallEnded(Call call);

        @Override
        default void onEnded(Call call) {
            onCallEnded(call);
        }
    }

    Meet getMeet();

    User getPeer();

    default User getUser() {
        return getPeer();
    }

    MeetSession getMeetSession();

    CallStatus getStatus();

    default CallStatus getState() {
        return getStatus();
    }

    void setListener(Listener listener);

    void startCall(ResultCallback<Void> callback);

    default void start(ResultCallback<Void> callback) {
        startCall(callback);
    }

    void accept(ResultCallback<Void> callback);

    void endCall(ResultCallback<String> callback);

    default void hangup(ResultCallback<String> callback) {
        endCall(callback);
    }

    void sendDTMF(char code);

    default void sendDtmfCode(char code) {
        sendDTMF(code);
    }

    default void sendDtmf(char code) {
        sendDtmfCode(code);
    }

    /** Turns the call into a meeting that more people can join. */
    void convertToMeet();

    /** Invitations to the call were sent; the call starts ringing. */
    void notifyInvitesSent();
}
