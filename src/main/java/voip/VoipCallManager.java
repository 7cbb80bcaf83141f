package voip;

import app.callstate.CallStatus;

/**
 * The events of a VoIP call that the meeting screens hear on the default EventBus: the call's
 * state, and its connection dropping, coming back or failing to come back.
 */
public final class VoipCallManager {
    private VoipCallManager() {
    }

    public enum ConnectionEventType {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED
    }

    /** The call's state changed. */
    public static class StateEvent {
        private final CallStatus state;

        public StateEvent(CallStatus state) {
            this.state = state;
        }

        public CallStatus getState() {
            return state;
        }
    }

    /** The call's connection changed. */
    public static class ConnectionEvent {
        private final ConnectionEventType type;

        public ConnectionEvent(ConnectionEventType type) {
            this.type = type;
        }

        public ConnectionEventType getType() {
            return type;
        }
    }
}
