/*
 * Wraps one live meet session as a MeetSession and caches it in SharedCache under the meet's
 * session key, so getOrCreate, including the parcel Creator, can return the cached instance. The
 * constructor registers the instance on MeetEventBus. Its subscriber methods turn event codes into
 * state enums and pass them to whichever observers are set. destroy clears every observer,
 * unregisters from the bus and removes the cache entry; it runs when called directly or on event
 * 257. The leave and end operations delegate to LiveMeetManager and turn failures into a code and
 * message through ErrorMapper.
 */
package com.belrazo.mepsdk.meet;

import android.os.Parcel;
import android.os.Parcelable;

import listeners.Observer;
import app.callback.ResultCallback;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;
import app.share.ShareInfo;
import app.binder.support.ErrorMapper;
import app.binder.support.SharedCache;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MeetSessionImpl implements MeetSession {
    private static final String TAG = "g";

    /**
     * Reads the id and then the object id, matching the write order in writeToParcel. When no
     * cached instance exists, it builds a new session from a UserBinder holding only those two
     * values.
     */
    public static final Parcelable.Creator<MeetSession> CREATOR =  new Parcelable.Creator<MeetSession>() {
        @Override
        public MeetSession createFromParcel(Parcel in) {
            String id = in.readString();
            String objectId = in.readString();
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(objectId);

            return getOrCreate(binder);
        }

        @Override
        public MeetSession[] newArray(int size) {
            return new MeetSession[size];
        }
    };

    /**
     * Always a MeetItem, because writeToParcel casts it to one.
     */
    private final Meet meet;

    //listeners
    private Observer<List<User>> userListListener;
    private Observer<Integer> participantCountListener;
    private Observer<Void> videoStopListener;
    private Observer<ShareInfo> shareStateListener;
    private Observer<ReconnectState> reconnectListener;
    private Observer<MeetParticipant> participantJoinListener;
    private Observer<MeetParticipant> participantLeaveListener;
    private Observer<MeetParticipant> participantUpdateListener;
    private Observer<String> meetIdListener;
    private Observer<ScreenShareState> screenShareListener;
    private Observer<VideoState> videoStateListener;
    private Observer<VoipState> voipStateListener;
    private boolean destroyed = false;

    /**
     * Putting the instance in the cache replaces any earlier instance under the same key. Each
     * instance stays subscribed to the bus until destroy.
     */
    public MeetSessionImpl(UserBinder meetSessionEntity) {
        this.meet = new MeetItem(meetSessionEntity);
        SharedCache.getInstance().put(meet.getSessionKey(), "MeetSession", this);
        MeetEventBus.register(this);
        destroyed = false;
    }

    /**
     * A null list gives null, not an empty list. Every element is cast to SessionRoster, so any
     * other MeetParticipant2 type throws ClassCastException.
     */
    private List<MeetParticipant> toParticipants(List<MeetParticipant2> meetParticipantList) {
        List<MeetParticipant> realMeetParticipantList = null;
        if (meetParticipantList != null) {
            realMeetParticipantList = new ArrayList();
            for (MeetParticipant2 participant : meetParticipantList) {
                SessionRoster meetParticipant = (SessionRoster) participant;
                MeetParticipant newOne = new MeetParticipantItem(meetParticipant);
                realMeetParticipantList.add(newOne);
            }
        }
        return realMeetParticipantList;
    }

    /**
     * Returns null only for a null entity. Otherwise it returns the cached session if one exists
     * and builds a new one if not.
     */
    private static MeetSessionImpl getOrCreate(UserBinder meetSessionEntity) {

        if (meetSessionEntity == null) {
            return null;
        }
        MeetSessionImpl cached = (MeetSessionImpl) SharedCache.getInstance().get(meetSessionEntity.getMeetSessionKey(), "MeetSession");
        if (cached != null) {
            return cached;
        }
        return new MeetSessionImpl(meetSessionEntity);
    }

    public void setParticipantCountListener(Observer<Integer> listener) {
        this.participantCountListener = listener;
    }

    public void setShareStateListener(Observer<ShareInfo> listener) {
        this.shareStateListener = listener;
    }

    public void setParticipantUpdateListener(Observer<MeetParticipant> listener) {
        this.participantUpdateListener = listener;
    }

    public void setParticipantLeaveListener(Observer<MeetParticipant> listener) {
        this.participantLeaveListener = listener;
    }

    public void setParticipantJoinListener(Observer<MeetParticipant> listener) {
        this.participantJoinListener = listener;
    }

    public void setReconnectListener(Observer<ReconnectState> listener) {
        this.reconnectListener = listener;
    }

    public void setVideoStopListener(Observer<Void> listener) {
        this.videoStopListener = listener;
    }

    public void setMeetIdListener(Observer<String> listener) {
        this.meetIdListener = listener;
    }

    public void setScreenShareListener(Observer<ScreenShareState> listener) {
        this.screenShareListener = listener;
    }

    public void setVideoStateListener(Observer<VideoState> listener) {
        videoStateListener = listener;
    }

    public void setVoipStateListener(Observer<VoipState> listener) {
        voipStateListener = listener;
    }

    public void setUserListListener(Observer<List<User>> userListListener) {
        this.userListListener = userListListener;
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the binder's id and object id. No observers are parcelled, so a session rebuilt
     * without a cached instance starts with none.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(((MeetItem) meet).getBinder().getId());
        dest.writeString(((MeetItem) meet).getBinder().getObjectId());
    }

    /**
     * Clears the observers before unregistering, so an event arriving during teardown finds none.
     * A later getOrCreate then builds a fresh instance.
     */
    @Override
    public void destroy() {
        setVideoStopListener(null);
        setParticipantCountListener(null);
        setShareStateListener(null);
        setReconnectListener(null);
        setMeetIdListener(null);
        setScreenShareListener(null);
        setVideoStateListener(null);
        setVoipStateListener(null);
        setUserListListener(null);
        setParticipantJoinListener(null);
        setParticipantUpdateListener(null);
        setParticipantLeaveListener(null);
        MeetEventBus.unregister(this);
        SharedCache.getInstance().remove(meet.getSessionKey(), "MeetSession");
        destroyed = true;
    }

    /**
     * The meet id is read before the call and reported on success. On failure the MeetError
     * becomes a status code and then a message. A null callback is allowed.
     */
    @Override
    public void leaveOrEndMeet(ResultCallback<String> callback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", callback);
        final String meetId = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetId);
                if (callback != null) {
                    callback.onCompleted(meetId);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", meetError);
                if (callback != null) {
                    int code = ErrorMapper.mapStatusCode(meetError);
                    String message = ErrorMapper.getErrorMessage(code);
                    callback.onError(code, message);
                }
            }
        });
    }

    @Override
    public void leaveMeet(ResultCallback<String> callback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", callback);
        final String meetId = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeetSafely(new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetId);
                if (callback != null) {
                    callback.onCompleted(meetId);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", meetError);
                if (callback != null) {
                    int code = ErrorMapper.mapStatusCode(meetError);
                    String message = ErrorMapper.getErrorMessage(code);
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * Builds a new list on every call, and returns null when the manager returns null.
     */
    @Override
    public List<MeetParticipant> getParticipants() {
        return toParticipants(LiveMeetManager.getInstance().getSessionParticipants());
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.BinderEvent binderEvent) {

        switch (binderEvent.getCode()) {
        case 1026:
            if (participantJoinListener != null) {
                participantJoinListener.onChanged(new MeetParticipantItem(binderEvent.binder));
            }
            break;
        case 1027:
            if (participantLeaveListener != null) {
                participantLeaveListener.onChanged(new MeetParticipantItem(binderEvent.binder));
            }
            break;
        case 1025:
            SessionRoster roster = binderEvent.binder;
            if (roster.getInviteResponse() == SessionRoster.InviteResponse.JOINED && participantUpdateListener != null) {
                participantUpdateListener.onChanged(new MeetParticipantItem(roster));
            }
            break;
        case 1033:
            if (videoStateListener != null) {
                videoStateListener.onChanged(Boolean.TRUE.equals(binderEvent.value)?VideoState.VIDEO_STARTED:VideoState.VIDEO_STOPPED);
            }
            break;
        }
    }

    @Subscribe
    public void onShareEvent(MeetEventBus.QuadEvent quadEvent) {
        switch (quadEvent.getCode()) {
        case 519:
            if (screenShareListener != null) {
                screenShareListener.onChanged(ScreenShareState.SCREEN_SHARE_STARTED);
            }
            break;
        case 520:
            if (screenShareListener != null) {
                screenShareListener.onChanged(ScreenShareState.SCREEN_SHARE_STOPPED);
            }
            break;
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.DataEvent event) {
        switch (event.getCode()) {
        case 1794:
            if (voipStateListener != null) {
                voipStateListener.onChanged(VoipState.VoIP_JOINED);
            }
            break;
        case 1795:
            if (voipStateListener != null) {
                voipStateListener.onChanged(VoipState.VoIP_LEFT);
            }
            break;
        }
    }

    /**
     * Maps the reconnect codes to ReconnectState. Code 257 ends the session instead, and unlisted
     * codes are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent dualEvent) {
        switch (dualEvent.getCode()) {
        case 265:
            if (reconnectListener != null) {
                reconnectListener.onChanged(ReconnectState.RECONNECTING);
            }
            break;
        case 266:
            if (reconnectListener != null) {
                reconnectListener.onChanged(ReconnectState.RECONNECT_TIMEOUT);
            }
            break;
        case 264:
            if (reconnectListener != null) {
                reconnectListener.onChanged(ReconnectState.RECONNECTED);
            }
            break;
        case 263:
            if (reconnectListener != null) {
                reconnectListener.onChanged(ReconnectState.RECONNECT_FAILED);
            }
            break;
        case 257:
            // The meet has ended: notify and release this session
            if(videoStopListener != null) {
                videoStopListener.onChanged(null);
            }
            // Runs after the video-stop notification, because destroy clears that observer.
            destroy();
            break;
        }

    }

    /**
     * Only these three observers have getters; the rest can only be set.
     */
    public Observer<Integer> getParticipantCountListener() {
        return participantCountListener;
    }

    public Observer<ShareInfo> getShareStateListener() {
        return shareStateListener;
    }

    public Observer<List<User>> getUserListListener() {
        return userListListener;
    }
}
