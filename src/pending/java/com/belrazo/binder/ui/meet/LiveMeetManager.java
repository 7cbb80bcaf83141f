package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.VideoComponent;
import com.belrazo.meetsdk.internal.MeetSessionManager;
import com.belrazo.meetsdk.internal.MeetSessionProvider;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.errors.SdkError;
import talvavia.TalvaViaProvider;

/**
 * The screens' one handle on the live meeting: it answers what the meeting is and who is in it
 * from the session that MeetSessionManager holds (MeetSessionProvider), keeps the UI-side meeting
 * state (flags, unread chat count, hidden screen share, video flag) and hands the actions to that
 * session. With no session every read answers "no meeting" and every action reports error 259.
 */
public class LiveMeetManager {
    private static final String TAG = "LiveMeetManager";
    private static final LiveMeetManager INSTANCE = new LiveMeetManager();

    /** Set by the meeting screen while it is showing. */
    public boolean meetActive;

    private boolean smsEnabled;
    private boolean emailEnabled;
    private int unreadChatCount;
    private boolean screenShareHidden;
    private boolean videoFlag;
    private boolean participantsShown;
    private AudioComponent audioComponent;
    private VideoComponent videoComponent;

    public enum JoinWaitState {
        WAITING,
        JOINED
    }

    public interface JoinCallback {
        void onJoinSuccess(String meetId);

        void onJoinFailed(int errorCode, String errorMessage);

        default void onJoinStateChanged(JoinWaitState state) {
        }
    }

    public interface StartCallback {
        default void onStartSuccess(String meetId) {
            onStarted(meetId);
        }

        default void onStarted(String meetId) {
        }

        default void onStartFailed(int errorCode, String errorMessage) {
        }
    }

    public interface AudioJoinCallback {
        void onAudioJoined();

        void onAudioJoinFailed(com.belrazo.meetsdk.MeetError error);
    }

    private LiveMeetManager() {
    }

    public static LiveMeetManager getInstance() {
        return INSTANCE;
    }

    public static LiveMeetManager getInst() {
        return INSTANCE;
    }

    private static MeetSessionProvider session() {
        return MeetSessionManager.getInstance().getSession();
    }

    /** True while this client is in a meeting that is not being ended. */
    public static boolean isMeetInProgress() {
        MeetSessionProvider s = session();
        return s != null && !s.isEnding();
    }

    public static boolean hasActiveMeet() {
        return isMeetInProgress();
    }

    public static boolean isInMeet() {
        return isMeetInProgress();
    }

    /** Whether the given meet id or session key is the meeting in progress. */
    public static boolean isCurrentMeet(String meetIdOrKey) {
        if (!isMeetInProgress() || meetIdOrKey == null || meetIdOrKey.isEmpty()) {
            return false;
        }
        return meetIdOrKey.equals(INSTANCE.getMeetId()) || meetIdOrKey.equals(INSTANCE.getSessionKey());
    }

    public static void logEvent(String tag, String message) {
        Log.i(TAG, "{}: {}", tag, message);
        MeetSessionProvider s = session();
        if (s != null) {
            s.postServerLog(tag, message);
        }
    }

    public static void logMeetEvent(String tag, String message) {
        logEvent(tag, message);
    }

    public static void logUserAction(String message) {
        logEvent("User Action", message);
    }

    public String getMeetId() {
        MeetSessionProvider s = session();
        return s != null ? s.getMeetId() : "";
    }

    public String getSessionKey() {
        MeetSessionProvider s = session();
        return s != null ? s.getSessionId() : null;
    }

    public boolean isSessionReady() {
        MeetSessionProvider s = session();
        return s != null && s.isSessionReady();
    }

    public MeetParticipant2 getMyRoster() {
        MeetSessionProvider s = session();
        return s != null ? s.getMyself() : null;
    }

