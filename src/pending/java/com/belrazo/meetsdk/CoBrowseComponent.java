package com.belrazo.meetsdk;

/**
 * The meeting's co-browsing as this client started or joined it (cobrowse.CoBrowseProvider is it).
 */
public interface CoBrowseComponent {
    /** What the starter or joiner asks of the co-browse; no options are defined yet. */
    class CoBrowseOptions {
    }

    /** Hears the co-browse stop, with the error that stopped it or null when it was left. */
    interface CoBrowseStopListener {
        void onStopped(MeetError error);
    }

    /** Whether the co-browse is being recorded with the meeting. */
    boolean isRecording();
}
