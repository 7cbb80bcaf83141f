/*
 * Holds, as one process-wide instance, the current Call session and the call that is ringing.
 * setSession makes the manager the session's listener, and the session's reconnect and end
 * callbacks are posted on EventBus's default bus as CallEvents tagged with a CallState. When a
 * session ends, its listener is removed, the stored session is cleared and retryCount is reset.
 */
package app.call3;

import android.os.Handler;

import app.callstate.CallStatus;
import app.call.Call;

import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Call manager
 */

public class CallManager implements Call.Listener {
    private static final String TAG = "f";
    /**
     * The no-argument Handler constructor binds to the looper of the thread that first loads this
     * class.
     */
    private static Handler handler = new Handler();

    public static class CallEvent {
        private Call session;
        CallState state;

        public CallEvent(Call session, CallState state) {
            this.session = session;
            this.state = state;
        }

        public CallState getState() {
            return state;
        }
    }

    public enum CallState {
        MEET_STARTED,
        ENDED,
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED;
    }

    public class CallListener {
    }

    private int retryCount;
    private Call session;
    /**
     * Volatile so that a value written from the activity lifecycle is visible to other threads
     * calling getLastRingCall.
     */
    private volatile CallRecord lastRingCall;

    /**
     * The holder class is initialised by the JVM on the first getInstance call, creating the
     * instance exactly once.
     */
    public static CallManager getInstance() {
        return CallManager.CallManagerHolder.INSTANCE;
    }

    private static class CallManagerHolder {
        private static final CallManager INSTANCE = new CallManager();
    }

    public void onSessionStarted() {

    }

    @Override
    public void onReconnecting(Call session) {
        CallEvent event = new CallEvent(session, CallState.RECONNECTING);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onReconnected(Call session) {
        CallEvent event = new CallEvent(session, CallState.RECONNECTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onReconnectFailed(Call session) {
        CallEvent event = new CallEvent(session, CallState.RECONNECT_FAILED);
        EventBus.getDefault().post(event);
    }

    public void onCallStateChanged(CallStatus state) {
    }

    /**
     * The event carries the session passed in, but the stored session is cleared whichever session
     * ended.
     */
    @Override
    public void onEnded(Call session) {
        CallEvent event = new CallEvent(session, CallState.ENDED);
        EventBus.getDefault().post(event);
        if (this.session != null) {
            this.session.setListener(null);
            this.session = null;
        }
        retryCount = 0;
    }

    public Call getSession() {
        return session;
    }

    public void setLastRingCall(CallRecord lastRingCall) {
        Log.i(TAG, "setLastRingCall: call={}", lastRingCall);
        this.lastRingCall = lastRingCall;
    }

    public CallRecord getLastRingCall() {
        return lastRingCall;
    }

    /**
     * Passing null clears the stored session without changing any listener.
     */
    public void setSession(Call session) {
        this.session = session;
        if (this.session != null) {
            this.session.setListener(this);
        }
    }

    private CallManager() {
    }
}
