/*
 * Holds one video-call participant's display state: id, name, flags for broadcast, audio,
 * presenter and blocked, and the video size it is shown at. The roster constructor seeds it,
 * refresh later updates two fields, and setters fill in what the roster does not supply. equals
 * and hashCode look only at participantId, so two states with the same non-null id are equal
 * whatever their other fields. isSameAs compares the shown fields to tell whether anything visible
 * differs. copyFrom and the copy constructor take every field from another state.
 */
package meet.video.state;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.VideoTrack;

public class ParticipantState {

    // Indicates if the participant is in a broadcast state, if it is broadcasting video.
    private boolean videoStarted;
    private String displayName;
    private boolean hasVideo;
    // Indicates if the participant is a presenter or not
    private boolean presenter;
    private boolean host;
    private String participantId;
    // true if the audio is active
    private boolean audioOn;

    // Indicates if the participant is temporarily no view
    private boolean blocked;

    /**
     * Video size the participant is drawn at; it is null until setRole runs, and isSameAs compares
     * it by width and height.
     */
    private VideoTrack.VideoSize role;

    /**
     * audioOn, blocked and role are not read from the roster and start as false, false and null.
     */
    public ParticipantState(SessionRoster roster) {
        videoStarted = roster.isBroadcast();
        displayName = roster.getName();
        hasVideo = roster.isHost();
        presenter = roster.isPresenter();
        host = roster.isMyself();
        participantId = roster.getRosterId();
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Only hasVideo and presenter are refreshed; name, id, videoStarted and host keep their
     * constructor values.
     */
    public void refresh(SessionRoster roster) {
        hasVideo = roster.isHost();
        presenter = roster.isPresenter();
    }

    public void setRole(VideoTrack.VideoSize role) {
        this.role = role;
    }

    public void setAudioOn(boolean audioOn) {
        this.audioOn = audioOn;
    }

    /**
     * True only when id, name, role size and the videoStarted, blocked, audioOn, hasVideo and
     * presenter flags all match; host is not compared. Two null ids or names count as a match
     * here, unlike in equals. Example: same id and name, both roles 640x360, but audioOn differs,
     * so the result is false.
     */
    public boolean isSameAs(ParticipantState o) {
        boolean result = false;

        if (o == null) {
            return false;
        }

        if (participantId == null) {
            if (o.getParticipantId() != null) {
                return false;
            }
        } else if (!participantId.equals(o.getParticipantId())) {
            return false;
        }

        if (displayName == null) {
            if (o.getDisplayName() != null) {
                return false;
            }
        } else if (!displayName.equals(o.getDisplayName())) {
            return false;
        }

        VideoTrack.VideoSize role2 = o.getRole();

        // Two null roles match, and one null with one set do not. Non-null roles match only when
        // both width and height are equal.
        if (role == null || role2 == null) {
            if (role != null || role2 != null) {
                return false;
            }
        } else {
            if (role.width != role2.width || role.height != role2.height) {
                return false;
            }
        }

        if (this.videoStarted == o.isVideoStarted() &&
            this.blocked == o.isBlocked() &&
            this.audioOn == o.isAudioOn() &&
            this.hasVideo == o.hasVideo() &&
            this.presenter == o.isPresenter()) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        ParticipantState other = (ParticipantState)obj;

        String id1 = this.getParticipantId();
        String id2 = other.getParticipantId();

        // A null id on either side makes states unequal, even when both ids are null, unless it is
        // the same object; this fits hashCode returning 0 for null.
        if (id1 == null || id2 == null) {
            return false;
        }

        return id1.equals(id2);
    }

    public String getParticipantId() {
        return participantId;
    }

    public void copyFrom(ParticipantState state) {
        this.videoStarted = state.isVideoStarted();
        this.displayName = state.getDisplayName();
        this.hasVideo = state.hasVideo();
        this.presenter = state.isPresenter();
        this.host = state.isHost();
        this.participantId = state.getParticipantId();
        this.audioOn = state.isAudioOn();
        this.blocked = state.isBlocked();
        // This assigns the same VideoSize reference, so both states share one role object.
        this.role = state.getRole();
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public int hashCode() {
        String id1 = this.getParticipantId();
        // The hash uses the id only, so states that are equal under equals always have equal
        // hashes.
        return (id1 != null) ? id1.hashCode() : 0;
    }

    public VideoTrack.VideoSize getRole() {
        return role;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean isHost() {
        return host;
    }

    public boolean isPresenter() {
        return presenter;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }

    @Override
    public String toString() {
        // 32 is only the starting capacity; the builder grows for longer names and ids.
        StringBuilder sb = new StringBuilder(32);
        sb.append(getDisplayName()).append(":").append(getParticipantId());
        sb.append(" videoStart=").append(isVideoStarted());
        sb.append(" isBlocked=").append(blocked);
        sb.append(" isPresenter=").append(isPresenter());
        return sb.toString();
    }

    public ParticipantState(ParticipantState state) {
        // Every field starts at its default and is then overwritten from state.
        copyFrom(state);
    }
}
