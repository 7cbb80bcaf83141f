package com.belrazo.audio;

/**
 * One participant of the audio channel: the roster it belongs to and its audio stream's
 * synchronisation source.
 */
public class AudioRoster {
    public final String rosterId;
    public final long ssrc;

    public AudioRoster(String rosterId, long ssrc) {
        this.rosterId = rosterId;
        this.ssrc = ssrc;
    }
}