    public SessionRoster getHostRoster() {
        MeetSessionProvider s = session();
        MeetParticipant2 host = s != null ? s.getHostRoster() : null;
        return host instanceof SessionRoster ? (SessionRoster) host : null;
    }

    public SessionRoster getPrimaryRoster() {
        MeetSessionProvider s = session();
        return s != null ? s.getPresenterRoster() : null;
    }

    public boolean isHost() {
        MeetParticipant2 me = getMyRoster();
        return me != null && me.isHost();
    }

    public boolean isPresenter() {
        MeetParticipant2 me = getMyRoster();
        return me != null && me.isPresenter();
    }

    public boolean isAttendee() {
        return isMeetInProgress() && !isHost() && !isPresenter();
    }

    public List<MeetParticipant2> getSessionParticipants() {
        MeetSessionProvider s = session();
        List<MeetParticipant2> list = s != null ? s.getParticipants() : null;
        return list != null ? list : new ArrayList<>();
    }

    public BinderEntity getBinderObject() {
        MeetSessionProvider s = session();
        return s != null ? s.getBinderInfo() : null;
    }

    public UserBinder getUserBinder() {
        MeetSessionProvider s = session();
        return s != null ? s.getUserBinder() : null;
    }

    public String getMeetName() {
        BinderEntity binder = getBinderObject();
        return binder != null ? binder.getName() : "";
    }

    public String getMeetUrl() {
        UserBinder binder = getUserBinder();
        return binder != null ? binder.getMeetUrl() : "";
    }

    public BinderPage getSharingPage() {
        MeetSessionProvider s = session();
        return s != null ? s.getMeetEntity() : null;
    }

    public List<SignInfo> getTelephoneNumbers() {
        MeetSessionProvider s = session();
        List<SignInfo> numbers = s != null ? s.getTelephonyCallinNumbers() : null;
        return numbers != null ? numbers : Collections.emptyList();
    }

    public boolean hasTelephony() {
        return !getTelephoneNumbers().isEmpty();
    }

    public boolean hasDialInNumber() {
        return hasTelephony();
    }

    /** The SMS and email invitation options the next invitation uses. */
    public void applyMeetFlags(boolean smsEnabled, boolean emailEnabled) {
        this.smsEnabled = smsEnabled;
        this.emailEnabled = emailEnabled;
    }

    public TalvaViaProvider getFileShareProvider() {
        MeetSessionProvider s = session();
        return s != null ? s.getTalvaViaProvider() : null;
    }

    public ScreenShareProvider getScreenShareProvider() {
        MeetSessionProvider s = session();
        return s != null ? s.getScreenShareProvider() : null;
    }

    public AudioComponent getAudioComponent() {
        return isMeetInProgress() ? audioComponent : null;
    }

    public boolean isScreenSharing() {
        MeetSessionProvider s = session();
        return s != null && s.isComponentStarted(MeetSession2.ComponentType.ScreenShare);
    }

    public boolean isTalvaVia() {
        MeetSessionProvider s = session();
        return s != null && s.isComponentStarted(MeetSession2.ComponentType.TalvaVia);
    }

    public boolean isCoBrowsing() {
        MeetSessionProvider s = session();
        return s != null && s.isComponentStarted(MeetSession2.ComponentType.CoBrowse);
    }

    public boolean isVideoJoined() {
        return isMeetInProgress() && videoComponent != null;
    }

    public boolean isScreenShareHidden() {
        return screenShareHidden;
    }

    public void setScreenShareHidden(boolean hidden) {
        this.screenShareHidden = hidden;
    }

    public void setVideoFlagDeprecated(boolean on) {
        this.videoFlag = on;
    }

    public void resetVideoOnFlag() {
        this.videoFlag = false;
    }

    public boolean isVideoOn() {
        return videoFlag;
    }

    public void setParticipantsShown(boolean shown) {
        this.participantsShown = shown;
    }

    public int getUnreadChatCount() {
        return unreadChatCount;
    }

    public void increaseUnreadChatCount() {
        unreadChatCount++;
    }

