package app.call;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import java.util.List;

import app.callback.ResultCallback;
import app.callstate.CallStatus;

/**
 * What every call on a meet session shares: the session, the listeners, the ring timer that gives
 * up on an unanswered call, the counts of who joined, and ending the call (the host ends the
 * session for both, a peer leaves it). Kinds of call override the hooks: onTimeout,
 * onSessionEnded, onConnectionStateChanged, onUpgradedToMeet, onRosterLeft, release.
 */
public abstract class BaseCall implements Call {
    private static final String TAG = "BaseCall";
    /** How long a call rings before onTimeout. */
    protected static final long RING_TIMEOUT_MS = 60_000L;

    /** The session under the call, under the names the kinds of call use. */
    protected final MeetSession session;
    protected final MeetSession meetSession;
    protected Call.Listener baseListener;
    protected Call.CallListener callListener;
    protected boolean hangingUp;
    private boolean released;
    private boolean upgraded;
    private CallStatus state = CallStatus.INITIALIZED;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::onTimeout;

    protected BaseCall(MeetSession session) {
        this.session = session;
        this.meetSession = session;
    }

    @Override
    public MeetSession getMeetSession() {
        return session;
    }

    /** The first participant of the meeting other than this user, or null. */
    @Override
    public User getPeer() {
        List<MeetParticipant2> participants = LiveMeetManager.getInstance().getSessionParticipants();
        if (participants != null) {
            for (MeetParticipant2 p : participants) {
                if (!p.isMyself() && p instanceof User) {
                    return (User) p;
                }
            }
        }
        return null;
    }

    @Override
    public CallStatus getStatus() {
        return getCallState();
    }

    public CallStatus getCallState() {
        return state;
    }

    protected void setCallState(CallStatus state) {
        this.state = state;
        if (callListener != null) {
            callListener.onCallStateChanged(state);
        }
    }

    @Override
    public void setListener(Call.Listener listener) {
        this.baseListener = listener;
        this.callListener = listener instanceof Call.CallListener ? (Call.CallListener) listener : null;
    }

    @Override
    public void startCall(ResultCallback<Void> callback) {
        startTimer();
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void accept(ResultCallback<Void> callback) {
        stopTimer();
        setCallState(CallStatus.CONNECTED);
        if (callListener != null) {
            callListener.onCallConnected(this);
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void notifyInvitesSent() {
        setCallState(CallStatus.RINGING);
        if (callListener != null) {
            callListener.onCallStarted(this);
        }
        startTimer();
    }

    /**
     * Ends the call: the host ends the session for everyone, a peer leaves it. The session's end
     * then reaches onSessionEnded.
     */
    @Override
    public void endCall(ResultCallback<String> callback) {
        stopTimer();
        hangingUp = true;
        if (session == null) {
            if (callback != null) {
                callback.onError(259, "no session");
            }
            onSessionEnded();
            return;
        }
        ResultCallback<String> done = new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
                onSessionEnded();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "endCall: errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        };
        if (LiveMeetManager.getInstance().isHost()) {
            session.leaveOrEndMeet(done);
        } else {
            session.leaveMeet(done);
        }
    }

    @Override
    public void sendDTMF(char code) {
        LiveMeetManager.getInstance().sendDtmfCode(code);
    }

    @Override
    public void convertToMeet() {
        onConvertedToMeet();
    }

    /** Starts (again) the ring timer; onTimeout runs if the call is not answered in time. */
    protected void startTimer() {
        timerHandler.removeCallbacks(timeoutTask);
        timerHandler.postDelayed(timeoutTask, RING_TIMEOUT_MS);
    }

    protected void stopTimer() {
        timerHandler.removeCallbacks(timeoutTask);
    }

    /** The call rang out unanswered. */
    protected void onTimeout() {
        Log.w(TAG, "onTimeout: no answer");
        setCallState(CallStatus.NO_ANSWER);
        endCall(null);
    }

    /** The session under the call ended. */
    public void onSessionEnded() {
        if (state != CallStatus.NO_ANSWER && state != CallStatus.CANCELED && state != CallStatus.DECLINED) {
            state = CallStatus.ENDED;
        }
        if (baseListener != null) {
            baseListener.onEnded(this);
        }
        release();
    }

    /** The session's connection dropped, came back or could not come back. */
    public void onConnectionStateChanged(MeetSession.ConnectionState connectionState) {
        switch (connectionState) {
            case RECONNECTING:
                state = CallStatus.RECONNECTING;
                break;
            case RECONNECTED:
                state = CallStatus.RECONNECTED;
                break;
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                state = CallStatus.RECONNECT_FAILED;
                break;
            default:
                break;
        }
    }

    /** A third person joined: the call goes on as a meeting and no longer rings out. */
    protected void onUpgradedToMeet() {
        upgraded = true;
        stopTimer();
    }

    protected void onConvertedToMeet() {
        upgraded = true;
        stopTimer();
    }

    public boolean isUpgradedToMeet() {
        return upgraded;
    }

    /**
     * A participant left. In a call between two (not turned into a meeting) that ends the call;
     * returns whether it did.
     */
    protected boolean onRosterLeft() {
        boolean left = !upgraded && !hangingUp && getJoinedUserCount() < 2;
        if (left) {
            endCall(null);
        }
        return left;
    }

    /** Handles a meet event the kind of call does not handle itself. */
    protected void handleEvent(Object event) {
        Log.d(TAG, "handleEvent: {}", event);
    }

    /** The participants of the meeting, invited or joined. */
    protected int getRosterCount() {
        List<MeetParticipant2> participants = LiveMeetManager.getInstance().getSessionParticipants();
        return participants != null ? participants.size() : 0;
    }

    /** Everyone invited to the call, whatever their answer. */
    protected int getInviteeCount() {
        List<MeetParticipant> participants = session != null ? session.getParticipants() : null;
        return participants != null ? participants.size() : 0;
    }

    /** The participants who joined the call. */
    protected int getJoinedUserCount() {
        List<MeetParticipant> participants = session != null ? session.getParticipants() : null;
        int count = 0;
        if (participants != null) {
            for (MeetParticipant p : participants) {
                if (p.getState() == MeetParticipant.State.JOINED) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Whether this client is in the call's meeting. */
    protected boolean isJoined() {
        return LiveMeetManager.isMeetInProgress();
    }

    /** Whether the call is still going (not released, not being hung up). */
    protected boolean isActive() {
        return !released && !hangingUp;
    }

    protected void release() {
        released = true;
        stopTimer();
    }

    protected void destroy() {
        release();
    }
}
