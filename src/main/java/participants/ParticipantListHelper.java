package participants;

import com.belrazo.binder.model.entity.SessionRoster;

/**
 * What the participant list shares with its screen: the row that stands for no participant,
 * which gets no context menu.
 */
public final class ParticipantListHelper {
    public static final SessionRoster PLACEHOLDER = new SessionRoster(null, "", "");

    private ParticipantListHelper() {
    }
}
