package participant;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.MeetParticipant2;

import java.util.List;

/**
 * Presenter interface of the participants screen
 */
public interface ParticipantsView   extends Presenter<ParticipantsScreen, Void> {
    /**
     * Start recording
     */
    void startRecording();

    /**
     * make someone as presenter
     */
    void makePresenter(SessionRoster participant);

    /**
     * revoke presenter
     */
    void revokePresenter(SessionRoster participant);

    /**
     * reinvite to meet
     */
    void reinvite(SessionRoster participant);

    /**
     * retrieve Rsvp Status
     */
    void retrieveRsvpStatus(List<MeetParticipant2> participants, Callback<List<MeetParticipant2>> resultCallback);

    /**
     * invite some one to live meet
     */
    void inviteParticipant(SessionRoster roster);

    /**
     * judge whether the meet is locked
     */
    boolean isMeetingLocked();

    /**
     * remove one participant
     */
    void removeParticipant(SessionRoster roster);

    /**
     * unmute myself personally
     */
    void unmuteMyself();

    /**
     * mute one participant
     */
    void muteParticipant(SessionRoster roster);

    /**
     * mute host himself
     */
    void muteMyself();

    /**
     * get all teams
     */
    List<BoardUser> getTeams();

    /**
     * mute all participants
     */
    void muteAllParticipants();
}
