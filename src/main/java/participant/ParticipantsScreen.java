package participant;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.MeetParticipant2;

import java.util.List;

/**
 * Screen interface of the participants list
 */
public interface ParticipantsScreen extends BaseView {

    /**
     * set List Items of a Participant list
     */
    void setListItems(List<MeetParticipant2> participants);

    /**
     * set enable or disable recording button
     */
    void setRecordingEnabled(boolean enabled);

    /**
     * shown notice for the given message id.
     */
    void showNotice(int msgId);

    /**
     * show meet MEDIA states
     */
    void showMediaStates(List<AudioComponent.AudioState> states);

    /**
     * on invite sent
     */
    void onInviteSent();

    /**
     * on refresh
     */
    void onRefresh();

    /**
     * show audio members
     */
    void showAudioMembers(List<MeetParticipant2> participants);

    /**
     * shown the given message id.
     */
    void showMessage(int msgId);

    /**
     * on participant removed
     */
    void onParticipantRemoved(SessionRoster roster);

    /**
     *  on participant reinvite
     */
    void onReinvite(SessionRoster roster);

    /**
     * on participant invited
     */
    void onParticipantInvited(SessionRoster roster);
}
