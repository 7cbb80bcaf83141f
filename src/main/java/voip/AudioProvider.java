package voip;

/*
 * Stand-in for the meeting engine's VoIP audio transport (the native audio channel that carried
 * the meeting's sound, which cannot be had here). It keeps the channel's state in memory: who has
 * joined, who is muted, the DTMF digits sent; and it reports roster changes to its listener as the
 * engine did. No sound is captured or played.
 */

import android.content.Context;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.internal.SessionComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rpc.BinderService;
import sdk.errors.SdkError;

public class AudioProvider implements AudioComponent, SessionComponent {
    private final Context context;
    private LiveSessionInteractor liveSession;
    private AudioProviderHelper.AudioRosterListener rosterListener;
    private AudioProviderHelper.OnLeftListener onLeftListener;
    private boolean joined;
    private String selfRosterId;
    private long ssrc;
    /** Muted state by roster id, for every roster in the channel. */
    private final Map<String, Boolean> mutedByRoster = new LinkedHashMap<>();
    private final StringBuilder dtmfSent = new StringBuilder();

    public AudioProvider(Context context) {
        this.context = context;
    }

    public void init(BinderService client, LiveSessionInteractor liveSession) {
        this.liveSession = liveSession;
    }

    public void setRosterListener(AudioProviderHelper.AudioRosterListener listener) {
        this.rosterListener = listener;
    }

    public void setOnLeftListener(AudioProviderHelper.OnLeftListener listener) {
        this.onLeftListener = listener;
    }

    /** Joins the channel as this client's roster, muted or not as asked. */
    public void join(AudioProviderHelper.AudioJoinOptions joinOptions, AudioComponent.AudioOptions options, MeetCallback<Void> callback) {
        MeetParticipant2 myself = liveSession != null ? liveSession.getMyself() : null;
        if (myself == null) {
            callback.onError(SdkError.fromCode(1025));
            return;
        }
        selfRosterId = myself.getRosterId();
        ssrc = ssrcOf(selfRosterId);
        mutedByRoster.put(selfRosterId, joinOptions != null && joinOptions.muted);
        joined = true;
        callback.onCompleted(null);
    }

    public long getSsrc() {
        return ssrc;
    }

    /** None for a roster not in the channel, else Mute or Unmute. */
    public MeetParticipant2.ShareStatus getShareStatus(String rosterId) {
        Boolean muted = joined ? mutedByRoster.get(rosterId) : null;
        if (muted == null) {
            return MeetParticipant2.ShareStatus.None;
        }
        return muted ? MeetParticipant2.ShareStatus.Mute : MeetParticipant2.ShareStatus.Unmute;
    }

    @Override
    public void mute(MeetCallback<Void> callback) {
        setSelfMuted(true, callback);
    }

    @Override
    public void unmute(MeetCallback<Void> callback) {
        setSelfMuted(false, callback);
    }

    private void setSelfMuted(boolean muted, MeetCallback<Void> callback) {
        if (!joined) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            return;
        }
        setMuted(selfRosterId, muted);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** Mutes another roster of the channel. */
    public void mute(String rosterId, MeetCallback<Boolean> callback) {
        setPeerMuted(rosterId, true, callback);
    }

    public void unmute(String rosterId, MeetCallback<Boolean> callback) {
        setPeerMuted(rosterId, false, callback);
    }

    private void setPeerMuted(String rosterId, boolean muted, MeetCallback<Boolean> callback) {
        if (!joined) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            return;
        }
        setMuted(rosterId, muted);
        if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        }
    }

    /** Mutes every roster in the channel but this client's own. */
    public void muteAll(MeetCallback<Boolean> callback) {
        if (!joined) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            return;
        }
        List<AudioRoster> changed = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : mutedByRoster.entrySet()) {
            if (!entry.getKey().equals(selfRosterId) && !entry.getValue()) {
                entry.setValue(true);
                changed.add(new AudioRoster(entry.getKey(), ssrcOf(entry.getKey())));
            }
        }
        if (rosterListener != null && !changed.isEmpty()) {
            rosterListener.onRostersUpdated(changed);
        }
        if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        }
    }

    /** Sends one dial-pad digit into the call. */
    public void sendDtmf(char value, MeetCallback<Boolean> callback) {
        if (!joined) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            return;
        }
        dtmfSent.append(value);
        if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        }
    }

    /** Leaves the channel; the rosters hear this client go and the left listener is told. */
    public void leave(MeetCallback<Void> callback) {
        if (joined) {
            joined = false;
            if (rosterListener != null) {
                rosterListener.onRostersLeft(Collections.singletonList(new AudioRoster(selfRosterId, ssrc)));
            }
            mutedByRoster.clear();
            if (onLeftListener != null) {
                onLeftListener.onLeft(this);
            }
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void cleanup() {
        joined = false;
        mutedByRoster.clear();
        rosterListener = null;
        onLeftListener = null;
        liveSession = null;
    }

    private void setMuted(String rosterId, boolean muted) {
        mutedByRoster.put(rosterId, muted);
        if (rosterListener != null) {
            rosterListener.onRostersUpdated(Collections.singletonList(new AudioRoster(rosterId, ssrcOf(rosterId))));
        }
    }

    private static long ssrcOf(String rosterId) {
        return rosterId == null ? 0 : rosterId.hashCode() & 0xffffffffL;
    }
}
