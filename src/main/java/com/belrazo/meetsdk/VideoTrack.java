package com.belrazo.meetsdk;

/**
 * One participant's video in the meeting, as the video component hands it out: whose it is, the
 * size it is sent at, and the views it is drawn into.
 */
public interface VideoTrack {
    enum VideoQuality {
        Low,
        HD
    }

    /** The size, in pixels, a video is sent at. */
    class VideoSize {
        public final int width;
        public final int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    MeetParticipant2 getParticipant();

    /** The size the video is sent at, or null before its first frame. */
    VideoSize getRole();

    void attachRenderView(RenderViewGroup view, VideoQuality quality);

    void removeRenderView(RenderViewGroup view);
}
