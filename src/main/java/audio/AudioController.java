package audio;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetParticipant2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the meeting screens this user's audio and video state: muted or not (in the VoIP audio or
 * on the phone), camera on or not, and whether the audio comes over the telephone. refreshState
 * reads the state from the meeting and hands it to every listener.
 */
public class AudioController {
    public interface Listener {
        void setAudioVideoState(boolean isMuted, boolean isOnVideo, boolean isTelephony);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void refreshState() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        MeetParticipant2 me = manager.getMyRoster();
        boolean telephony = me != null && me.getAudioStatus() != MeetParticipant2.AudioStatus.None;
        boolean muted = me == null || me.getShareStatus() != MeetParticipant2.ShareStatus.Unmute
                && me.getAudioStatus() != MeetParticipant2.AudioStatus.Unmute;
        boolean video = manager.isVideoOn();
        for (Listener listener : listeners) {
            listener.setAudioVideoState(muted, video, telephony);
        }
    }
}
