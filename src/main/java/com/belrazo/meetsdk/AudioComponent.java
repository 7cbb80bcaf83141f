package com.belrazo.meetsdk;

/**
 * The meeting's VoIP audio as this client joined it (voip.AudioProvider is it): muting and
 * unmuting one's own microphone.
 */
public interface AudioComponent {
    /** What the caller asks of the audio it joins; no options are defined yet. */
    class AudioOptions {
    }

    /** The audio state of one participant, as the audio engine reports it (event 1797). */
    class AudioState {
        public final String rosterId;
        public final boolean muted;

        public AudioState(String rosterId, boolean muted) {
            this.rosterId = rosterId;
            this.muted = muted;
        }
    }

    void mute(MeetCallback<Void> callback);

    void unmute(MeetCallback<Void> callback);

    default void setMuted(boolean muted) {
        if (muted) {
            mute(null);
        } else {
            unmute(null);
        }
    }
}
