package app;

/**
 * Intent actions of the SDK's local broadcasts. Where senders and receivers use two names for one
 * broadcast, both names hold the same action.
 */
public final class BroadcastActions {
    private static final String PREFIX = "app.action.";

    public static final String ACTION_INVITE = PREFIX + "INVITE";
    public static final String INVITE_ACTION = ACTION_INVITE;
    public static final String ACTION_UPDATE_ACTIVE_TIME = PREFIX + "UPDATE_ACTIVE_TIME";
    public static final String ACTION_OPEN_CHAT = PREFIX + "OPEN_CHAT";
    public static final String ACTION_OPEN_FLOW_CHAT = PREFIX + "OPEN_FLOW_CHAT";
    public static final String ACTION_OPEN_BINDER = PREFIX + "OPEN_BINDER";
    public static final String BINDER_OPENED = PREFIX + "BINDER_OPENED";
    public static final String UNHANDLED_ACTION = PREFIX + "UNHANDLED_ACTION";
    public static final String ACTION_VOICE_MESSAGE_RECORD = PREFIX + "VOICE_MESSAGE_RECORD";
    public static final String ACTION_ANONYMOUS_EXIT = PREFIX + "ANONYMOUS_EXIT";
    public static final String ACTION_SIGN_FILE_UPDATED = PREFIX + "SIGN_FILE_UPDATED";
    public static final String ACTION_MEET_FLOAT_VIEW = PREFIX + "MEET_FLOAT_VIEW";
    public static final String ACTION_WEB_NOTE_UPDATED = PREFIX + "WEB_NOTE_UPDATED";
    public static final String ACTION_SHOW_MEMBER_PROFILE = PREFIX + "SHOW_MEMBER_PROFILE";
    /** Stop speech-to-text recording: sent by the input bar, handled by the chat screen. */
    public static final String ACTION_STT = PREFIX + "STT";
    public static final String STT_ACTION = ACTION_STT;
    public static final String STOP_STT = ACTION_STT;
    public static final String ACTION_REFRESH_STT = PREFIX + "REFRESH_STT";
    public static final String ACTION_STT_REFRESH = ACTION_REFRESH_STT;
    public static final String ACTIVITY_ACTION = PREFIX + "ACTIVITY_ACTION";

    private BroadcastActions() {
    }
}
