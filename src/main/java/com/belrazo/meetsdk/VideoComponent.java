package com.belrazo.meetsdk;

import java.util.Collection;

/**
 * The meeting's video as this client joined it (video.VideoProvider is it): the tracks of the
 * participants whose video is on, and the track everyone is shown in the spotlight.
 */
public interface VideoComponent {
    /** What the joiner hears of the video: tracks coming and going, sizes, errors. */
    interface VideoOptions {
        default void onVideoStarted(VideoComponent component) {
        }

        default void onStopped(VideoComponent component) {
        }

        default void onVideoTrackAdded(VideoComponent component, VideoTrack track) {
        }

        default void onVideoTrackRemoved(VideoComponent component, VideoTrack track) {
        }

        default void onSpotlightTrackChanged(VideoComponent component, VideoTrack track) {
        }

        default void onActiveSpeakerTrackChanged(VideoComponent component, VideoTrack track, String rosterId) {
        }

        default void onVideoBlockStatusChanged(VideoComponent component, VideoTrack track, boolean isBlocked) {
        }

        default void onVideoDimensionChanged(VideoComponent component, VideoTrack track, VideoTrack.VideoSize size) {
        }

        default void onVideoError(VideoComponent component, MeetError error) {
        }
    }

    Collection<VideoTrack> getVideoTracks();

    void setSpotlightVideoTrack(VideoTrack track, MeetCallback<Void> callback);

    /** The video engine this video runs on. */
    com.belrazo.mxvideo.AVProvider getAvProvider();
}
