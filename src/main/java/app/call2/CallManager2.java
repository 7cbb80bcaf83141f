/*
 * Keeps one shared call and relays its listener callbacks as EventBus events. setCall makes this
 * manager the call's listener. State changes and peer updates are then posted as CallEvent objects
 * that carry the tracked call. When that call ends, reset drops the listener and clears both the
 * call and the state. The started, connected and failed callbacks do nothing.
 */
package app.call2;

import org.greenrobot.eventbus.EventBus;

import app.call.Call;
import app.callstate.CallStatus;

public class CallManager2 implements Call.CallListener {

    private int state;
    private Call call2;

    private CallManager2() {
    }

    private void reset() {
        if (null != call2) {
            call2.setListener(null);
            call2 = null;
        }
        state = 0;
    }

    /**
     * The holder class is initialised on the first getInstance call, so the JVM's class
     * initialisation rules create the instance exactly once.
     */
    private static class InstanceHolder {
        private static final CallManager2 instance = new CallManager2();
    }

    public static CallManager2 getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void onCallStarted(Call call) {

    }

    @Override
    public void onCallConnected(Call call) {

    }

    @Override
    public void onCallFailed(Call call) {

    }

    @Override
    public void onCallStateChanged(CallStatus state) {
        // The event carries the tracked call, and the new status goes along as its data.
        CallEvent event = new CallEvent(call2, CallEventType.CALL_STATE_CHANGED);
        event.setData(state);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onPeerUpdated() {
        CallEvent event = new CallEvent(call2, CallEventType.PEER_UPDATED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallEnded(Call call) {
        // An end reported by any other call leaves the tracked call in place.
        if (call == call2) {
            reset();
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public Call getCall() {
        return call2;
    }

    /**
     * Passing null clears the tracked call without registering a listener.
     */
    public void setCall(Call call) {
        this.call2 = call;
        if (null != call) {
            call.setListener(this);
        }
    }

    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
        PEER_UPDATED;
    }

    public static class CallEvent {

        private Call call;
        private CallEventType type;
        private Object data;

        public CallEvent(Call call, CallEventType type) {
            this.call = call;
            this.type = type;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public CallEventType getType() {
            return type;
        }
    }
}
