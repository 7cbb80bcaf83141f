package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import java.util.List;

import app.callback.ResultCallback;

/**
 * The meet this client is in, as the SDK's public surface shows it (implemented by
 * com.belrazo.mepsdk.meet.MeetSessionImpl), with the states its listeners hear.
 */
public interface MeetSession extends Parcelable {
    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    enum ScreenShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum VoipState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    enum ConnectionState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    /** The meet's life as a call sees it. */
    interface Listener {
        default void onSessionStarted() {
        }

        default void onReconnecting(MeetSession session) {
        }

        default void onReconnected(MeetSession session) {
        }

        default void onReconnectFailed(MeetSession session) {
        }

        default void onSessionEnded(MeetSession session) {
        }
    }

    Meet getMeet();

    List<MeetParticipant> getParticipants();

    void leaveMeet(ResultCallback<String> callback);

    void leaveOrEndMeet(ResultCallback<String> callback);

    void destroy();
}
