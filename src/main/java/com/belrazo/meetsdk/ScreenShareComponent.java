package com.belrazo.meetsdk;

/**
 * The meeting's screen share as this client started or joined it
 * (com.belrazo.meetsdk.screenshare.ScreenShareProvider is it).
 */
public interface ScreenShareComponent {
    /** What the sharer or viewer asks of the share; no options are defined yet. */
    class ScreenShareOptions {
    }

    /** Whether this client is the one sharing its screen. */
    boolean isSharing();
}
