package com.belrazo.meetsdk;

import java.util.Objects;

/**
 * A meeting session as the meeting SDK shows it (implemented by
 * com.belrazo.meetsdk.internal.MeetSessionProvider): the kinds of component a meeting runs, its
 * recording state, the listener of its events and the record of a session that could not be ended.
 */
public abstract class MeetSession2 {
    public enum ComponentType {
        Audio,
        Video,
        ScreenShare,
        TalvaVia,
        Chat,
        CoBrowse
    }

    public enum RecordingState {
        None,
        Started,
        Paused
    }

    /**
     * Session events. The session reports onSessionDisconnected, onSessionReconnectingTimeout and
     * onRecordingStateChanged; a listener may take them under onSessionStartReconnecting,
     * onSessionReconnectTimeout and onRecordingStatusChanged.
     */
    public interface MeetSessionListener {
        default void onSessionEnded(MeetSession2 session) {
        }

        default void onSessionDisconnected(MeetSession2 session) {
            onSessionStartReconnecting(session);
        }

        default void onSessionStartReconnecting(MeetSession2 session) {
        }

        default void onSessionReconnected(MeetSession2 session) {
        }

        default void onSessionReconnectingTimeout(MeetSession2 session) {
            onSessionReconnectTimeout(session);
        }

        default void onSessionReconnectTimeout(MeetSession2 session) {
        }

        default void onRecordingStateChanged(MeetSession2 session, RecordingState state) {
            onRecordingStatusChanged(session, state);
        }

        default void onRecordingStatusChanged(MeetSession2 session, RecordingState state) {
        }

        default void onMeetLockChanged(boolean locked) {
        }

        default void onMuteStateChanged(boolean muted) {
        }

        default void onComponentStarted(MeetSession2 session, ComponentType type) {
        }

        default void onComponentStopped(MeetSession2 session, ComponentType type) {
        }

        default void onRosterEnter(MeetSession2 session, MeetParticipant2 participant) {
        }

        default void onRosterLeft(MeetSession2 session, MeetParticipant2 participant) {
        }

        default void onRosterUpdate(MeetSession2 session, MeetParticipant2 participant) {
        }
    }

    /** Whether the session is still joined (false before it is joined and once it is left). */
    public abstract boolean isValid();

    /** A session that this client left or ended and that the server did not confirm. */
    public static class MeetSessionInfo {
        public final boolean isHost;
        public final long timestamp;
        public final String sessionKey;

        public MeetSessionInfo(boolean isHost, long timestamp, String sessionKey) {
            this.isHost = isHost;
            this.timestamp = timestamp;
            this.sessionKey = sessionKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MeetSessionInfo)) return false;
            MeetSessionInfo that = (MeetSessionInfo) o;
            return isHost == that.isHost && Objects.equals(sessionKey, that.sessionKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isHost, sessionKey);
        }

        @Override
        public String toString() {
            return "MeetSessionInfo{isHost=" + isHost + ", timestamp=" + timestamp + ", sessionKey=" + sessionKey + '}';
        }
    }
}
