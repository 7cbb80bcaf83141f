package app.callstate;

/**
 * Where a call stands, from its setup to its end.
 */
public enum CallStatus {
    INITIALIZED,
    RINGING,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED,
    RECONNECT_FAILED,
    NO_ANSWER,
    DECLINED,
    CANCELED,
    FAILED,
    ENDED
}
