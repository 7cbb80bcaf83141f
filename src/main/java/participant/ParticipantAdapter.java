/*
 * Base list adapter for session roster entries. It supplies a sort order and an audio-status icon
 * per entry. It also finds entries by SSRC and holds an enabled flag, and subclasses implement
 * refresh.
 */
package participant;

import android.content.Context;

import app.res.ResourceIdsMain;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;

import java.util.Comparator;

public abstract class ParticipantAdapter extends ObjectListAdapter<SessionRoster> {
    public boolean enabled;

    /**
     * Shared by all instances; applies compareParticipants' order through compareItems.
     */
    private static Comparator<SessionRoster> comparator = (lhs, rhs) -> compareItems(lhs, rhs);

    public ParticipantAdapter(Context context) {
        super(context);
    }

    /**
     * Each tier decides only when exactly one side has the trait; if both or neither do, it falls
     * to the next. Example: a host versus a non-host presenter gives -1, so the host comes first.
     * Two hosts go on to the presenter check, then to names.
     */
    static int compareParticipants(SessionRoster p1, SessionRoster p2) {

        if (p1.isMyself() && !p2.isMyself()) {
            return -1;
        } else if (!p1.isMyself() && p2.isMyself()) {
            return 1;
        }

        //Compare with host
        if (p1.isHost() && !p2.isHost()) {
            return -1;
        } else if (!p1.isHost() && p2.isHost()) {
            return 1;
        }

        //Compare with presenter
        if (p1.isPresenter() && !p2.isPresenter()) {
            return -1;
        } else if (!p1.isPresenter() && p2.isPresenter()) {
            return 1;
        }

        //Compare with lexicographic order of display name
        String displayName1 = p1.getDisplayName();
        String displayName2 = p2.getDisplayName();
        // Uses case-sensitive String.compareTo, so "Zed" sorts before "amy". A null name on either
        // side makes a tie.
        if (displayName1 != null && displayName2 != null) {
            return displayName1.compareTo(displayName2);
        } else
            return 0;
    }

    private static int compareItems(SessionRoster lhs, SessionRoster rhs) {
        return compareParticipants(lhs, rhs);
    }

    protected int getIconResource(SessionRoster item, boolean enabled) {
        // -1 means no icon. This happens when the entry is in neither VoIP nor telephony, or when
        // its VoIP status is neither Mute nor Unmute. VoIP is checked first, so an entry in both
        // shows a VoIP icon.
        int id = -1;

        if (item.isInVoipChannel()) {
            if (item.getShareStatus() == MeetParticipant2.ShareStatus.Mute) {
                id = ResourceIdsMain.ic_voip_muted;
            } else if (item.getShareStatus() == MeetParticipant2.ShareStatus.Unmute) {
                id = ResourceIdsMain.ic_voip_unmuted;
            }
        } else if (item.isInTelephonySession()) {
            if (item.isTelephoneMuted()) {
                id = ResourceIdsMain.ic_phone_muted;
            } else {
                id = ResourceIdsMain.ic_phone_unmuted;
            }
        }

        return id;
    }

    public abstract void refresh();

    public SessionRoster findItemById(long itemId) {
        // Linear scan matching itemId against SSRC; returns the first match, or null. The super
        // calls bypass any subclass overrides of getCount and getItem.
        final int count = super.getCount();
        for (int i = 0; i < count; i++) {
            SessionRoster item = super.getItem(i);
            if (item != null && itemId == item.getSsrc()) {
                return item;
            }
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
