/*
 * Declares the types the session code shares: listeners for session state, life cycle and pause,
 * the recording-state codes, the join configuration and access to the session interactor.
 * SessionStateListener's default methods route the extra callbacks to the three required ones. An
 * implementation of only onStarted, onTimeUpdate and onStopped still receives elapsed-time and
 * expiry events, while onSessionUpdated does nothing unless overridden.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.meetsdk.MeetSession2;

public interface SessionApi {
    interface SessionStateListener {
        void onStarted(MeetSession2 session);
        void onTimeUpdate(MeetSession2 session, long duration);
        void onStopped(MeetSession2 session);

        /** The session's meet info arrived (reported once). */
        default void onSessionUpdated(MeetSession2 session) {
        }

        /** The session's running time, in seconds, under the session's own name. */
        default void onSessionTimeElapsed(MeetSession2 session, long seconds) {
            onTimeUpdate(session, seconds);
        }

        /** The session expired: it stopped. */
        default void onSessionExpired(MeetSession2 session) {
            onStopped(session);
        }
    }

    /**
     * The codes step by 10. fromValue maps a code back by a linear search over values() and
     * returns STOPPED for any code it does not match; for example, 20 gives PAUSED while 15 gives
     * STOPPED.
     */
    enum RecordingState{
        STOPPED(0),
        STARTED(10),
        PAUSED(20),
        RESUMED(30);

        final int value;

        RecordingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static RecordingState fromValue(int value) {
            RecordingState[] states = values();
            int count = states.length;

            for(int index = 0; index < count; ++index) {
                RecordingState recordingState = states[index];
                if (recordingState.getValue() == value) {
                    return recordingState;
                }
            }

            return STOPPED;
        }
    }


    LiveSessionInteractor getSessionInteractor();

    /**
     * MeetSessionManager's implementation cleans up on both callbacks and, when an end fails,
     * queues the meet info so it can be left or ended later.
     */
    interface SessionLifeCycleListener {
        void onSessionEnded();
        void onSessionEndFailed(MeetSession2.MeetSessionInfo session, int errorCode, String errorMessage);
    }

    /**
     * Its fields are public and set directly, with no checks; a null or empty sessionKey makes the
     * ghost-meet path skip that meet.
     */
    class SessionConfigBase {
        public String topic;
        public String sessionId;
        public String sessionKey;
        public boolean autoRecordEnabled;
    }

    /**
     * Both join methods in MeetSessionManager log this object through toString, which prints most
     * fields but leaves out sessionKey, password and options.
     */
    class MxSessionConfig extends SessionConfigBase {
        public String username;
        /** The meet's password, when joining a protected meet. */
        public String password;
        /** The join options the server takes with the join request. */
        public String options;
        public String email;
        public String originalBinderId;
        public String meetBinderId;
        public boolean isUCCall;
        public boolean isAudioCall;
        public UserBinder personalRoom;

        public boolean isVideoDisabled;
        public boolean allVideoOn;
        public boolean hostVideoOn;
        public boolean participantVideoOn;
        public boolean hostMuteParticipantOn;

        public boolean hideRecordingCtrl;
        public boolean isRestart;

        @Override
        public String toString() {
            return "MxSessionConfig{" +
                    "topic='" + topic + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", autoRecordEnabled=" + autoRecordEnabled +
                    ", username='" + username + '\'' +
                    ", email='" + email + '\'' +
                    ", originalBinderId='" + originalBinderId + '\'' +
                    ", meetBinderId='" + meetBinderId + '\'' +
                    ", isUCCall=" + isUCCall +
                    ", isAudioCall=" + isAudioCall +
                    ", personalRoom=" + personalRoom +
                    ", isVideoDisabled=" + isVideoDisabled +
                    ", allVideoOn=" + allVideoOn +
                    ", hostVideoOn=" + hostVideoOn +
                    ", participantVideoOn=" + participantVideoOn +
                    ", hostMuteParticipantOn=" + hostMuteParticipantOn +
                    ", hideRecordingCtrl=" + hideRecordingCtrl +
                    ", isRestart=" + isRestart +
                    '}';
        }
    }

    interface SessionPauseListener {
        void onSessionPaused();
        void onSessionResumed();
    }
}
