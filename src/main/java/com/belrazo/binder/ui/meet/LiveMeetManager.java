package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.ChatComponent;
import com.belrazo.meetsdk.ChatItem;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.VideoComponent;
import com.belrazo.meetsdk.CoBrowseComponent;
import com.belrazo.meetsdk.ScreenShareComponent;
import com.belrazo.meetsdk.internal.MeetSessionManager;
import com.belrazo.meetsdk.internal.MeetSessionProvider;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.errors.SdkError;
import app.talvavia.TalvaViaProviderImpl;
import app.meet.MeetSessionController;
import cobrowse.CoBrowseProvider;
import com.belrazo.binder.ui.meet.video.main.VideoContainerView;
import voip.AudioProvider;
import audio.AudioController;
import app.call2.CallManager2;
import app.call.Call;
import app.callback.ResultCallback;
import binder.members.MemberInviter;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetSession;
import app.feature.MeetFeatureConfig;

/**
 * The screens' one handle on the live meeting: it answers what the meeting is and who is in it
 * from the session that MeetSessionManager holds (MeetSessionProvider), keeps the UI-side meeting
 * state (flags, unread chat count, hidden screen share, video flag) and hands the actions to that
 * session. With no session every read answers "no meeting" and every action reports error 259.
 */
public class LiveMeetManager implements Foreground.Listener {
    private static final String TAG = "LiveMeetManager";
    private static final LiveMeetManager INSTANCE = new LiveMeetManager();

    /** Set by the meeting screen while it is showing. */
    public boolean meetActive;

    private boolean smsEnabled;
    private boolean emailEnabled;
    private int unreadChatCount;
    /** The meeting's chat once joined (joinChat2); the meeting chat panel sends through it. */
    private ChatComponent chatComponent;
    private boolean screenShareHidden;
    private boolean videoFlag;
    private boolean participantsShown;
    private AudioComponent audioComponent;
    private VideoComponent videoComponent;
    private boolean inBackground;

    /** Set by initialize; the session is joined for this application. */
    Application application;
    /** The session this client joined, or null. */
    MeetSessionProvider sessionProvider;
    /** Tells this manager when the app goes to the background and back. */
    final Foreground foreground = Foreground.getOrCreateInstance();

    /** The session's events: a session that ends or fails to reconnect is let go. */
    final MeetSession2.MeetSessionListener sessionEventListener = new MeetSession2.MeetSessionListener() {
        @Override
        public void onSessionEnded(MeetSession2 session) {
            logMeetEvent(TAG, "onSessionEnded");
            release();
            // A call held on the session (one this user accepted) ends with it.
            Call call = CallManager2.getInstance().getCall();
            if (call instanceof app.call.BaseCall) {
                ((app.call.BaseCall) call).onSessionEnded();
            }
            MeetEventBus.post(new MeetEventBus.SessionEvent(257));
        }

        @Override
        public void onRosterEnter(MeetSession2 session, MeetParticipant2 participant) {
            postRoster(1025, participant);
        }

        @Override
        public void onRosterUpdate(MeetSession2 session, MeetParticipant2 participant) {
            postRoster(1026, participant);
        }

        @Override
        public void onRosterLeft(MeetSession2 session, MeetParticipant2 participant) {
            postRoster(1027, participant);
        }

        /** The meet screen hears a roster's change as a roster event, the participants and the call as a binder event. */
        private void postRoster(int code, MeetParticipant2 participant) {
            if (participant instanceof SessionRoster) {
                MeetEventBus.RosterEvent event = new MeetEventBus.RosterEvent(code);
                event.roster = (SessionRoster) participant;
                MeetEventBus.post(event);
                MeetEventBus.BinderEvent binderEvent = new MeetEventBus.BinderEvent(code);
                binderEvent.binder = (SessionRoster) participant;
                MeetEventBus.post(binderEvent);
            }
        }

        @Override
        public void onRecordingStatusChanged(MeetSession2 session, MeetSession2.RecordingState state) {
            MeetEventBus.post(new MeetEventBus.RecordingEvent(1281, state));
        }

        /** Another member's page share started (517) or stopped (518). */
        @Override
        public void onComponentStarted(MeetSession2 session, MeetSession2.ComponentType type) {
            if (type == MeetSession2.ComponentType.TalvaVia) {
                MeetEventBus.post(new MeetEventBus.ShareEvent(517));
            }
        }

        @Override
        public void onComponentStopped(MeetSession2 session, MeetSession2.ComponentType type) {
            if (type == MeetSession2.ComponentType.TalvaVia) {
                MeetEventBus.post(new MeetEventBus.ShareEvent(518));
            }
        }

        @Override
        public void onSessionReconnectTimeout(MeetSession2 session) {
            logMeetEvent(TAG, "onSessionReconnectTimeout");
            release();
        }
    };

    /** The presenter pausing and resuming the shared content. */
    final SessionApi.SessionPauseListener presenterHostListener = new SessionApi.SessionPauseListener() {
        @Override
        public void onSessionPaused() {
            logMeetEvent(TAG, "onSessionPaused");
        }

        @Override
        public void onSessionResumed() {
            logMeetEvent(TAG, "onSessionResumed");
        }
    };