    public void resetUnreadChatCount() {
        unreadChatCount = 0;
    }

    /** Whether the meeting's binder holds pages that the user may save when the meeting ends. */
    public boolean hasFilesToSave() {
        MeetSessionProvider s = session();
        return s != null && s.getBinderItems() != null && !s.getBinderItems().isEmpty();
    }

    /** Leaves the meeting; with no meeting the callback completes at once. */
    public void leaveMeetSafely(MeetCallback<Void> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        s.quitSession(callback);
    }

    /** Ends the meeting for everyone when asked to and this user is its host, else leaves it. */
    public void leaveOrEndMeet(boolean end, MeetCallback<Void> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        if (end && isHost()) {
            s.forceEndSession(callback);
        } else {
            s.quitSession(callback);
        }
    }

    public void muteAll(MeetCallback<Void> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        s.muteAllPeers(callback);
    }

    public void muteAll2(MeetCallback<Void> callback) {
        muteAll(callback);
    }

    public void mutePeers2(List<MeetParticipant2> participants, MeetCallback<Void> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        s.mutePeers(participants, callback);
    }

    public void unmutePeers2(List<MeetParticipant2> participants, MeetCallback<Void> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        s.unmutePeers(participants, callback);
    }

    public void setPresenterTo2(MeetParticipant2 participant) {
        MeetSessionProvider s = session();
        if (s != null) {
            s.setPresenterTo(participant);
        }
    }

    public void setHostTo2(MeetParticipant2 participant) {
        MeetSessionProvider s = session();
        if (s != null) {
            s.setHostTo(participant);
        }
    }

    public void setRecordingStatus(SessionApi.RecordingState state) {
        MeetSessionProvider s = session();
        if (s == null) {
            return;
        }
        switch (state) {
            case STARTED:
                s.startRecording(null);
                break;
            case PAUSED:
                s.pauseRecording(null);
                break;
            case RESUMED:
                s.resumeRecording(null);
                break;
            default:
                s.stopRecording(null);
                break;
        }
    }

    /** Invites by phone, email, user id, unique id and team, as the session's inviteToMeet3 takes them. */
    public void inviteToMeet2(List<String> phoneNumbers, List<String> emails, List<String> userIds,
                              List<String> uniqueIds, List<String> teamIds, java.util.Map<String, List<String>> inviteeInfo,
                              String subject, MeetCallback<Void> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        List<String> users = new ArrayList<>();
        if (userIds != null) users.addAll(userIds);
        if (uniqueIds != null) users.addAll(uniqueIds);
        if (teamIds != null) users.addAll(teamIds);
        s.inviteToMeet3(users, smsEnabled ? phoneNumbers : null, emailEnabled ? emails : null, null,
                smsEnabled ? phoneNumbers : null, inviteeInfo, subject, callback);
    }

    /** Looks the meeting's binder up by meet id or session key. */
    public void queryMeet(String meetIdOrKey, boolean refresh, Callback<UserBinder> callback) {
        UserBinder binder = getUserBinder();
        if (binder != null && meetIdOrKey != null && isCurrentMeet(meetIdOrKey)) {
            callback.onSuccess(binder);
        } else {
            callback.onError3(259, SdkError.fromCode(259).getMessage());
        }
    }

    public void cancelReconnect() {
        leaveMeetSafely(null);
    }

    public boolean isReconnecting() {
        MeetSessionProvider s = session();
        return s != null && !s.isSessionReady() && !s.isEnding();
    }

    public void quitVideo() {
        videoComponent = null;
        videoFlag = false;
    }

    void onAudioJoined(AudioComponent component) {
        this.audioComponent = component;
    }

    void onVideoJoined(VideoComponent component) {
        this.videoComponent = component;
    }

    public void sendDtmfCode(char code) {
        MeetSessionProvider s = session();
        if (s != null) {
            s.sendDtmfCode(code);
        }
    }
}
