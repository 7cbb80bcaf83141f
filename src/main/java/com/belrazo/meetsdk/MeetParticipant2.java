package com.belrazo.meetsdk;

/**
 * One participant of a meeting, as the meeting SDK shows it: who it is, its role and the state
 * of its audio (telephony: AudioStatus; VoIP: ShareStatus) and of its video.
 */
public interface MeetParticipant2 {
    enum AudioStatus {
        None,
        Mute,
        Unmute
    }

    enum ShareStatus {
        None,
        Mute,
        Unmute
    }

    enum VideoStatus {
        NotIn,
        InCameraOff,
        InCameraOn
    }

    String getRosterId();

    /**
     * The participant's id in the meet: its roster id.
     */
    default String getParticipantId() {
        return getRosterId();
    }

    String getUniqueId();

    String getUserGroupId();

    String getName();

    String getFirstName();

    String getLastName();

    String getDisplayName();

    String getEmail();

    String getDisplayEmail();

    String getPhoneNumber();

    String getDisplayPhoneNumber();

    boolean isPending();

    boolean isMyself();

    boolean isMyself2();

    boolean isGuest();

    boolean isHost();

    boolean isPresenter();

    AudioStatus getAudioStatus();

    ShareStatus getShareStatus();

    VideoStatus getVideoStatus();

    /** Whether this participant is in the meeting's VoIP audio. */
    default boolean isAudioJoined() {
        return getShareStatus() != ShareStatus.None;
    }
}