    /** The session's start, running time and stop. */
    final SessionApi.SessionStateListener sessionListener = new SessionApi.SessionStateListener() {
        @Override
        public void onStarted(MeetSession2 session) {
            logMeetEvent(TAG, "onSessionStarted");
        }

        @Override
        public void onTimeUpdate(MeetSession2 session, long duration) {
            callDuration = duration;
        }

        @Override
        public void onStopped(MeetSession2 session) {
            logMeetEvent(TAG, "onSessionStopped");
        }
    };

    private long callDuration;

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
        return INSTANCE.sessionProvider != null ? INSTANCE.sessionProvider : MeetSessionManager.getInstance().getSession();
    }

    public void initialize(Application application) {
        this.application = application;
    }

    void release() {
        if (sessionProvider != null) {
            foreground.removeListener(this);
        }
        sessionProvider = null;
        audioComponent = null;
        videoComponent = null;
        unreadChatCount = 0;
        screenShareHidden = false;
        videoFlag = false;
        meetActive = false;
    }

    @Override
    public void onBecameForeground2() {
        inBackground = false;
    }

    @Override
    public void onBecameBackground2() {
        inBackground = true;
    }

    /** Seconds the session has been running, as it last reported. */
    public long getCallDuration() {
        return callDuration;
    }

    /**
     * Starts a new meet with the given config (an empty sessionId starts one) and keeps its
     * session; the callback hears the meet id, or the error.
     */
    public void startMeetWithConfig(SessionApi.MxSessionConfig config, MeetSession2.MeetSessionListener listener, StartCallback callback) {
        if (isMeetInProgress()) {
            if (callback != null) {
                callback.onStartFailed(258, SdkError.fromCode(258).getMessage());
            }
            return;
        }
        config.sessionId = null;
        MeetSessionManager.getInstance().joinSession(application, config.username, SdkManager.getSdk(), config,
                listener != null ? listener : sessionEventListener, new MeetCallback<MeetSessionProvider>() {
                    @Override
                    public void onSuccess(MeetSessionProvider provider) {
                        onSessionJoined(provider);
                        if (callback != null) {
                            callback.onStartSuccess(provider.getMeetId());
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (callback != null) {
                            callback.onStartFailed(error.getCode(), error.getMessage());
                        }
                    }
                });
    }

    /**
     * Starts a meet once no other meet is in progress. With checkInProgress false a meet in
     * progress is left first.
     */
    public void startMeetAfterPrecheck(SessionApi.MxSessionConfig config, MeetSession2.MeetSessionListener listener,
                                       boolean checkInProgress, StartCallback callback) {
        if (config == null) {
            config = new SessionApi.MxSessionConfig();
        }
        final SessionApi.MxSessionConfig startConfig = config;
        if (isMeetInProgress() && !checkInProgress) {
            leaveMeetSafely(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    startMeetWithConfig(startConfig, listener, callback);
                }

                @Override
                public void onError(MeetError error) {
                    if (callback != null) {
                        callback.onStartFailed(error.getCode(), error.getMessage());
                    }
                }
            });
            return;
        }
        startMeetWithConfig(startConfig, listener, callback);
    }

    /** Starts the meet of a scheduled meet's binder, once that binder is loaded. */
    public void startScheduledMeet2(UserBinder binder, SessionApi.MxSessionConfig config, boolean isRestart, StartCallback callback) {
        BinderInteractor interactor = new BinderInteractorImpl();
        interactor.addBinderListener(new ScheduledMeetStarter(this, interactor, config, binder, isRestart, callback));
        interactor.loadAccount(binder.getBoardId(), null);
    }

    /**
     * Joins a meet as a guest: the session owner's capabilities are fetched first, then the
     * session is joined anonymously (OwnerCapCheckCallback, AnonymousJoinCallback).
     */
    public void joinSessionAsAnonymousForApp2(String sessionKey, String username, String email, String password, JoinCallback callback) {
        if (isMeetInProgress()) {
            if (callback != null) {
                callback.onJoinFailed(258, SdkError.fromCode(258).getMessage());
            }
            return;
        }
        UserCapInteractorImpl.getInstance().fetchSessionOwnerCap2(sessionKey, password, false,
                new OwnerCapCheckCallback(this, sessionKey, username, email, sessionKey, callback));
    }

    /** Joins the meeting's chat, which counts the messages that arrive while it is not shown. */
    public void joinChat2() {
        MeetSessionProvider s = session();
        if (s == null || chatComponent != null) {
            return;
        }
        try {
            s.joinChat(new ChatComponent.ChatOptions() {
                @Override
                public void onChatsAdded(ChatComponent chat, List<ChatItem> added) {
                    unreadChatCount += added.size();
                    for (ChatItem item : added) {
                        MeetEventBus.ChatMessageEvent event = new MeetEventBus.ChatMessageEvent(2306);
                        event.data = item;
                        MeetEventBus.post(event);
                    }
                }

                @Override
                public void onChatsRemoved(ChatComponent chat, List<ChatItem> removed) {
                    unreadChatCount = Math.max(0, unreadChatCount - removed.size());
                }
            }, new MeetCallback<ChatComponent>() {
                @Override
                public void onCompleted(ChatComponent component) {
                    chatComponent = component;
                    logMeetEvent(TAG, "joinChat2: joined");
                }

                @Override
                public void onError(MeetError error) {
                    logMeetEvent(TAG, "joinChat2: failed " + error.getCode());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinChat2", e);
        }
    }

    public ChatComponent getChatComponent() {
        return isMeetInProgress() ? chatComponent : null;
    }

    private void onSessionJoined(MeetSessionProvider provider) {
        chatComponent = null;
        sessionProvider = provider;
        provider.setPresenterListener(presenterHostListener);
        provider.setStateListener(sessionListener);
        foreground.addListener(this);
    }

    /** True while this client is in a meeting that is not being ended (left or ended meets are cleaned up). */
    public static boolean isMeetInProgress() {
        MeetSessionProvider s = session();
        return s != null && s.isValid() && !s.isEnding();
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

    /** Logs a message whose {} marks are filled with the arguments in turn. */
    public static void logMeetMessageFormat(String tag, String format, Object... args) {
        StringBuilder message = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            message.append(format, from, at).append(arg);
            from = at + 2;
        }
        message.append(format.substring(from));
        logEvent(tag, message.toString());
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

    public SessionRoster getMyRoster() {
        MeetSessionProvider s = session();
        MeetParticipant2 me = s != null ? s.getMyself() : null;
        return me instanceof SessionRoster ? (SessionRoster) me : null;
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

    public Page getSharingPage() {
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

    public TalvaViaProviderImpl getFileShareProvider() {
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

    /** Tells the user that co-browsing is in progress, when it is (the video started meanwhile). */
    public void showCoBrowseToast() {
        if (application != null && isCoBrowsing()) {
            com.belrazo.binder.ui.util.UiUtils.showShortToast(application, app.resources.StringRes.co_browsing_in_progress);
        }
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

    /** Invites by phone, email, user id, unique id and team, in the order the session's inviteToMeet3 hands them to the live session's inviteToMeet. */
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
        s.inviteToMeet3(smsEnabled ? phoneNumbers : null, emailEnabled ? emails : null, userIds, uniqueIds, teamIds,
                inviteeInfo, subject, callback);
    }

    /** Asks the server for the meeting's binder by its meet id (session key). */
    public void queryMeet(String meetIdOrKey, boolean refresh, Callback<UserBinder> callback) {
        app.binder.support.InteractorFactory.getInstance().getBinderInteractor().findBinder(meetIdOrKey, null, null, callback);
    }

    /**
     * The meet that a push for another account names, as that account's chat: flagged open once
     * the meet has ended, so the caller rings only for a meet still going on.
     */
    public void retrieveMeetBinderByAccount(String userId, String sessionKey, Callback<Chat2> callback) {
        Log.d(TAG, "retrieveMeetBinderByAccount: userId={}, sessionKey={}", userId, sessionKey);
        queryMeet(sessionKey, true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                Chat2 chat = new Chat2(meet.getBoardId());
                chat.setFlagged(meet.isMeetEnded());
                callback.onSuccess(chat);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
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

    /** Joins the meet with the given session key, to show it with video. */
    public void joinMeetWithVideo(String sessionKey, JoinCallback callback, AudioJoinCallback audioCallback) {
        joinMeetWithConfig(sessionKey, callback);
        videoFlag = true;
    }

    /** Joins the meet of a scheduled meet's binder. */
    public void joinScheduledMeet(UserBinder binder, JoinCallback callback) {
        joinMeetWithConfig(binder.getMeetSessionKey(), callback);
    }

    private void joinMeetWithConfig(String sessionKey, JoinCallback callback) {
        if (isMeetInProgress()) {
            if (isCurrentMeet(sessionKey)) {
                if (callback != null) {
                    callback.onJoinSuccess(getMeetId());
                }
            } else if (callback != null) {
                callback.onJoinFailed(258, SdkError.fromCode(258).getMessage());
            }
            return;
        }
        SessionApi.MxSessionConfig config = new SessionApi.MxSessionConfig();
        config.sessionId = sessionKey;
        config.sessionKey = sessionKey;
        MeetSessionManager.getInstance().joinSession(application, null, SdkManager.getSdk(), config,
                sessionEventListener, new MeetCallback<MeetSessionProvider>() {
                    @Override
                    public void onSuccess(MeetSessionProvider provider) {
                        onSessionJoined(provider);
                        if (callback != null) {
                            callback.onJoinSuccess(provider.getMeetId());
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (callback != null) {
                            callback.onJoinFailed(error.getCode(), error.getMessage());
                        }
                    }
                });
    }

    /** Starts a meet in the given binder; with no config a default one is used. */
    public void startMeetForBinder(UserBinder binder, SessionApi.MxSessionConfig config, StartCallback callback) {
        if (config == null) {
            config = new SessionApi.MxSessionConfig();
        }
        config.meetBinderId = binder.getBoardId();
        if (config.topic == null) {
            config.topic = binder.getDisplayName();
        }
        startMeetAfterPrecheck(config, null, true, callback);
    }

    /**
     * Starts a meet with the topic, from the binder originalBinderId; canEdit turns auto recording
     * on (as CallManager does) and emailEnabled sets the email invitation option.
     */
    public void startMeetWithParams(String topic, MeetSession2.MeetSessionListener listener, String originalBinderId,
                                    boolean checkInProgress, boolean canEdit, boolean emailEnabled, StartCallback callback) {
        SessionApi.MxSessionConfig config = new SessionApi.MxSessionConfig();
        config.topic = topic;
        config.originalBinderId = originalBinderId;
        config.autoRecordEnabled = canEdit;
        applyMeetFlags(smsEnabled, emailEnabled);
        startMeetAfterPrecheck(config, listener, checkInProgress, callback);
    }

    /** Shows the meet's ongoing notification (MeetWorker) while the meet screen runs. */
    public void startMeetService2(Context context) {
        androidx.work.Data input = new androidx.work.Data.Builder().putBoolean("show_notification", true).build();
        androidx.work.WorkManager.getInstance(context).enqueue(
                new androidx.work.OneTimeWorkRequest.Builder(MeetWorker.class).setInputData(input).build());
    }

    /** Starts a meet with the given topic. */
    public void startMeetSimple(String topic, MeetSession2.MeetSessionListener listener, StartCallback callback) {
        SessionApi.MxSessionConfig config = new SessionApi.MxSessionConfig();
        config.topic = topic;
        startMeetAfterPrecheck(config, listener, true, callback);
    }

    /** The meet in progress, read from its binder. */
    public void getMeetObj(Callback<Meet> callback) {
        UserBinder binder = getUserBinder();
        if (binder == null) {
            callback.onError3(259, SdkError.fromCode(259).getMessage());
        } else {
            callback.onSuccess(new MeetItem(binder));
        }
    }

    public void retrieveMeet(Callback<Meet> callback) {
        getMeetObj(callback);
    }

    public boolean isMeetActive() {
        return meetActive;
    }

    public List<MeetParticipant2> getRosters() {
        return getSessionParticipants();
    }

    public SessionApi.RecordingState getRecordingState() {
        MeetSessionProvider s = session();
        return s != null ? s.getRecordingState() : SessionApi.RecordingState.STOPPED;
    }

    public void startRecording(MeetCallback<String> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        s.startRecording(callback);
    }

    public void pauseRecording(MeetCallback<Void> callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            noFileShare(callback);
            return;
        }
        s.pauseRecording(callback);
    }

    /** The recording state as the meeting screens show it. */
    public MeetSession2.RecordingState getRecordingStatus() {
        switch (getRecordingState()) {
            case STARTED:
            case RESUMED:
                return MeetSession2.RecordingState.Started;
            case PAUSED:
                return MeetSession2.RecordingState.Paused;
            default:
                return MeetSession2.RecordingState.None;
        }
    }

    /** The video this client joined, or null when it has not joined the video. */
    public VideoComponent getVideoProvider() {
        return videoComponent;
    }

    public boolean isRecordingActive() {
        SessionApi.RecordingState state = getRecordingState();
        return state == SessionApi.RecordingState.STARTED || state == SessionApi.RecordingState.RESUMED;
    }

    private void noFileShare(MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onError(SdkError.fromCode(259));
        }
    }

    /** Presents a local file in the meet. */
    public void startShareWithFile(String path, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareFile(path, callback);
        }
    }

    public void startShareWithUri(Uri uri, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareFile(uri, callback);
        }
    }

    public void startShareUrlFile(String url, String title, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareUrlFile(url, title, callback);
        }
    }

    public void startShareExistedFiles(MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareExistedFile(callback);
        }
    }

    public void quitFileShare(MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.quitShare(callback);
        }
    }

    private static final String CALL_IN_PREFS = "meet_call_in";

    /** Remembers the dial-in location and number last picked. */
    public static void saveLastCallInInfo(Context context, String location, String number) {
        context.getSharedPreferences(CALL_IN_PREFS, Context.MODE_PRIVATE).edit()
                .putString("location", location).putString("number", number).apply();
    }

    /** The dial-in location and number last picked, or null when none was. */
    public static String[] getLastCallInInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CALL_IN_PREFS, Context.MODE_PRIVATE);
        String location = prefs.getString("location", null);
        String number = prefs.getString("number", null);
        return location == null && number == null ? null : new String[]{location, number};
    }

    /* Joining and leaving the meeting's components, as the meeting screens ask. */

    private static MeetSessionController.InviteListener inviteListener;
    private VideoComponent.VideoOptions videoOptions;
    private VideoContainerView videoWindow;
    private boolean videoJoining;
    private int cameraId;

    /** The host app's handler of "invite" in a meeting, or null to use the built-in invitation. */
    public static MeetSessionController.InviteListener getInviteListener() {
        return inviteListener;
    }

    public static void setInviteListener(MeetSessionController.InviteListener listener) {
        inviteListener = listener;
    }

    /** The view that shows the video, told of tracks once video is joined. */
    public void setVideoOptions(VideoComponent.VideoOptions options) {
        this.videoOptions = options;
    }

    /** Runs a component call of the session, reporting a missing session or a refused call. */
    private interface SessionCall {
        void run(MeetSessionProvider s) throws Exception;
    }

    private static void callSession(MeetSessionProvider s, MeetCallback<?> callback, SessionCall call) {
        if (s == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        try {
            call.run(s);
        } catch (Exception e) {
            Log.e(TAG, "session call failed", e);
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
        }
    }

    /** A callback for a component that reports the component to onJoined and completes callback. */
    private static <C> MeetCallback<C> joined(MeetCallback<Void> callback, java.util.function.Consumer<C> onJoined) {
        return new MeetCallback<C>() {
            @Override
            public void onCompleted(C component) {
                if (onJoined != null) {
                    onJoined.accept(component);
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
    }

    public void mutePeers(List<MeetParticipant2> participants, MeetCallback<Void> callback) {
        callSession(session(), callback, s -> s.mutePeers(participants, callback));
    }

    public void unmutePeers(List<MeetParticipant2> participants, MeetCallback<Void> callback) {
        callSession(session(), callback, s -> s.unmutePeers(participants, callback));
    }

    /**
     * Joins the meeting's video. The video window (made on first use) hears the tracks, unless a
     * view set its own options.
     */
    public void joinVideo(MeetCallback<Void> callback) {
        VideoComponent.VideoOptions options = videoOptions != null ? videoOptions : getVideoWindow();
        videoJoining = true;
        videoFlag = true;
        MeetCallback<Void> joinCallback = new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                videoJoining = false;
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                videoJoining = false;
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
        callSession(session(), joinCallback, s -> s.joinVideo(options, joined(joinCallback, this::onVideoJoined)));
    }

    public boolean isVideoJoining() {
        return videoJoining;
    }

    /** The view that shows the meeting's video, made on first use; null before initialize. */
    public VideoContainerView getVideoWindow() {
        if (videoWindow == null && application != null) {
            videoWindow = new VideoContainerView(application);
        }
        return videoWindow;
    }

    public VideoContainerView getVideoContainer() {
        return getVideoWindow();
    }

    /** The video connection dropped: the video is left and the window forgets its tracks. */
    public void onVideoDisconnected(MeetError error) {
        Log.w(TAG, "onVideoDisconnected: {}", error != null ? error.getMessage() : null);
        videoComponent = null;
        videoJoining = false;
    }

    public void turnOffMyVideo(MeetCallback<Void> callback) {
        videoFlag = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** Turns this client's camera on (the camera given by id) and joins the video if needed. */
    public void turnOnVideoWithCameraId(int cameraId, MeetCallback<Void> callback) {
        if (attendeeVideoLock) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(1283));
            }
            return;
        }
        this.cameraId = cameraId;
        if (isVideoJoined()) {
            videoFlag = true;
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            joinVideo(callback);
        }
    }

    /** The host app's meet provider: invitations go through it. */
    public static MeetSessionController.InviteListener getMeetProvider() {
        return inviteListener;
    }

    public boolean isMeetRunning() {
        return isMeetInProgress();
    }

    public boolean isSharing() {
        return isScreenSharing() || isTalvaVia() || isCoBrowsing();
    }

    /** Whether this client is in the meeting's audio. */
    public boolean isAudioPresenting() {
        MeetParticipant2 me = getMyRoster();
        return me != null && me.isAudioJoined();
    }

    public void leaveAudio(MeetCallback<Void> callback) {
        AudioComponent audio = getAudioComponent();
        if (audio instanceof AudioProvider) {
            ((AudioProvider) audio).leave(callback);
            audioComponent = null;
        } else if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** Ends the presenting for everyone, as its presenter or the host. */
    public void forceEndFileShare(MeetCallback<Void> callback) {
        quitFileShare(callback);
    }

    public void forceEndScreenShare(MeetCallback<Void> callback) {
        quitScreenShare(callback);
    }

    public void forceEndCoBrowse(MeetCallback<Void> callback) {
        quitCoBrowse(callback);
    }

    public void forceEndCoBrowse2(MeetCallback<Void> callback) {
        quitCoBrowse(callback);
    }

    /** Joins the file presenting of the meeting. */
    public void joinFileShare(MeetCallback<Void> callback) {
        callSession(session(), callback, s -> s.joinTalvaVia(component -> Log.i(TAG, "presenting stopped"), joined(callback, null)));
    }

    public void joinMeetWithKey(String sessionKey, boolean withVideo, JoinCallback callback, AudioJoinCallback audioCallback) {
        if (withVideo) {
            joinMeetWithVideo(sessionKey, callback, audioCallback);
        } else {
            joinMeetWithConfig(sessionKey, callback);
        }
    }

    public void joinMeet(String sessionKey, JoinCallback callback, AudioJoinCallback audioCallback) {
        joinMeetWithKey(sessionKey, false, callback, audioCallback);
    }

    /** Whether the meeting screen shows video (the user asked for it). */
    public boolean isVideoMode() {
        return videoFlag;
    }

    public void joinScreenShare(MeetCallback<Void> callback) {
        callSession(session(), callback, s -> s.joinScreenShare(new ScreenShareComponent.ScreenShareOptions(), joined(callback, null)));
    }

    /** Starts sharing this device's screen; screenDataIntent is the capture permission's result. */
    public void startScreenShare(Object screenDataIntent, MeetCallback<Void> callback) {
        callSession(session(), callback, s -> s.startScreenShare(screenDataIntent, new ScreenShareComponent.ScreenShareOptions(), joined(callback, null)));
    }

    public void quitScreenShare(MeetCallback<Void> callback) {
        ScreenShareProvider provider = getScreenShareProvider();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(515));
            }
            return;
        }
        provider.leave(callback);
    }

    public CoBrowseProvider getCoBrowseProvider() {
        MeetSessionProvider s = session();
        return s != null ? s.getCoBrowseProvider() : null;
    }

    public boolean isCoBrowseFlagSet() {
        return isCoBrowsing() || getCoBrowseProvider() != null;
    }

    public void joinCoBrowse(MeetCallback<Void> callback) {
        callSession(session(), callback, s -> s.joinCoBrowse(new CoBrowseComponent.CoBrowseOptions(), error -> {
            if (error != null) {
                Log.w(TAG, "co-browse stopped: {}", error.getMessage());
            }
        }, joined(callback, null)));
    }

    /** Starts a co-browse with the given options (its first page among them). */
    public void startCoBrowse2(CoBrowseComponent.CoBrowseOptions options, MeetCallback<Void> callback) {
        callSession(session(), callback, s -> s.startCoBrowse(options, error -> {
            if (error != null) {
                Log.w(TAG, "co-browse stopped: {}", error.getMessage());
            }
        }, joined(callback, null)));
    }

    public void quitCoBrowse(MeetCallback<Void> callback) {
        CoBrowseProvider provider = getCoBrowseProvider();
        if (provider == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        provider.leave(callback);
    }

    private final AudioController audioHelper = new AudioController();

    /** Tells the screens this user's audio and video state. */
    public AudioController getAudioHelper() {
        return audioHelper;
    }

    /**
     * Joins the meeting's VoIP audio, muted or not. With notify, the screens hear the new audio
     * state once joined.
     */
    public void joinAudioWithVoip(boolean mute, boolean notify, AudioJoinCallback callback) {
        MeetSessionProvider s = session();
        if (s == null) {
            if (callback != null) {
                callback.onAudioJoinFailed(SdkError.fromCode(259));
            }
            return;
        }
        try {
            s.joinAudioWithVoip(mute || defaultMute, new AudioComponent.AudioOptions(), new MeetCallback<AudioComponent>() {
                @Override
                public void onCompleted(AudioComponent component) {
                    onAudioJoined(component);
                    if (notify) {
                        audioHelper.refreshState();
                    }
                    if (callback != null) {
                        callback.onAudioJoined();
                    }
                }

                @Override
                public void onError(MeetError error) {
                    if (callback != null) {
                        callback.onAudioJoinFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinAudioWithVoip failed", e);
            if (callback != null) {
                callback.onAudioJoinFailed(SdkError.fromCode(2));
            }
        }
    }

    public void joinAudioWithVoip2(boolean mute, boolean notify, AudioJoinCallback callback) {
        joinAudioWithVoip(mute, notify, callback);
    }

    /** The meeting's presenter, or null. */
    public SessionRoster getPresenter() {
        MeetSessionProvider s = session();
        return s != null ? s.getPresenterRoster() : null;
    }

    /** Everyone in the meeting, invited or joined. */
    public List<MeetParticipant2> getAllParticipants() {
        return getSessionParticipants();
    }

    public void quitCoBrowse2(MeetCallback<Void> callback) {
        quitCoBrowse(callback);
    }

    private boolean defaultMute;
    private boolean attendeeVideoLock;

    /** Whether a one-to-one call is running on the meeting (its call screen stays open). */
    public boolean isCallInfoActive() {
        return CallManager2.getInstance().getCall() != null;
    }

    /** The permissions the meeting still needs: the microphone and the camera, where not granted. */
    public List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        Context context = application;
        if (context == null) {
            return permissions;
        }
        for (String permission : new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA}) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    /**
     * Applies a join's options: an auto-mute override replaces the auto-mute-on-entry flag, and a
     * user who asked to join muted joins muted.
     */
    public void setMeetFlags2(app.feature.MeetFeatureFlags.Flags options) {
        if (options.hasAutoMute) {
            app.feature.MeetFeatureFlags.getInstance().getFlags().autoMuteOnEntry = options.autoMute;
        }
        if (options.muted) {
            setDefaultMute(true);
        }
    }

    /** The meet's state as the join screen polls it: 0 once the meet has ended, 1 before. */
    public void getMeetInfo2(String meetId, Callback<Integer> callback) {
        app.binder.support.InteractorFactory.getInstance().getBinderInteractor().findBinder(meetId, null, null, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                callback.onSuccess(binder != null && binder.isMeetEnded() ? 0 : 1);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    /** Joins muted (the microphone permission was refused). */
    public void setDefaultMute(boolean mute) {
        this.defaultMute = mute;
    }

    public boolean isDefaultMute() {
        return defaultMute;
    }

    /** Keeps this user's video off (the camera permission was refused). */
    public void setAttendeeVideoLock(boolean locked) {
        this.attendeeVideoLock = locked;
    }

    public boolean isAttendeeVideoLocked() {
        return attendeeVideoLock;
    }

    public boolean isRecordingAllowed() {
        return MeetFeatureConfig.isRecordingEnabled();
    }

    private app.call2.CallManager callManager;

    private app.call2.CallManager callManager() {
        if (callManager == null) {
            callManager = new app.call2.CallManager();
        }
        return callManager;
    }

    /** Joins the meet as an audio call; the call comes back once joined. */
    public void joinAudioCall(Meet meet, ResultCallback<Call> callback) {
        callManager().joinCall(meet, callback);
    }

    /** Calls user (in the options' binder, when given) on a new meet with topic. */
    public void startAudioCall(String topic, User user, MemberInviter.InviteOptions options, ResultCallback<Call> callback) {
        callManager().inviteMember(options != null ? options.binder : null, user, topic, options, callback);
    }

    /** Calls user like startAudioCall, answering with the call's meet session. */
    public void startCall(String topic, User user, MemberInviter.InviteOptions options, ResultCallback<MeetSession> callback) {
        startAudioCall(topic, user, options, new ResultCallback<Call>() {
            @Override
            public void onSuccess(Call call) {
                if (callback != null) {
                    callback.onSuccess(call.getMeetSession());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /** The name of the folder the meeting's files are saved in: the meeting's name and today's date. */
    public String getGenFolderName() {
        String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date());
        String name = getMeetName();
        return name == null || name.isEmpty() ? date : name + " " + date;
    }

    /** Reloads the meeting's binder (its settings) from the server. */
    public void loadMeetSettings(Callback<Void> callback) {
        queryMeet(getMeetId(), true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError3(errorCode, errorMessage);
                }
            }
        });
    }

    /** Invites the people of invitees (users, teams, emails, phone numbers) with the subject. */
    public void inviteToMeetFromVo(com.belrazo.binder.model.vo.InviteesVO invitees, String subject, MeetCallback<Void> callback) {
        if (invitees == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
            return;
        }
        inviteToMeet2(invitees.getPhoneNums(), invitees.getEmails(), invitees.getUserIds(),
                invitees.getUniqueIds(), invitees.getTeamIds(), invitees.getCrossOrgUniqueIds(), subject, callback);
    }

    public void inviteToMeet(com.belrazo.binder.model.vo.InviteesVO invitees, String subject, MeetCallback<Void> callback) {
        inviteToMeetFromVo(invitees, subject, callback);
    }

    /** The id of the meeting's binder, where its shared documents are kept. */
    public String getSharedDocumentName() {
        BinderEntity binder = getBinderObject();
        return binder != null ? binder.getBinderId() : null;
    }

    private static com.belrazo.binder.model.interactor.LiveSessionInteractor sessionInteractor(Callback<Void> callback) {
        MeetSessionProvider s = session();
        com.belrazo.binder.model.interactor.LiveSessionInteractor interactor = s != null ? s.getSessionInteractor() : null;
        if (interactor == null && callback != null) {
            callback.onError3(259, SdkError.fromCode(259).getMessage());
        }
        return interactor;
    }

    /** Locks the meeting so no one else can join. */
    public void lockMeet(Callback<Void> callback) {
        com.belrazo.binder.model.interactor.LiveSessionInteractor interactor = sessionInteractor(callback);
        if (interactor != null) {
            interactor.lockMeet(callback);
        }
    }

    public void unlockMeet(Callback<Void> callback) {
        com.belrazo.binder.model.interactor.LiveSessionInteractor interactor = sessionInteractor(callback);
        if (interactor != null) {
            interactor.unlockMeet(callback);
        }
    }

    private static com.belrazo.binder.model.interactor.PageProfileInteractorImpl pageEditor(Page page) {
        com.belrazo.binder.model.interactor.PageProfileInteractorImpl editor =
                new com.belrazo.binder.model.interactor.PageProfileInteractorImpl();
        editor.registerListener(page, null);
        return editor;
    }

    /** Takes (lock true) or gives back the page's editor lock, so one member edits a web note at a time. */
    public void lockWebEditor2(Page page, boolean lock, Callback<Void> callback) {
        if (page == null) {
            return;
        }
        if (lock) {
            pageEditor(page).requestPageEditor(callback);
        } else {
            pageEditor(page).removePageEditor(callback);
        }
    }

    /** Marks the page as edited by me or, with false, no longer edited; the outcome is not reported. */
    public void setPageEditing(Page page, boolean editing) {
        lockWebEditor2(page, editing, null);
    }

    public void setPageEditor(Page page, boolean editing) {
        setPageEditing(page, editing);
    }

    /** Replaces the web note page's content with the edited file at path. */
    public void updateWebNote(Page page, String path) {
        if (page == null) {
            return;
        }
        pageEditor(page).updateVector(path, false, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateWebNote: done");
            }

            @Override
            public void onError3(int code, String message) {
                Log.e(TAG, "updateWebNote: code=" + code + ", message=" + message);
            }
        });
    }

    public void updateWebNote2(Page page, String path) {
        updateWebNote(page, path);
    }

    /** Answers a phone (PBX) call: joins its meet by the call's session key, answering with the meet's session. */
    public void joinPBXCall(com.belrazo.mepsdk.call.CallRecord call, ResultCallback<MeetSession> callback) {
        joinMeetWithKey(call.getSessionId(), false, new JoinCallback() {
            @Override
            public void onJoinSuccess(String meetId) {
                if (callback != null) {
                    callback.onCompleted(new com.belrazo.mepsdk.meet.MeetSessionImpl(getUserBinder()));
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
                if (errorCode != 258) {
                    leaveMeetSafely(null);
                }
            }
        }, null);
    }

    /** The dial-in numbers of the meet with meetId, which the session holds while that meet is the current one. */
    public void getMeetTelConf(String meetId, Callback<List<SignInfo>> callback) {
        if (meetId != null && isCurrentMeet(meetId)) {
            callback.onSuccess(getTelephoneNumbers());
        } else {
            callback.onError3(259, SdkError.fromCode(259).getMessage());
        }
    }

    /** Presents a picked video, named title, in the meet. */
    public void startShareVideoFile(Uri uri, String title, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareVideoFile(uri, title, callback);
        }
    }

    /** Presents an agent's file (a desktop file) in the meet: it is imported into the meet's binder first. */
    public void startShareAgentFiles(com.belrazo.binder.model.entity.DefaultEntity agentFile, com.belrazo.binder.model.entity.EntityTree entry, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareFileForAgent(agentFile, entry, callback);
        }
    }

    /** Presents the binder's files, under the binder's name, in the meet. */
    public void startShareBinderFiles(String binderName, List<com.belrazo.binder.model.entity.Document2> files, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareBinderFiles(binderName, files, callback);
        }
    }

    /** Presents the web note at filePath, named fileName, in the meet. */
    public void startShareWebNote(String filePath, String fileName, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareWebNote(filePath, fileName, callback);
        }
    }

    /** Presents a location: its name, map image, coordinates, address and extra properties. */
    public void startShareGeoLocation(String name, String mapUrl, long lat, long lng, String address,
                                      java.util.Map<String, String> properties, MeetCallback<Void> callback) {
        TalvaViaProviderImpl provider = getFileShareProvider();
        if (provider == null) {
            noFileShare(callback);
        } else {
            provider.shareGeoLocation(mapUrl, name, lat, lng, address, properties, callback);
        }
    }

    /**
     * Checks that a meet can be started or joined now: none may be in progress. Returns the error
     * (also given to callback, when there is one), or null when the meet may go ahead.
     */
    public MeetError checkMeetPreconditions(MeetCallback<?> callback) {
        if (!isMeetInProgress()) {
            return null;
        }
        MeetError error = SdkError.fromCode(258);
        if (callback != null) {
            callback.onError(error);
        }
        return error;
    }

    /** Removes the participant from the meeting. */
    public void removeParticipant(SessionRoster participant, Callback<Void> callback) {
        com.belrazo.binder.model.interactor.LiveSessionInteractor interactor = sessionInteractor(callback);
        if (interactor != null) {
            interactor.updateRoster(participant, callback);
        }
    }

    /** The files of the meeting in progress, or null with no meeting. */
    public List<com.belrazo.binder.model.entity.Document2> getBinderPageList() {
        MeetSessionProvider s = session();
        com.belrazo.binder.model.interactor.LiveSessionInteractor interactor = s != null ? s.getSessionInteractor() : null;
        return interactor != null ? interactor.getFiles() : null;
    }

    /**
     * Accepts a ringing call: joins its meet and opens the live meet screen as a call. The
     * callback, when given, learns whether the join went through.
     */
    public static void acceptToJoinCall(Context context, UserBinder binder, Callback<Void> callback) {
        Meet meet = new MeetItem(binder);
        getInstance().joinAudioCall(meet, new ResultCallback<Call>() {
            @Override
            public void onSuccess(Call call) {
                CallManager2.getInstance().setCall(call);
                Navigator.navigateToAudioCall(context, meet, null);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * The value the meet's binder keeps under the tag key, or defaultValue when the binder has no
     * such tag (or no meet is in progress).
     */
    public String getCustomFieldValue(String key, String defaultValue) {
        BinderEntity binder = getBinderObject();
        List<KeyValue> tags = binder != null ? binder.getTags() : null;
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && key.equals(tag.getKey())) {
                    return tag.getValue();
                }
            }
        }
        return defaultValue;
    }
}
