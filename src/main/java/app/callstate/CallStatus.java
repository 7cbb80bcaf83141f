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
    ENDED;

    /** The status as a call log stores it. */
    public int getValue() {
        return ordinal();
    }

    /** The status a call log stores as value, or null for a value no status has. */
    public static CallStatus fromValue(int value) {
        CallStatus[] all = values();
        return value >= 0 && value < all.length ? all[value] : null;
    }

    /** Whether the call has ended one way or another: every status from RECONNECT_FAILED on. */
    public boolean isFinished() {
        return ordinal() >= RECONNECT_FAILED.ordinal();
    }
}
