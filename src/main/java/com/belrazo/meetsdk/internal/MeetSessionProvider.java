/*
 * Wraps one live meet session for the SDK: the constructor builds a LiveSessionInteractorImpl and
 * registers this object as its session, roster and presenter listener, so server events arrive in
 * the on... callbacks and are passed on to whichever app listeners are set. Queries delegate to
 * that interactor, mostly behind the sessionValid flag, which only setSessionValid and cleanup
 * change. Each media feature gets a provider created on join or start, kept in its own field and
 * in the components list; the reset helpers remove it, clean it up and null the field, which lets
 * the same feature be joined again. A session ends through quitSession (leave) or forceEndSession
 * (end), and cleanup then releases the interactor, the providers, listeners and the service. Mute
 * and recording actions go either to the audio provider or, as ApiRequest calls, through the
 * BinderService, whose responses the handle...Response methods turn into MeetCallback results.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Document2;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.binder.model.interactor.RecordingUrlRequest;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.ChatComponent;
import com.belrazo.meetsdk.CoBrowseComponent;
import com.belrazo.meetsdk.TalvaViaComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.ScreenShareComponent;
import com.belrazo.meetsdk.VideoComponent;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import app.chat2.ChatProviderImpl;
import cobrowse.CoBrowseProvider;
import rpc.BinderService;
import sdk.errors.SdkError;
import app.talvavia.TalvaViaProviderImpl;
import app.util2.StringUtils;
import video.VideoProvider;
import voip.AudioProvider;
import voip.AudioProviderHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives every lifecycle, roster and presenter event from the interactor it creates.
 * Most callbacks below check the target listener for null before calling it; onComponentStopped
 * does not, so sessionListener must be set before that event can arrive.
 */
public class MeetSessionProvider extends MeetSession2 implements SessionApi, LiveSessionInteractor.LiveSessionListener,
        LiveSessionInteractor.RosterListener, LiveSessionInteractor.PresenterListener {
    /**
     * Android context handed to the audio, video, screen share, file presentation and co-browse
     * providers when they are created; the chat provider is built without it.
     */
    private Context context;
    /**
     * Service used for the direct ApiRequest calls (mute, unmute, mute all, recording state) and
     * for the telephone conference token, and also passed to every provider. cleanup sets it to
     * null.
     */
    private BinderService sdkConfig;
    /**
     * Gate checked by most public operations. It starts false, becomes true only through
     * setSessionValid, and cleanup sets it back to false. While false, the guarded getters return
     * empty or null values and the guarded actions report SdkError code 259.
     */
    private boolean sessionValid = false;
    /**
     * Created in initSdk and released and nulled in cleanup; most getters test it for null before
     * delegating, so after cleanup they return null, false or an empty string instead of throwing.
     */
    private LiveSessionInteractor liveSession = null;
    /**
     * Providers that are currently joined, in join order. Disconnect, reconnect and
     * reconnect-timeout events are sent to every entry, so each reset helper removes its provider
     * here to stop it receiving events once the feature has ended.
     */
    private ArrayList<SessionComponent> components = new ArrayList<>();
    /**
     * App listener stored by joinSession; gets roster, component, recording, lock, end and
     * connection events, and is dropped by cleanup.
     */
    private MeetSessionListener sessionListener;
    /**
     * Told when the session ended or when ending it failed; set through setEndListener and dropped
     * by cleanup.
     */
    private SessionLifeCycleListener endListener;
    /**
     * Receives expiry, the first session update and elapsed-time ticks.
     */
    private SessionStateListener stateListener;
    /**
     * Receives onSessionPaused when the presenter changes and onSessionResumed when the host
     * changes.
     */
    private SessionPauseListener presenterListener;
    /**
     * One field per feature. A non-null provider means that feature is joined on this side, and
     * the matching join or start method then refuses a second one with its own error code.
     */
    private ChatProviderImpl chatProvider;
    private AudioProvider audioProvider;
    private VideoProvider videoProvider;
    private ScreenShareProvider screenShareProvider;
    private TalvaViaProviderImpl talvaViaProvider;
    private CoBrowseProvider coBrowseProvider;
    /**
     * True while a leave or end request is in flight: set before the request is sent and cleared
     * in both its success and error callbacks, and again by cleanup.
     */
    private boolean ending;
    /**
     * Set by quitSession and endSession before their request is sent, so an onSessionEnded event
     * arriving afterwards is not forwarded; those paths report the end to endListener themselves.
     */
    private boolean ignoreSessionEnd = false;
    /**
     * Records that audio was joined at least once; set when a join starts, kept after leaving or a
     * failed join, and cleared only through the setter, which cleanup calls.
     */
    private boolean onceJoinedAudio = false;
    /**
     * Same as onceJoinedAudio, for video.
     */
    private boolean onceJoinedVideo = false;
    /**
     * Makes onSessionUpdated reach stateListener only once; initSdk clears it.
     */
    private boolean meetInfoUpdated;
    /**
     * Caller's joinSession callback, parked after startMeet or joinMeet succeeds and later
     * completed with the session id by onSessionReady.
     */
    private MeetCallback<String> sessionKeyCallback;

    /**
     * The interactor is created and wired at once through initSdk, so getters work right after
     * construction, while isValid stays false until setSessionValid(true) is called.
     */
    public MeetSessionProvider(Context context, BinderService sdkConfig, String sessionId) {
        Log.i("MxSessionProvider", "MxSessionCoreImpl context=" + context);
        this.context = context;
        this.initSdk(sdkConfig);
    }

    @Override
    public boolean isValid() {
        return sessionValid;
    }

    /**
     * Reports whether a quitSession or endSession request is still waiting for its reply.
     */
    public boolean isEnding() {
        Log.i("MxSessionProvider", "isEnding: {}", this.ending);
        return this.ending;
    }

    /**
     * Same id as getSessionId but without the validity check, and an empty string rather than null
     * once the interactor is gone.
     */
    public String getMeetId() {
        return this.liveSession != null ? this.liveSession.getSessionId() : "";
    }

    public Page getMeetEntity() {
        return this.liveSession == null ? null : this.liveSession.getSharedPage();
    }

    /**
     * Two different empty results: an invalid session gives an empty string, while a valid session
     * whose interactor has been released gives null, so callers must handle both.
     */
    public String getSessionId() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get Session Id failed because of invalid session");
            return "";
        } else {
            return this.liveSession != null ? this.liveSession.getSessionId() : null;
        }
    }

    /**
     * These state checks read the interactor directly, with no validity check, and answer false
     * after cleanup.
     */
    public boolean isSessionReady() {
        return this.liveSession == null ? false : this.liveSession.isSessionReady();
    }

    public boolean isMeetingLive() {
        return this.liveSession == null ? false : this.liveSession.isMeetingLive();
    }

    /**
     * Also true after cleanup, since isMeetingLive is then false.
     */
    public boolean isMeetingNotLive() {
        return !this.isMeetingLive();
    }

    /**
     * Counts as active when the interactor reports any media active, regardless of which providers
     * this object holds.
     */
    public boolean isMeetingActive() {
        return this.liveSession == null ? false : this.liveSession.hasAnyMediaActive();
    }

    public boolean isMeetLocked() {
        return this.liveSession != null ? this.liveSession.isMeetLocked() : false;
    }

    public void setPresenterListener(SessionPauseListener presenterListener) {
        this.presenterListener = presenterListener;
    }

    /**
     * The once-joined flags are read and written through these accessors; the setters log every
     * call and store the value only when it differs.
     */
    public boolean getOnceJoinedAudio() {
        return this.onceJoinedAudio;
    }

    public void setOnceJoinedAudio(boolean onceJoined) {
        Log.d("MxSessionProvider", "setOnceJoinedAudio: onceJoined={}", onceJoined);
        if(this.onceJoinedAudio != onceJoined){
            this.onceJoinedAudio = onceJoined;
        }
    }

    public boolean getOnceJoinedVideo() {
        return this.onceJoinedVideo;
    }

    public void setOnceJoinedVideo(boolean onceJoined) {
        Log.d("MxSessionProvider", "setOnceJoinedVideo: onceJoined={}", onceJoined);
        if(this.onceJoinedVideo != onceJoined){
            this.onceJoinedVideo = onceJoined;
        }
    }

    public UserBinder getUserBinder() {
        return this.liveSession != null ? this.liveSession.getUserBinder() : null;
    }

    /**
     * An invalid session and a released interactor both yield null, the first one with an error
     * log.
     */
    public MeetParticipant2 getMyself() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get myself failed because of invalid session");
            return null;
        } else {
            return this.liveSession == null ? null : this.liveSession.getMyself();
        }
    }

    /**
     * Host lookup follows the same guards as getMyself.
     */
    public MeetParticipant2 getHostRoster() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get host roster failed because of invalid session");
            return null;
        } else {
            return this.liveSession == null ? null : this.liveSession.getHostRoster();
        }
    }

    /**
     * No validity check; the interactor's presenter is cast to SessionRoster and may be null.
     */
    public SessionRoster getPresenterRoster() {
        return this.liveSession == null ? null : (SessionRoster) this.liveSession.getPresenterRoster();
    }

    /**
     * Any nonzero raw recording state counts as ready. handleRecordingStateResponse checks this
     * before driving co-browse recording.
     */
    public boolean isRecordingReady() {
        return this.liveSession == null ? false : this.liveSession.getRecordingState() != 0;
    }

    /**
     * With exactly one page entity, a presenter exists only when that page is not isPageType80;
     * with none the answer is false, and with two or more it is true. Example: a single entity
     * whose isPageType80() is true gives false; two entities give true.
     */
    public boolean hasPresenter() {
        if (this.liveSession == null) {
            return false;
        } else {
            return this.liveSession.getPageEntities().size() == 1 ? !((Page) this.liveSession.getPageEntities().get(0)).isPageType80() : !this.liveSession.getPageEntities().isEmpty();
        }
    }

    /**
     * Maps the raw state through SessionApi.RecordingState.fromValue; an invalid session or a
     * missing interactor both read as STOPPED.
     */
    public SessionApi.RecordingState getRecordingState() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return SessionApi.RecordingState.STOPPED;
        } else {
            return this.liveSession == null ? SessionApi.RecordingState.STOPPED : SessionApi.RecordingState.fromValue(this.liveSession.getRecordingState());
        }
    }

    /**
     * App-facing form of the recording state, converted by convertRecordingState into None,
     * Started or Paused; an invalid session or missing interactor gives None.
     */
    public MeetSession2.RecordingState getRecordingStatus() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return MeetSession2.RecordingState.None;
        } else {
            return this.liveSession == null ? MeetSession2.RecordingState.None : this.convertRecordingState(this.liveSession.getRecordingState());
        }
    }

    /**
     * Answers from the interactor's view of the meet, not from whether this object holds a
     * provider, so a component started by someone else reads as started. TalvaVia maps to
     * isDocumentSharing. Each answer is also posted to the server log.
     */
    public boolean isComponentStarted(ComponentType type) {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get component status because of invalid session");
            return false;
        } else if (this.liveSession == null) {
            return false;
        } else {
            boolean isStarted = false;
            // There is no default branch: a type not listed leaves isStarted false.
            switch(type) {
                case Audio:
                    isStarted = this.liveSession.isAudioStarted();
                    break;
                case Video:
                    isStarted = this.liveSession.isVideoStarted();
                    break;
                case ScreenShare:
                    isStarted = this.liveSession.isScreenShareStarted();
                    break;
                case TalvaVia:
                    isStarted = this.liveSession.isDocumentSharing();
                    break;
                case Chat:
                    isStarted = this.liveSession.isChatStarted();
                    break;
                case CoBrowse:
                    isStarted = this.liveSession.isCoBrowseStarted();
            }

            Log.d("MxSessionProvider", "isComponentStarted type = {} isStarted = {}", type, isStarted);
            this.postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + type + "\uff0c isStarted=" + isStarted);
            return isStarted;
        }
    }

    /**
     * Null unless screen share is active here; the field is cleared on stop, on a failed start or
     * join, on quit and on cleanup.
     */
    public ScreenShareProvider getScreenShareProvider() {
        Log.i("MxSessionProvider", "getScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        return this.screenShareProvider;
    }

    public CoBrowseProvider getCoBrowseProvider() {
        return this.coBrowseProvider;
    }

    public TalvaViaProviderImpl getTalvaViaProvider() {
        return this.talvaViaProvider;
    }

    /**
     * Null when no screen share provider exists.
     */
    public Bitmap getScreenShareSnapshot() {
        return this.screenShareProvider != null ? this.screenShareProvider.getSnapshot() : null;
    }

    /**
     * These three return null rather than an empty list once the interactor is released, and run
     * without the validity check.
     */
    public List<Document2> getBinderItems() {
        return this.liveSession != null ? this.liveSession.getFiles() : null;
    }

    public BinderEntity getBinderInfo() {
        return this.liveSession != null ? this.liveSession.getBinderEntity() : null;
    }

    public List<EntityBase> getMeetMembers() {
        return this.liveSession != null ? this.liveSession.getPageEntities() : null;
    }

    /**
     * Main-thread only. Off the main thread the result is null, on an invalid session an empty
     * list, and after cleanup null again.
     */
    public List<MeetParticipant2> getParticipants() {
        if (!MeetSessionManager.isMainThread()) {
            Log.e("MxSessionProvider", "forceEndSession failed because of not in main thread");
            return null;
        } else if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get participants failed because of invalid session");
            return new ArrayList<>();
        } else {
            return this.liveSession != null ? this.liveSession.getParticipants() : null;
        }
    }

    /**
     * Reads a JSON token for the session's binder from the service under the key telephone_conf
     * and turns each entry of its numbers array into a SignInfo, reusing its fields: is_default
     * goes to selected, location to email and number to name.
     */
    public List<SignInfo> getTelephonyCallinNumbers() {
        this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        } else {
            ArrayList<SignInfo> numbers = new ArrayList<>();
            if (this.liveSession == null) {
                Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
                return numbers;
            } else {
                String jsonStringPhoneNumbers = this.sdkConfig.getAccessToken(this.liveSession.getBinderId(), null, "telephone_conf");
                Log.i("MxSessionProvider", "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
                this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
                // An empty token skips parsing and returns the empty list.
                if (jsonStringPhoneNumbers.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(jsonStringPhoneNumbers);
                        JSONArray array = (JSONArray)json.opt("numbers");

                        // Every entry needs a number field: getString throws JSONException when it
                        // is missing, the catch outside the loop ends parsing, and the entries
                        // read so far are returned. Example: [{"number":"1"},{"location":"x"}]
                        // returns one SignInfo.
                        for(int i = 0; i < array.length(); ++i) {
                            SignInfo info = new SignInfo();
                            JSONObject jInfo = array.optJSONObject(i);
                            // optBoolean and optString fall back to false and an empty string when
                            // a field is absent, so only number is required.
                            info.setSelected(jInfo.optBoolean("is_default"));
                            info.setEmail(jInfo.optString("location"));
                            info.setName(jInfo.getString("number"));
                            numbers.add(info);
                        }
                    } catch (JSONException e) {
                        Log.w("MxSessionProvider", "", e);
                        Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
                    }
                }

                return numbers;
            }
        }
    }

    /**
     * The session listener is stored before either request is sent, so events arriving while the
     * join is in progress already reach it.
     */
    public void joinSession(MxSessionConfig sessionConfig, MeetCallback<String> callback, MeetSessionListener sessionListener) {
        this.logByLevel(500, "joinSession config=" + sessionConfig + " callback=" + callback);
        this.sessionListener = sessionListener;
        // An empty or null sessionId starts a new meet; any other value joins that existing
        // session with its password, user name and options. Either way the caller's success waits
        // for onSessionReady, while errors are reported at once. This requires a live session, so
        // it cannot be used after cleanup.
        if (StringUtils.isNullOrEmpty(sessionConfig.sessionId)) {
            Log.i("MxSessionProvider", "joinSession(), start Meet");
            this.postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            // Errors go straight to the callback as SdkError with the server's code and message,
            // or only to the log when no callback was given.
            this.liveSession.startMeet(sessionConfig,new Callback<String>() {
                @Override
                public void onError3(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(SdkError.withMessage(errorCode, message));
                    } else {
                        Log.e("MxSessionProvider", "Session failed to start code" + errorCode + " message=" + message);
                    }
                }

                @Override
                public void onSuccess(String meetId) {
                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is started.");
                    // The callback is kept, not completed. onSessionReady completes it with the
                    // session id.
                    MeetSessionProvider.this.sessionKeyCallback = callback;
                    MeetSessionProvider.this.logByLevel(500, "Session is started sessionKey=" + meetId);
                }
            });
        } else {
            Log.i("MxSessionProvider", "joinSession(), an existed session, sessionId=" + sessionConfig.sessionId);
            this.postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            // The configured password, user name and options are passed through unchanged.
            this.liveSession.joinMeet(sessionConfig.sessionId, sessionConfig.password, sessionConfig.username, sessionConfig.options, new Callback<String>() {
                @Override
                public void onError3(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(SdkError.withMessage(errorCode, message));
                    } else {
                        Log.w("MxSessionProvider", "joinMeet failed code=" + errorCode + " message=" + message);
                    }
                }

                @Override
                public void onSuccess(String meetId) {
                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    MeetSessionProvider.this.sessionKeyCallback = callback;
                    MeetSessionProvider.this.logByLevel(500, "Session is joined sessionKey=" + meetId);
                }
            });
        }
    }

    /**
     * Prefers the audio provider when audio is joined; otherwise sends a MUTE_ALL_V2 request for
     * the session's binder through the service, and handleMuteAllResponse settles the callback. It
     * needs the main thread (code 5) and a valid session (code 259).
     */
    public void muteAllPeers(final MeetCallback<Void> callback) {
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "mute all peers failed because of not in main thread");
        } else {
            Log.i("MxSessionProvider", "muteOthers()");
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onError(SdkError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Mute all failed because of invalid session");
            } else if (this.audioProvider != null) {
                this.postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server ");
                this.audioProvider.muteAll(new MeetCallback<Boolean>() {
                    @Override
                    public void onError(MeetError error) {
                        Log.e("MxSessionProvider", "muteAllPeers, fail to muteAllPeers...");
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server error=" + error);
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    // The provider's Boolean result is not passed on; success completes the
                    // callback with null.
                    @Override
                    public void onCompleted(Boolean aBoolean) {
                        Log.i("MxSessionProvider", "muteAllPeers successfully!");
                        if (callback != null) {
                            callback.onCompleted(null);
                        }

                    }
                });
            } else {
                this.postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server ");
                ApiRequest request = new ApiRequest("MUTE_ALL_V2");
                request.setBinderId(this.liveSession.getBinderId());
                // Each direct request carries a fresh random UUID as its request id; the mute,
                // unmute and recording paths all do the same.
                request.setRequestId(UUID.randomUUID().toString());
                this.sdkConfig.startRequestAsync(request, (apiResponse, error) -> this.handleMuteAllResponse(callback, apiResponse, error));
            }
        }
    }

    /**
     * Checks in order: main thread (code 5), valid session (code 259), then a non-null, non-empty
     * list (code 2). With audio joined, each participant is muted one by one through the provider
     * by roster id; otherwise a single MUTE_V2 request lists all their ids.
     */
    public void mutePeers(List<MeetParticipant2> participantList, MeetCallback<Void> callback) {
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "Mute peers failed because of not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }

            Log.e("MxSessionProvider", "Mute peers failed because of invalid session");
        } else if (participantList != null && !participantList.isEmpty()) {
            if (this.audioProvider != null) {
                Log.d("MxSessionProvider", "mutePeers going through Audio Server");
                Iterator iterator = participantList.iterator();

                while(iterator.hasNext()) {
                    final MeetParticipant2 meetParticipant2 = (MeetParticipant2)iterator.next();
                    this.postServerLog("MxSessionProvider", "mutePeers going through Audio Server p=" + meetParticipant2);
                    this.audioProvider.mute(meetParticipant2.getRosterId(), new MeetCallback<Boolean>() {
                        @Override
                        public void onError(MeetError error) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                        }

                        @Override
                        public void onCompleted(Boolean aBoolean) {
                        }

                    });
                }

                // The callback completes as soon as the per-participant calls are issued, without
                // waiting for their replies; a provider error that arrives afterwards calls
                // onError with null as the error.
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                Log.i("MxSessionProvider", "mutePeers: send mute request to biz.");
                ApiRequest request = new ApiRequest("MUTE_V2");
                request.setBinderId(this.liveSession.getBinderId());
                request.setRequestId(UUID.randomUUID().toString());
                List<String> rosterIds = new ArrayList<>();

                for (MeetParticipant2 meetParticipant2 : participantList) {
                    // The server path casts every participant to SessionRoster and sends getId,
                    // while the audio path sends getRosterId.
                    rosterIds.add(((SessionRoster) meetParticipant2).getId());
                }

                request.addArgument("roster_ids", rosterIds);
                this.sdkConfig.startRequestAsync(request, (apiResponse, error) -> handleMutePeersResponse(callback, apiResponse, error));
            }
        } else {
            Log.e("MxSessionProvider", "Mute peers failed because of participant list is empty");
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
        }
    }

    /**
     * Mirrors mutePeers with unmute calls and an UNMUTE_V2 request; the same checks, error codes
     * and early completion apply.
     */
    public void unmutePeers(List<MeetParticipant2> participantList, MeetCallback<Void> callback) {
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "unmute peers failed because of not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }

            Log.e("MxSessionProvider", "unmute peers failed because of invalid session");
        } else if (participantList != null && !participantList.isEmpty()) {
            if (this.audioProvider != null) {
                Log.i("MxSessionProvider", "unmutePeers: send unmute request to mms.");
                Iterator iterator = participantList.iterator();

                while(iterator.hasNext()) {
                    final MeetParticipant2 meetParticipant2 = (MeetParticipant2)iterator.next();
                    this.postServerLog("MxSessionProvider", "unmutePeer going through Audio Server p=" + meetParticipant2);
                    this.audioProvider.unmute(meetParticipant2.getRosterId(), new MeetCallback<Boolean>() {
                        @Override
                        public void onError(MeetError error) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                        }

                        @Override
                        public void onCompleted(Boolean aBoolean) {
                            Log.i("MxSessionProvider", "unmutePeers onCompleted");
                        }

                    });
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                Log.i("MxSessionProvider", "unmutePeers: send unmute request to biz.");
                ApiRequest request = new ApiRequest("UNMUTE_V2");
                request.setBinderId(this.liveSession.getBinderId());
                request.setRequestId(UUID.randomUUID().toString());
                List<String> rosterIds = new ArrayList<>();

                for (MeetParticipant2 meetParticipant2 : participantList) {
                    rosterIds.add(((SessionRoster) meetParticipant2).getId());
                }

                request.addArgument("roster_ids", rosterIds);
                this.sdkConfig.startRequestAsync(request, (apiResponse, error) -> handleUnmutePeersResponse(callback, apiResponse, error));
            }
        } else {
            Log.e("MxSessionProvider", "Unmute peers failed because of invalid participant list");
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
        }
    }

    /**
     * A caller with a callback gets code 1793 unless the current state maps to STOPPED. Otherwise
     * it sets STARTED and, only once the server accepts that, fetches the recording URL and
     * completes with it. Example: STOPPED, then SET_RECORDING_STATE STARTED, then getRecordingUrl,
     * then onCompleted(url).
     */
    public void startRecording(final MeetCallback<String> callback) {
        this.postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + this.sessionValid);
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "startRecording failed not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }

            Log.e("MxSessionProvider", "Start recording failed because of invalid session");
        } else {
            Log.w("MxSessionProvider", "startRecording callback=" + callback);
            if (SessionApi.RecordingState.fromValue(this.liveSession.getRecordingState()) != SessionApi.RecordingState.STOPPED && callback != null) {
                callback.onError(SdkError.fromCode(1793));
                return;
            }

            this.setRecordingState(SessionApi.RecordingState.STARTED, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    Log.e("MxSessionProvider", "Fail to start recording and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    if (callback != null) {
                        callback.onError(error);
                    }

                }

                @Override
                public void onCompleted(Void aVoid) {
                    Log.i("MxSessionProvider", "Start recording successfully!");

                    // A failure to fetch the URL is reported as code 1794 with the interactor's
                    // message, even though the state change before it succeeded.
                    MeetSessionProvider.this.liveSession.getRecordingUrl(new Callback<String>() {
                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e("MxSessionProvider", "Fail to get the recording url and error code is " + errorCode + ", error message is " + message);
                            if (callback != null) {
                                callback.onError(SdkError.withMessage(1794, message));
                            }
                        }

                        @Override
                        public void onSuccess(String url) {
                            Log.i("MxSessionProvider", "Get recording url successfully and url is " + url);
                            if (callback != null) {
                                callback.onCompleted(url);
                            }
                        }
                    });
                }

            });
        }
    }

    /**
     * Same guards as startRecording, then sends PAUSED; the current state is not checked here.
     */
    public void pauseRecording(final MeetCallback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + this.sessionValid);
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "pauseRecording failed because of not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }

            Log.e("MxSessionProvider", "Pause recording failed because of invalid session");
        } else {
            Log.w("MxSessionProvider", "pauseRecording callback=" + callback);
            this.setRecordingState(SessionApi.RecordingState.PAUSED, callback);
        }
    }

    /**
     * Same guards, then sends RESUMED; the current state is not checked here.
     */
    public void resumeRecording(final MeetCallback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + this.sessionValid);
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "resumeRecording failed because of not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }

            Log.e("MxSessionProvider", "Resume recording failed because of invalid session");
        } else {
            Log.w("MxSessionProvider", "resumeRecording callback=" + callback);
            this.setRecordingState(SessionApi.RecordingState.RESUMED, callback);
        }
    }

    /**
     * Same guards, then sends STOPPED; the current state is not checked here.
     */
    public void stopRecording(MeetCallback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + this.sessionValid);
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "stopRecording failed because of not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }

            Log.e("MxSessionProvider", "Stop recording failed because of invalid session");
        } else {
            Log.w("MxSessionProvider", "stopRecording callback=" + callback);
            this.setRecordingState(SessionApi.RecordingState.STOPPED, callback);
        }
    }

    /**
     * The only way to enable the guarded API; cleanup sets it back to false.
     */
    public void setSessionValid(boolean valid) {
        this.sessionValid = valid;
    }

    /**
     * Errors are only logged and success does nothing, so the caller learns of the result only
     * through later presenter events.
     */
    public void setPresenterTo(MeetParticipant2 toAssignee) {
        this.postServerLog("MxSessionProvider", "setPresenterTo participant=" + (toAssignee != null ? toAssignee.getName() : null));
        this.liveSession.setPresenter(toAssignee, new Callback<Boolean>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e("MxSessionProvider", "setPresenterTo code={},message={}", errorCode, message);
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
            }

        });
    }

    /**
     * Same pattern as setPresenterTo: errors go to the log only.
     */
    public void setHostTo(MeetParticipant2 newRoster) {
        this.postServerLog("MxSessionProvider", "setHostTo participant=" + (newRoster != null ? newRoster.getName() : null));
        this.liveSession.setHost(newRoster, new Callback<Boolean>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e("MxSessionProvider", "setHostTo code={},message={}", errorCode, message);
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
            }

        });
    }

    /**
     * Unlike setHostTo it reports its outcome to the callback, and it runs without the main-thread
     * or validity checks.
     */
    public void reclaimHost(MeetCallback<Void> callback) {
        this.postServerLog("MxSessionProvider", "reclaimHost ");
        this.liveSession.reclaimHost(new Callback<Boolean>() {
            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(SdkError.withMessage(errorCode, message));
                } else {
                    Log.e("MxSessionProvider", "reclaimHost onError code=" + errorCode + " message=" + message);
                }

            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    callback.onCompleted(null);
                }

            }
        });
    }

    /**
     * After cleanup nothing is sent and the callback is never called. The email, phone, audio-only
     * and mobile lists, the invitee info and the subject are passed to the interactor unchanged.
     */
    public void inviteToMeet3(List<String> userList, List<String> phoneNumList, List<String> auOnlyEmailList, List<String> auOnlyPhoneNumList, List<String> mobileNumList, Map<String, List<String>> inviteeInfo, String subject, MeetCallback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.inviteToMeet(userList, phoneNumList, auOnlyEmailList,auOnlyPhoneNumList,mobileNumList, inviteeInfo, subject, new Callback<Void> () {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.e("MxSessionProvider", "inviteToMeet() onError(), errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        // error 429 is reported as a completed invitation
                        if (errorCode == 429) {
                            callback.onCompleted(null);
                        } else {
                            callback.onError(SdkError.withMessage(errorCode, message));
                        }
                    }

                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.d("MxSessionProvider", "inviteToMeet() onCompleted");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                }
            });
        }

    }

    /**
     * Ignored once the interactor is gone.
     */
    public void updateSettings(RecordingUrlRequest request) {
        if (this.liveSession != null) {
            this.liveSession.updateSettings(request);
        }
    }

    /**
     * Ignored once the interactor is gone, and the callback is then never called.
     */
    public void updateRoster(SessionRoster rosterInfo, Callback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.updateRoster(rosterInfo, callback);
        }
    }

    /**
     * Leaves the meet for this user only: flags ending, shuts down every provider with
     * quitComponents, sets ignoreSessionEnd, detaches the save-files listener, then asks the
     * interactor to leave. Off the main thread it fails with code 5, on an invalid session with
     * code 259.
     */
    public void quitSession(MeetCallback<Void> callback) {
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "quitSession failed because of not in main thread");
        } else {
            this.postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + this.sessionValid);
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onError(SdkError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Quit session failed because of invalid session");
            } else {
                Log.w("MxSessionProvider", "quitSession callback=" + callback);
                if (this.liveSession != null) {
                    this.ending = true;
                }

                // quitComponents runs before leaveMeet and also empties the components list, so
                // later connection events reach no provider.
                this.quitComponents();
                if (this.liveSession != null) {
                    this.postServerLog("MxSessionProvider", "quitSession callback=" + callback);
                    // Set before leaveMeet so that any onSessionEnded arriving from now on is not
                    // forwarded; the end is reported through completeEnd or the error branch below
                    // instead.
                    this.ignoreSessionEnd = true;
                    Log.i("MxSessionProvider", "quitSession: remove OnSaveMeetFilesListener");
                    this.liveSession.setOnSaveMeetFilesListener(null);
                    Log.i("MxSessionProvider", "quitSession: mIsEnding={}", this.ending);
                    this.liveSession.leaveMeet(new Callback<Boolean>() {
                        // Even a failed leave completes the caller's callback with null. Error
                        // code 3000, with the interactor still present, reports onSessionEndFailed
                        // with a MeetSessionInfo built with false (endSession builds it with
                        // true); any other code reports onSessionEnded as if the leave had worked.
                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                            MeetSessionProvider.this.ending = false;
                            if (MeetSessionProvider.this.endListener != null) {
                                if (liveSession != null && errorCode == 3000) {
                                    endListener.onSessionEndFailed(new MeetSessionInfo(false, System.currentTimeMillis(), liveSession.getSessionId()), errorCode, message);
                                } else {
                                    MeetSessionProvider.this.endListener.onSessionEnded();
                                }
                            }

                            if (callback != null) {
                                callback.onCompleted(null);
                            }

                        }

                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            Log.i("MxSessionProvider", "leaveMeet: completed");
                            MeetSessionProvider.this.ending = false;
                            MeetSessionProvider.this.completeEnd(callback);
                        }
                    });
                } else {
                    // With no interactor there is nothing to leave, so the end is reported at
                    // once.
                    this.completeEnd(callback);
                    Log.w("MxSessionProvider", "quitSession, session isn't in progress, don't leave session!");
                }

            }
        }
    }

    /**
     * Ends the meet through endSession instead of leaving it, after the main-thread (code 5) and
     * validity (code 259) checks.
     */
    public void forceEndSession(MeetCallback<Void> callback) {
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }

            Log.e("MxSessionProvider", "forceEndSession failed because of not in main thread");
        } else {
            this.postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + this.sessionValid);
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onError(SdkError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Force end session failed because of invalid session");
            } else {
                Log.i("MxSessionProvider", "forceEndSession start");
                this.endSession(callback);
            }
        }
    }

    public void setStateListener(SessionStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setEndListener(SessionLifeCycleListener endListener) {
        this.endListener = endListener;
    }

    /**
     * Final teardown: clears the flags, detaches the tracer hook, releases the interactor, then
     * resets every provider and drops sessionListener, endListener and the service. Providers get
     * cleanup here, not leave, so no leave requests go out from this method.
     */
    public void cleanup() {
        this.logByLevel(500, "cleanup");
        this.ending = false;
        this.sessionValid = false;
        this.setOnceJoinedAudio(false);
        this.setOnceJoinedVideo(false);
        // Detached before liveSession is nulled, since onServerLog forwards straight to the
        // interactor.
        MXTracer.setServerLogListener(null);
        if (this.liveSession != null) {
            this.liveSession.cleanup();
            this.liveSession = null;
        }

        // clearComponents removes and cleans each provider, and the clear that follows empties
        // anything still left in the list.
        this.clearComponents();
        this.components.clear();
        this.sessionListener = null;
        this.endListener = null;
        this.sdkConfig = null;
    }

    /**
     * MeetSessionManager.checkMainThread runs first, then a null callback or null options throw an
     * Exception before the validity check. Only one screen share provider may exist (code 514).
     * The provider is added to components and given its stop listener before init and startShare,
     * so a stop reported during startup still resets it.
     */
    public void startScreenShare(Object screenDataIntent, ScreenShareComponent.ScreenShareOptions screenShareOptions, final MeetCallback<ScreenShareComponent> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + this.sessionValid);
        MeetSessionManager.checkMainThread();
        if (callback != null && screenShareOptions != null) {
            if (!this.sessionValid) {
                callback.onError(SdkError.fromCode(259));
                Log.e("MxSessionProvider", "Start screen share failed because of invalid session");
            } else if (this.screenShareProvider != null) {
                callback.onError(SdkError.fromCode(514));
            } else {
                this.postServerLog("MxSessionProvider", "startScreenShare create Provider");
                this.screenShareProvider = new ScreenShareProvider(this.context, this.sdkConfig, this.liveSession);
                this.components.add(this.screenShareProvider);
                this.screenShareProvider.setStopListener(this::onScreenShareStartStopped);
                this.screenShareProvider.init();
                this.screenShareProvider.startShare(screenDataIntent, screenShareOptions, new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError error) {
                        // The half-built provider is removed and cleaned before the caller hears
                        // of the failure, so a retry is not refused with 514.
                        MeetSessionProvider.this.resetScreenShareProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to start screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        Log.e("MxSessionProvider", "Failed to start screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }

                    @Override
                    public void onCompleted(Void result) {
                        // The provider itself is handed back as the ScreenShareComponent.
                        callback.onCompleted(MeetSessionProvider.this.screenShareProvider);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Start screen share successfully");
                        Log.i("MxSessionProvider", "StartScreenShare successfully");
                    }

                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while start component!");
        }
    }

    /**
     * Same flow as startScreenShare, but joins an existing share without a capture intent and uses
     * the join stop listener.
     */
    public void joinScreenShare(ScreenShareComponent.ScreenShareOptions screenShareOptions, final MeetCallback<ScreenShareComponent> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + this.sessionValid);
        MeetSessionManager.checkMainThread();
        if (callback != null && screenShareOptions != null) {
            if (!this.sessionValid) {
                callback.onError(SdkError.fromCode(259));
                Log.e("MxSessionProvider", "Join screen share failed because of invalid session");
            } else if (this.screenShareProvider != null) {
                callback.onError(SdkError.fromCode(514));
            } else {
                this.postServerLog("MxSessionProvider", "joinScreenShare create Provider");
                this.screenShareProvider = new ScreenShareProvider(this.context, this.sdkConfig, this.liveSession);
                this.components.add(this.screenShareProvider);
                this.screenShareProvider.setStopListener(this::onScreenShareJoinStopped);
                this.screenShareProvider.init();
                this.screenShareProvider.joinShare(screenShareOptions, new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError error) {
                        MeetSessionProvider.this.resetScreenShareProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to join screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        Log.e("MxSessionProvider", "Failed to join screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }

                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(MeetSessionProvider.this.screenShareProvider);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Join screen share successfully");
                        Log.i("MxSessionProvider", "JoinScreenShare successfully");
                    }

                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Runs without the main-thread and null checks that the other join methods make, so callback
     * and stopListener must not be null. Only one co-browse provider may exist (code 2050). When
     * co-browse stops, the stop lambda resets the provider and then tells the caller's
     * stopListener.
     */
    public void startCoBrowse(CoBrowseComponent.CoBrowseOptions coBrowseOptions, CoBrowseComponent.CoBrowseStopListener stopListener, final MeetCallback<CoBrowseComponent> callback) throws Exception {
        this.postServerLog("MxSessionProvider", "startCoBrowse mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            callback.onError(SdkError.fromCode(259));
            Log.w("MxSessionProvider", "Start co-browse failed because of invalid session");
        } else {
            if (this.coBrowseProvider != null) {
                callback.onError(SdkError.fromCode(2050));
            } else {
                this.postServerLog("MxSessionProvider", "startCoBrowse create Provider");
                this.coBrowseProvider = new CoBrowseProvider(this.context, this.sdkConfig, this.liveSession);
                this.components.add(this.coBrowseProvider);
                this.coBrowseProvider.start(coBrowseOptions, error -> {
                    onCoBrowseStartStopped(stopListener,error);
                }, new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError error) {
                        MeetSessionProvider.this.resetCoBrowseProvider();
                        callback.onError(error);
                        String errorMsg = "Failed to start co-browse and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage();
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", errorMsg);
                        Log.e("MxSessionProvider", errorMsg);
                    }

                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(MeetSessionProvider.this.coBrowseProvider);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Start co-browse successfully");
                        Log.d("MxSessionProvider", "startCoBrowse successfully");
                    }

                });
            }
        }
    }

    /**
     * Mirrors startCoBrowse but calls join on the new provider and routes stops through
     * onCoBrowseJoinStopped.
     */
    public void joinCoBrowse(CoBrowseComponent.CoBrowseOptions coBrowseOptions, CoBrowseComponent.CoBrowseStopListener stopListener, final MeetCallback<CoBrowseComponent> callback) throws Exception {
        this.postServerLog("MxSessionProvider", "joinCoBrowse mSessionValid=" + this.sessionValid);

            if (!this.sessionValid) {
                callback.onError(SdkError.fromCode(259));
                Log.w("MxSessionProvider", "Join co-browse failed because of invalid session");
            } else {
                if (this.coBrowseProvider != null) {
                    callback.onError(SdkError.fromCode(2050));
                } else {
                    this.postServerLog("MxSessionProvider", "joinCoBrowse create Provider");
                    this.coBrowseProvider = new CoBrowseProvider(this.context, this.sdkConfig, this.liveSession);
                    this.components.add(this.coBrowseProvider);
                    this.coBrowseProvider.join(coBrowseOptions, error -> {
                        onCoBrowseJoinStopped(stopListener,error);
                    }, new MeetCallback<Void>() {
                        @Override
                        public void onError(MeetError error) {
                            MeetSessionProvider.this.resetCoBrowseProvider();
                            callback.onError(error);
                            String errorMsg = "Failed to join co-browse and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage();
                            MeetSessionProvider.this.postServerLog("MxSessionProvider", errorMsg);
                            Log.e("MxSessionProvider", errorMsg);
                        }

                        @Override
                        public void onCompleted(Void result) {
                            callback.onCompleted(MeetSessionProvider.this.coBrowseProvider);
                            MeetSessionProvider.this.postServerLog("MxSessionProvider", "Join co-browse successfully");
                            Log.d("MxSessionProvider", "joinCoBrowse successfully");
                        }

                    });
                }
            }
    }

    /**
     * Creates the VoIP audio provider, wires its left and roster listeners, then joins with the
     * requested mute state; code 1026 if audio is already joined, and an Exception when callback
     * or options are null.
     */
    public void joinAudioWithVoip(boolean audioMuted, AudioComponent.AudioOptions audioOptions, final MeetCallback<AudioComponent> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + audioMuted);
        MeetSessionManager.checkMainThread();
        if (callback != null && audioOptions != null) {
            if (!this.sessionValid) {
                callback.onError(SdkError.fromCode(259));
                Log.e("MxSessionProvider", "Join audio with voip failed because of invalid session");
            } else {
                if (this.audioProvider != null) {
                    callback.onError(SdkError.fromCode(1026));
                } else {
                    // Set before the join outcome is known and not cleared by resetVoipProvider,
                    // so a failed join still counts as joined once.
                    this.setOnceJoinedAudio(true);
                    this.logByLevel(500, "joinAudioWithVoip start");
                    this.audioProvider = new AudioProvider(this.context);
                    this.components.add(this.audioProvider);
                    this.audioProvider.init(this.sdkConfig, this.liveSession);
                    // When audio ends, onVoipLeft resets the provider and re-reports our own
                    // roster.
                    this.audioProvider.setOnLeftListener(this::onVoipLeft);
                    this.audioProvider.setRosterListener(new AudioProviderHelper.AudioRosterListener() {
                        // Maps each audio roster by rosterId to its session participant and
                        // re-reports it through onRosterUpdated, which reads its audio status from
                        // the provider. The loop stops if the provider has been reset meanwhile;
                        // an unknown id is logged by its ssrc.
                        @Override
                        public void onRostersUpdated(List<AudioRoster> rosters) {
                            if (liveSession == null) {
                                return;
                            }

                            MeetParticipant2 participant;
                            for (AudioRoster roster : rosters) {
                                if (audioProvider == null) {
                                    break;
                                }

                                participant = (SessionRoster) liveSession.getRosterById(roster.rosterId);
                                if (participant != null) {
                                    MeetSessionProvider.this.onRosterUpdated(participant);
                                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + participant.getName());
                                } else {
                                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + roster.ssrc);
                                }
                            }

                        }

                        // Matches departed audio rosters by ssrc. Our own ssrc clears our audio
                        // status directly, other ssrcs are looked up among the session rosters,
                        // and each one found is re-reported through onRosterUpdated, which then
                        // reads a fresh status from the provider.
                        @Override
                        public void onRostersLeft(List<AudioRoster> rosters) {
                            MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                            if (liveSession == null) {
                                return;
                            }

                            MeetParticipant2 participant;
                            for (AudioRoster roster : rosters) {
                                Log.d("MxSessionProvider", "mAudioProvider==" + audioProvider);
                                if (audioProvider == null) {
                                    break;
                                }

                                // Example: with our provider's ssrc 7, a leaving roster with ssrc
                                // 7 is this user, so getMyself is updated; ssrc 9 is looked up
                                // with getRosterBySsrc.
                                if (audioProvider.getSsrc() == roster.ssrc) {
                                    participant = liveSession.getMyself();
                                    ((SessionRoster)participant).setAudioComponentStatus((MeetParticipant2.ShareStatus)null);
                                } else {
                                    participant = (SessionRoster)liveSession.getRosterBySsrc(roster.ssrc);
                                }

                                if (participant != null) {
                                    MeetSessionProvider.this.onRosterUpdated(participant);
                                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + participant.getName());
                                }
                            }

                        }

                    });
                    AudioProviderHelper.AudioJoinOptions opts = new AudioProviderHelper.AudioJoinOptions();
                    // Only the muted flag of AudioJoinOptions is set; the other fields keep their
                    // defaults.
                    opts.muted = audioMuted;
                    this.audioProvider.join(opts, audioOptions, new MeetCallback<Void>() {
                        @Override
                        public void onError(MeetError error) {
                            MeetSessionProvider.this.resetVoipProvider();
                            callback.onError(error);
                            MeetSessionProvider.this.logByLevel(200, "Join audio failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        }

                        @Override
                        public void onCompleted(Void result) {
                            // Our own roster is re-reported once the join completes, so its audio
                            // status is read from the now-joined provider.
                            if (MeetSessionProvider.this.liveSession != null) {
                                SessionRoster myself = (SessionRoster)MeetSessionProvider.this.liveSession.getMyself();
                                MeetSessionProvider.this.onRosterUpdated(myself);
                            }

                            // The provider itself is handed back as the AudioComponent.
                            callback.onCompleted(MeetSessionProvider.this.audioProvider);
                            MeetSessionProvider.this.logByLevel(500, "Join audio with voip successfully");
                        }

                    });
                }
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * The chat provider is built from the service and interactor only; its quit callback resets
     * it. Code 1537 when chat is already joined, and an Exception when callback or options are
     * null.
     */
    public void joinChat(ChatComponent.ChatOptions activity, final MeetCallback<ChatComponent> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + this.sessionValid);
        MeetSessionManager.checkMainThread();
        if (callback != null && activity != null) {
            if (!this.sessionValid) {
                callback.onError(SdkError.fromCode(259));
                Log.e("MxSessionProvider", "Join chat failed because of invalid session");
            } else {
                if (this.chatProvider != null) {
                    callback.onError(SdkError.fromCode(1537));
                    this.logByLevel(200, "joinChat chat_already_in_progress");
                } else {
                    this.logByLevel(500, "joinChat start");
                    this.chatProvider = new ChatProviderImpl(this.sdkConfig, this.liveSession);
                    this.components.add(this.chatProvider);
                    this.chatProvider.setQuitCallback(this::onChatStopped);
                    this.chatProvider.joinChat(activity, new MeetCallback<Void>() {
                        @Override
                        public void onError(MeetError error) {
                            MeetSessionProvider.this.resetChatProvider();
                            callback.onError(error);
                            MeetSessionProvider.this.logByLevel(200, "joinChat failed");
                        }

                        @Override
                        public void onCompleted(Void result) {
                            callback.onCompleted(MeetSessionProvider.this.chatProvider);
                            MeetSessionProvider.this.logByLevel(500, "joinChat completed");
                        }

                    });
                }
            }
        } else {
            this.postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Same pattern as audio: onceJoinedVideo is set first, the provider is registered and
     * initialised, and its left listener resets it. Code 1282 when video is already joined.
     */
    public void joinVideo(VideoComponent.VideoOptions videoOptions, final MeetCallback<VideoComponent> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinVideo mSessionValid=" + this.sessionValid);
        MeetSessionManager.checkMainThread();
        if (callback != null && videoOptions != null) {
            if (!this.sessionValid) {
                callback.onError(SdkError.fromCode(259));
                Log.e("MxSessionProvider", "Join video failed because of invalid session");
            } else {
                if (this.videoProvider != null) {
                    callback.onError(SdkError.fromCode(1282));
                } else {
                    this.setOnceJoinedVideo(true);
                    this.logByLevel(500, "joinVideo start");
                    this.videoProvider = new VideoProvider(this.context);
                    this.components.add(this.videoProvider);
                    this.videoProvider.init(this.sdkConfig, this.liveSession);
                    this.videoProvider.setOnLeftListener(this::onVideoLeft);
                    this.videoProvider.join(videoOptions, new MeetCallback<Void>() {
                        @Override
                        public void onError(MeetError error) {
                            MeetSessionProvider.this.resetVideoProvider();
                            callback.onError(error);
                            MeetSessionProvider.this.logByLevel(200, "Failed to joinVideo and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        }

                        @Override
                        public void onCompleted(Void result) {
                            callback.onCompleted(MeetSessionProvider.this.videoProvider);
                            MeetSessionProvider.this.logByLevel(500, "joinVideo successfully");
                        }

                    });
                }
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Sends one DTMF character through the audio provider; without audio joined it only logs a
     * warning, and the result is only logged either way.
     */
    public void sendDtmfCode(char value) {
        Log.i("MxSessionProvider", "sendDtmfCode: code={}", value);
        if (this.audioProvider != null) {
            this.audioProvider.sendDtmf(value, new MeetCallback<Boolean>() {
                @Override
                public void onError(MeetError error) {
                    Log.e("MxSessionProvider", "sendDTMF: error={}", error);
                }

                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i("MxSessionProvider", "sendDTMF: completed");
                }
            });
        } else {
            Log.w("MxSessionProvider", "sendDtmfCode: audio provider is invalid");
        }

    }

    /**
     * Joins file presentation; code 769 when a presentation provider already exists. The sharing
     * callback resets the provider when the presentation stops.
     */
    public void joinTalvaVia(TalvaViaComponent.TalvaViaOptions listen, final MeetCallback<TalvaViaComponent> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinTalvaVia mSessionValid=" + this.sessionValid);
        MeetSessionManager.checkMainThread();
        Log.i("MxSessionProvider", "joinTalvaVia listener=" + listen);
        if (callback != null && listen != null) {
            if (!this.sessionValid) {
                callback.onError(SdkError.fromCode(259));
                Log.e("MxSessionProvider", "Join file presenting failed because of invalid session");
            } else if (this.talvaViaProvider != null) {
                callback.onError(SdkError.fromCode(769));
            } else {
                this.talvaViaProvider = new TalvaViaProviderImpl(this.context, this.sdkConfig, this.liveSession);
                this.components.add(this.talvaViaProvider);
                this.talvaViaProvider.setSharingCallback(this::onTalvaViaStopped);
                this.talvaViaProvider.init();
                this.talvaViaProvider.joinShare(listen, new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError error) {
                        MeetSessionProvider.this.resetTalvaViaProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to join File presenting and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        Log.e("MxSessionProvider", "Failed to join File presenting and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }

                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(MeetSessionProvider.this.talvaViaProvider);
                        Log.i("MxSessionProvider", "JoinTalvaVia successfully");
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "JoinTalvaVia successfully");
                    }

                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Turns on the interactor's save-meet-files handler and reports success at once; after cleanup
     * nothing happens and the callback is not called.
     */
    public void setFileSaveCallback(Callback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.notifySaveMeetFilesHandler(true);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Counterpart that turns the handler off, with the same behaviour after cleanup.
     */
    public void clearSaveFilesCallback(Callback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.notifySaveMeetFilesHandler(false);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Completes the join begun by joinSession only once, because the stored callback is cleared;
     * later ready events only post the user info.
     */
    @Override
    public void onSessionReady(String sessionId) {
        if (this.sessionKeyCallback != null) {
            this.sessionKeyCallback.onCompleted(sessionId);
            this.sessionKeyCallback = null;
        }

        this.logUserInfo();
    }

    /**
     * Forwarded to both listeners only when this side has not itself quit or ended the meet;
     * otherwise those paths report the end.
     */
    @Override
    public void onSessionEnded() {
        Log.w("MxSessionProvider", "onSessionEnded");
        this.postServerLog("MxSessionProvider", "onSessionEnded ");
        if (!this.ignoreSessionEnd) {
            if (this.sessionListener != null) {
                this.sessionListener.onSessionEnded(this);
            }

            if (this.endListener != null) {
                this.endListener.onSessionEnded();
            }

        }
    }

    /**
     * Forwards to the app first, then to every active provider in join order.
     */
    @Override
    public void onDisconnected() {
        this.postServerLog("MxSessionProvider", "onSessionDisconnected ");
        if (this.sessionListener != null) {
            this.sessionListener.onSessionDisconnected(this);
        }

        Iterator iterator = this.components.iterator();

        while(iterator.hasNext()) {
            SessionComponent component = (SessionComponent)iterator.next();
            component.onDisconnected();
        }

    }

    /**
     * Same fan-out as onDisconnected, for reconnection.
     */
    @Override
    public void onReconnected() {
        this.postServerLog("MxSessionProvider", "onSessionReconnected ");
        if (this.sessionListener != null) {
            this.sessionListener.onSessionReconnected(this);
        }

        Iterator iterator = this.components.iterator();

        while(iterator.hasNext()) {
            SessionComponent component = (SessionComponent)iterator.next();
            component.onReconnected();
        }

    }

    /**
     * After the app and providers hear of the timeout, endListener is told the session ended;
     * sessionListener does not get onSessionEnded here.
     */
    @Override
    public void onReconnectingTimeout() {
        this.postServerLog("MxSessionProvider", "onSessionReconnectingTimeout ");
        if (this.sessionListener != null) {
            this.sessionListener.onSessionReconnectingTimeout(this);
        }

        Iterator iterator = this.components.iterator();

        while(iterator.hasNext()) {
            SessionComponent component = (SessionComponent)iterator.next();
            component.onReconnectingTimeout();
        }

        if (this.endListener != null) {
            this.endListener.onSessionEnded();
        }

    }

    /**
     * Only stateListener hears of expiry; nothing is cleaned up here.
     */
    @Override
    public void onExpired() {
        Log.w("MxSessionProvider", "onSessionExpired");
        this.postServerLog("MxSessionProvider", "onSessionExpired ");
        if (this.stateListener != null) {
            this.stateListener.onSessionExpired(this);
        }

    }

    /**
     * Forwarded only the first time after initSdk. If no state listener is set yet the flag stays
     * false, so the first update after setStateListener is still delivered.
     */
    @Override
    public void onSessionUpdated() {
        this.postServerLog("MxSessionProvider", "onSessionUpdated mIsMeetInfoUpdated=" + this.meetInfoUpdated);
        Log.w("MxSessionProvider", "onSessionUpdated");
        if (this.stateListener != null && !this.meetInfoUpdated) {
            this.stateListener.onSessionUpdated(this);
            this.meetInfoUpdated = true;
        }

    }

    /**
     * Every tick is forwarded with no filtering.
     */
    @Override
    public void onElapsedTime(long timeInSeconds) {
        this.postServerLog("MxSessionProvider", "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        if (this.stateListener != null) {
            this.stateListener.onSessionTimeElapsed(this, timeInSeconds);
        }

    }

    /**
     * The raw state is converted the same way as in getRecordingStatus before reaching the app.
     */
    @Override
    public void onRecordStateChanged(int state) {
        this.postServerLog("MxSessionProvider", "onSessionRecordStateChanged state=" + state);
        if (this.sessionListener != null) {
            this.sessionListener.onRecordingStateChanged(this, this.convertRecordingState(state));
        }

    }

    /**
     * Reads the lock state fresh from the interactor, which must still be present when this fires.
     */
    @Override
    public void onLockStatusChanged() {
        if (this.sessionListener != null) {
            this.sessionListener.onMeetLockChanged(this.liveSession.isMeetLocked());
        }

    }

    /**
     * The file presentation provider, when present, is also told about the change.
     */
    @Override
    public void onPresenterChanged() {
        this.postServerLog("MxSessionProvider", "onPresenterChanged ");
        // A presenter change pauses the app's view, and the file presentation is told about the
        // change. onHostChanged later resumes it.
        if (this.presenterListener != null) {
            this.presenterListener.onSessionPaused();
        }

        if (this.talvaViaProvider != null) {
            this.talvaViaProvider.onPresenterChanged();
        }

    }

    @Override
    public void onHostChanged() {
        this.postServerLog("MxSessionProvider", "onPresenterChanged ");
        if (this.presenterListener != null) {
            this.presenterListener.onSessionResumed();
        }

    }

    /**
     * Uses the action roster id to tell whether this user started the component, then decides
     * whether the app should hear of it. getMyself is dereferenced directly, so this needs a live
     * interactor with a known own roster.
     */
    @Override
    public void onComponentStarted(ComponentType type) {
        MeetParticipant2 mySelf = this.liveSession.getMyself();
        String actionRosterId = this.liveSession.getActionRosterId();
        boolean isMySelf = TextUtils.equals(mySelf.getRosterId(), actionRosterId);
        Log.d("MxSessionProvider", "onComponentStarted actionRosterId = {} isMyself = {}", actionRosterId, isMySelf);
        // notify only when this session has not joined the component yet
        boolean isToNotify = false;
        // Example: video starts while videoProvider is null, so isToNotify is true; with a joined
        // video provider it is false.
        switch(type) {
            case Audio:
                isToNotify = this.audioProvider == null;
                break;
            case Video:
                isToNotify = this.videoProvider == null;
                break;
            case ScreenShare:
                isToNotify = this.screenShareProvider == null;
                break;
            case TalvaVia:
                isToNotify = this.talvaViaProvider == null;
                break;
            case Chat:
                isToNotify = this.chatProvider == null;
                break;
            case CoBrowse:
                isToNotify = this.coBrowseProvider == null;
        }

        // When a file presentation is active locally and the server reports a component started by
        // another roster, the local presentation is stopped and dropped. The start is then always
        // reported, even if it was filtered out above. Example: mySelf roster id "r1", action
        // roster "r2", talvaViaProvider set: stopShare, reset, notify.
        if (this.talvaViaProvider != null && !isMySelf) {
            Log.d("MxSessionProvider", "onComponentStarted: not start by me, stop it.");
            this.talvaViaProvider.stopShare();
            this.resetTalvaViaProvider();
            isToNotify = true;
        }

        if (this.sessionListener != null && isToNotify) {
            this.sessionListener.onComponentStarted(this, type);
        }

    }

    /**
     * A co-browse stop from the server drops the local provider without sending a leave.
     * sessionListener is called without a null check.
     */
    @Override
    public void onComponentStopped(ComponentType type) {
        if (type == ComponentType.CoBrowse) {
            this.resetCoBrowseProvider();
        }

        this.sessionListener.onComponentStopped(this, type);
    }

    /**
     * Before forwarding, the participant's audio status is recomputed from the audio provider, or
     * cleared when audio is not joined; the participant must be a SessionRoster, and a null one is
     * forwarded as it is.
     */
    @Override
    public void onRosterUpdated(MeetParticipant2 participant) {
        this.postServerLog("MxSessionProvider", "onRosterUpdate participant=" + (participant != null ? participant.getName() : null));
        Log.d("MxSessionProvider", "onRosterUpdate participant=" + participant);
        if (participant != null) {
            this.updateVoipStatus((SessionRoster)participant);
        }

        if (this.sessionListener != null) {
            this.sessionListener.onRosterUpdate(this, participant);
        }

    }

    /**
     * Forwarded without touching audio status.
     */
    @Override
    public void onRosterLeft(MeetParticipant2 participant) {
        this.postServerLog("MxSessionProvider", "onRosterLeft participant=" + (participant != null ? participant.getName() : null));
        Log.d("MxSessionProvider", "onRosterLeft participant=" + participant);
        if (this.sessionListener != null) {
            this.sessionListener.onRosterLeft(this, participant);
        }

    }

    /**
     * Like onRosterUpdated, the newcomer's audio status is refreshed before it is forwarded.
     */
    @Override
    public void onRosterEntered(MeetParticipant2 participant) {
        this.postServerLog("MxSessionProvider", "onRosterEnter participant=" + (participant != null ? participant.getName() : null));
        Log.d("MxSessionProvider", "onRosterEnter participant=" + participant);
        if (participant != null) {
            this.updateVoipStatus((SessionRoster)participant);
        }

        if (this.sessionListener != null) {
            this.sessionListener.onRosterEnter(this, participant);
        }

    }

    /**
     * Shared success tail of quitSession and endSession: endListener first, then the caller's
     * callback with null.
     */
    private void completeEnd(MeetCallback<Void> callback) {
        if (this.endListener != null) {
            this.endListener.onSessionEnded();
        }

        if (callback != null) {
            callback.onCompleted(null);
        }

    }

    /**
     * The status comes from the audio provider, keyed by roster id; without audio it is set to
     * null so no audio state remains on the roster.
     */
    private void updateVoipStatus(SessionRoster participant) {
        Log.d("MxSessionProvider", "updateVoipStatusFromComponent according to mAudioProvider=" + this.audioProvider);
        MeetParticipant2.ShareStatus newStatus;
        if (this.audioProvider != null) {
            newStatus = this.audioProvider.getShareStatus(participant.getRosterId());
            this.postServerLog("MxSessionProvider", "updateVoipStatusFromComponent newStatus=" + newStatus);
            participant.setAudioComponentStatus(newStatus);
        } else {
            participant.setAudioComponentStatus((MeetParticipant2.ShareStatus)null);
        }

    }

    /**
     * Collapses SessionApi states to three public ones: STOPPED to None, STARTED or RESUMED to
     * Started, PAUSED to Paused, anything else to None. Example: RESUMED becomes Started.
     */
    private MeetSession2.RecordingState convertRecordingState(int state) {
        if (SessionApi.RecordingState.fromValue(state) == SessionApi.RecordingState.STOPPED) {
            return MeetSession2.RecordingState.None;
        } else if (SessionApi.RecordingState.fromValue(state) != SessionApi.RecordingState.RESUMED && SessionApi.RecordingState.fromValue(state) != SessionApi.RecordingState.STARTED) {
            return SessionApi.RecordingState.fromValue(state) == SessionApi.RecordingState.PAUSED ? MeetSession2.RecordingState.Paused : MeetSession2.RecordingState.None;
        } else {
            return MeetSession2.RecordingState.Started;
        }
    }

    /**
     * Order is video, chat, audio, screen share, file presentation, co-browse; each reset does
     * nothing when its provider is already null.
     */
    private void clearComponents() {
        Log.w("MxSessionProvider", "clearComponentsBeforeFinish");
        this.postServerLog("MxSessionProvider", "clearComponentsBeforeFinish ");
        this.resetVideoProvider();
        this.resetChatProvider();
        this.resetVoipProvider();
        this.resetScreenShareProvider();
        this.resetTalvaViaProvider();
        this.resetCoBrowseProvider();

    }

    /**
     * Every reset helper works the same way: remove the provider from components, call its
     * cleanup, null the field, so a later join can build a fresh one.
     */
    private void resetChatProvider() {
        if (this.chatProvider != null) {
            this.components.remove(this.chatProvider);
            this.chatProvider.cleanup();
            this.chatProvider = null;
        }

    }

    private void resetVideoProvider() {
        Log.i("MxSessionProvider", "resetVideoProvider mVideoProvider=" + this.videoProvider);
        if (this.videoProvider != null) {
            this.components.remove(this.videoProvider);
            this.videoProvider.cleanup();
            this.videoProvider = null;
        }

    }

    private void resetVoipProvider() {
        Log.w("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        this.postServerLog("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        if (this.audioProvider != null) {
            this.components.remove(this.audioProvider);
            this.audioProvider.cleanup();
            this.audioProvider = null;
        }

    }

    private void resetTalvaViaProvider() {
        Log.i("MxSessionProvider", "resetFileShareProvider mTalvaViaProvider=" + this.talvaViaProvider);
        if (this.talvaViaProvider != null) {
            this.components.remove(this.talvaViaProvider);
            this.talvaViaProvider.cleanup();
            this.talvaViaProvider = null;
        }

    }

    private void resetScreenShareProvider() {
        Log.i("MxSessionProvider", "resetScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        if (this.screenShareProvider != null) {
            this.components.remove(this.screenShareProvider);
            this.screenShareProvider.cleanup();
            this.screenShareProvider = null;
        }

    }

    private void resetCoBrowseProvider() {
        Log.d("MxSessionProvider", "resetCoBrowseProvider mCoBrowseProvider=" + this.coBrowseProvider);
        if (this.coBrowseProvider != null) {
            this.components.remove(this.coBrowseProvider);
            this.coBrowseProvider.cleanup();
            this.coBrowseProvider = null;
        }

    }

    /**
     * Sends SET_RECORDING_STATE with the state's numeric value for the session's binder; the
     * interactor must still be present. The requested state is passed on to the handler so it can
     * mirror it onto co-browse.
     */
    private void setRecordingState(SessionApi.RecordingState state, final MeetCallback<Void> callback) {
        ApiRequest request = new ApiRequest("SET_RECORDING_STATE");
        request.setBinderId(this.liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.addArgument("state", state.getValue());
        this.sdkConfig.startRequestAsync(request, (apiResponse, error) -> this.handleRecordingStateResponse(callback, state, apiResponse, error));
    }

    /**
     * Always posts to the server log; locally 200 logs as error, 300 as warning, 400 as info, 500
     * as debug, and any other level is not logged locally.
     */
    private void logByLevel(int level, String message) {
        this.postServerLog("MxSessionProvider", message);
        switch(level) {
            case 200:
                Log.e("MxSessionProvider", message);
                break;
            case 300:
                Log.w("MxSessionProvider", message);
                break;
            case 400:
                Log.i("MxSessionProvider", message);
                break;
            case 500:
                Log.d("MxSessionProvider", message);
        }

    }

    /**
     * Drops co-browse first, then asks the interactor to end the meet; the other providers stay in
     * place, unlike quitSession, which shuts them all down.
     */
    private void endSession(MeetCallback<Void> callback) {
        this.resetCoBrowseProvider();
        if (this.liveSession != null) {
            this.postServerLog("MxSessionProvider", "endSession callback=" + callback);
            this.ignoreSessionEnd = true;
            this.ending = true;
            Log.i("MxSessionProvider", "endSession: remove OnSaveMeetFilesListener");
            this.liveSession.setOnSaveMeetFilesListener(null);
            Log.i("MxSessionProvider", "endSession: mIsEnding={}", this.ending);
            this.liveSession.endMeet(new Callback<Boolean>() {
                // A failed end reports onSessionEndFailed with a MeetSessionInfo built with true
                // and passes the error to the callback; unlike quitSession the failure is not
                // turned into a completion.
                @Override
                public void onError3(int errorCode, String message) {
                    Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    MeetSessionProvider.this.ending = false;
                    if (MeetSessionProvider.this.endListener != null) {
                        endListener.onSessionEndFailed(new MeetSessionInfo(true, System.currentTimeMillis(), liveSession.getSessionId()), errorCode, message);
                    }

                    if (callback != null) {
                        callback.onError(SdkError.withMessage(errorCode, message));
                    }

                }

                @Override
                public void onSuccess(Boolean aBoolean) {
                    Log.i("MxSessionProvider", "endMeet: completed");
                    MeetSessionProvider.this.ending = false;
                    MeetSessionProvider.this.completeEnd(callback);
                }
            });
        } else {
            this.completeEnd(callback);
            Log.w("MxSessionProvider", "endSession, session isn't in progress!");
        }

    }

    /**
     * Each provider is asked to leave or quit without a callback and its field is dropped without
     * cleanup, except co-browse, which also gets cleanup. Clearing components removes them all
     * from the event fan-out.
     */
    private void quitComponents() {
        this.postServerLog("MxSessionProvider", "quitComponents");
        if (this.chatProvider != null) {
            this.chatProvider.quitChat(null);
            this.chatProvider = null;
        }

        if (this.audioProvider != null) {
            this.audioProvider.leave(null);
            this.audioProvider = null;
        }

        if (this.videoProvider != null) {
            this.videoProvider.leave(null);
            this.videoProvider = null;
        }

        if (this.screenShareProvider != null) {
            this.screenShareProvider.leave(null);
            this.screenShareProvider = null;
        }

        if (this.talvaViaProvider != null) {
            this.talvaViaProvider.quitShare(null);
            this.talvaViaProvider = null;
        }

        if (this.coBrowseProvider != null) {
            this.coBrowseProvider.leave(null);
            this.coBrowseProvider.cleanup();
            this.coBrowseProvider = null;
        }

        this.components.clear();
        this.chatProvider = null;
        this.audioProvider = null;
        this.videoProvider = null;
        this.talvaViaProvider = null;
    }

    /**
     * The chat, file presentation, screen share and video stop handlers each just reset their
     * provider.
     */
    private void onChatStopped() {
        this.resetChatProvider();
    }

    private void onTalvaViaStopped() {
        Log.w("MxSessionProvider", "onTalvaViaStopped");
        this.resetTalvaViaProvider();
    }

    /**
     * Screen share has separate handlers for the start and join paths with the same body.
     */
    private void onScreenShareStartStopped() {
        Log.w("MxSessionProvider", "onScreenShareStopped");
        this.postServerLog("MxSessionProvider", "onScreenShareStopped");
        this.resetScreenShareProvider();
    }

    private void onScreenShareJoinStopped() {
        Log.w("MxSessionProvider", "onScreenShareStopped");
        this.postServerLog("MxSessionProvider", "onScreenShareStopped");
        this.resetScreenShareProvider();
    }

    private void onVideoLeft(VideoComponent videoComponent) {
        this.postServerLog("MxSessionProvider", "onVideoLeft");
        this.resetVideoProvider();
    }

    /**
     * Resetting first means a new audio join is accepted straight away.
     */
    private void onVoipLeft(AudioComponent voipComponent) {
        this.postServerLog("MxSessionProvider", "onVoipLeft");
        this.resetVoipProvider();
        // The provider is already null here, so this update clears our own audio status. getMyself
        // returns null when the session is invalid, and onRosterUpdated accepts null.
        this.onRosterUpdated(this.getMyself());
    }

    /**
     * The provider is reset before the caller's listener runs, so the listener can start or join
     * co-browse again at once without getting code 2050.
     */
    private void onCoBrowseJoinStopped(CoBrowseComponent.CoBrowseStopListener listener, MeetError arg) {
        this.resetCoBrowseProvider();
        listener.onStopped(arg);
    }

    private void onCoBrowseStartStopped(CoBrowseComponent.CoBrowseStopListener listener, MeetError arg) {
        this.resetCoBrowseProvider();
        listener.onStopped(arg);
    }

    /**
     * Logging helper used throughout; once the interactor is gone it only writes a local error.
     */
    public void postServerLog(String tag, String message) {
        if (this.liveSession != null) {
            this.liveSession.postServerLog(tag, message);
        } else {
            Log.e("MxSessionProvider", "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }

    }

    /**
     * The interactor gets this object as both session and roster listener in init, and as
     * presenter listener separately; the update flag is cleared so the first onSessionUpdated is
     * forwarded.
     */
    private void initSdk(BinderService sdkConfig) {
        Log.w("MxSessionProvider", "init sdk=" + sdkConfig);
        this.sdkConfig = sdkConfig;
        this.liveSession = new LiveSessionInteractorImpl();
        this.liveSession.init(sdkConfig, this, this);
        this.liveSession.setPresenterListener(this);
        this.meetInfoUpdated = false;
        // Routes every tracer server log through onServerLog to the interactor; cleanup removes
        // this hook before the interactor is released.
        MXTracer.setServerLogListener((tag, level, message) -> {
            this.onServerLog(tag, level, message);
        });
    }

    private void onServerLog(String tag, int level, String message) {
        this.liveSession.postServerLog(tag, message);
    }

    /**
     * Posts our roster id and host, presenter and guest flags once the session is ready; it is
     * skipped when the interactor or our own roster is missing.
     */
    private void logUserInfo() {
        if (this.liveSession == null) {
            return;
        }
        SessionRoster mySelf = (SessionRoster) this.liveSession.getMyself();
        if (mySelf == null) {
            return;
        }
        this.postServerLog("User Info", "rosterId:" + mySelf.getRosterId() + " isHost:" + mySelf.isHost() + " isPresenter:" + mySelf.isPresenter() + " isGuest:" + mySelf.isGuest());
    }

    /**
     * Returns the interactor itself, which is null after cleanup.
     */
    @Override
    public LiveSessionInteractor getSessionInteractor() {
        return this.liveSession;
    }

    /**
     * Success completes with null; a failed response gives an SdkError with the server's code and
     * message. A response that is neither success nor failure settles nothing, and without a
     * callback the outcome is only logged.
     */
    private static void handleMutePeersResponse(MeetCallback callback, ApiResponse response, String error) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            } else {
                Log.i("MxSessionProvider", "Mute peers successfully");
            }
        } else if (response.isFailed()) {
            if (callback != null) {
                callback.onError(SdkError.withMessage(response.getErrorCode(), response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "Failed to mute peers and error code is" + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            }
        }
    }

    /**
     * Same mapping as handleMutePeersResponse, for unmute.
     */
    private static void handleUnmutePeersResponse(MeetCallback callback, ApiResponse response, String error) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            } else {
                Log.i("MxSessionProvider", "unmutePeers successfully");
            }
        } else if (response.isFailed()) {
            if (callback != null) {
                callback.onError(SdkError.withMessage(response.getErrorCode(), response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            }
        }
    }

    /**
     * Same mapping as the mute handlers, but it is an instance method so it can also post the
     * outcome to the server log.
     */
    private void handleMuteAllResponse(MeetCallback callback, ApiResponse response, String error) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            } else {
                Log.i("MxSessionProvider", "muteAllPeers successfully");
            }

            this.postServerLog("MxSessionProvider", "muteAllPeers successfully going through BIZ Server ");
        } else if (response.isFailed()) {
            Log.e("MxSessionProvider", "onResponse, fail to muteAllPeers...");
            this.postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
            if (callback != null) {
                callback.onError(SdkError.withMessage(response.getErrorCode(), response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            }
        }

    }

    /**
     * On success the callback completes first; then, if co-browse is active and the interactor
     * reports a nonzero recording state, STARTED or RESUMED starts co-browse recording and PAUSED
     * or STOPPED stops it. A failure reports code 1795 with the server's message instead of the
     * server's code.
     */
    private void handleRecordingStateResponse(MeetCallback callback, SessionApi.RecordingState state, ApiResponse response, String error) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            }

            if (this.coBrowseProvider != null && this.isRecordingReady()) {
                switch(state) {
                    case STARTED:
                    case RESUMED:
                        this.coBrowseProvider.startRecording(null);
                        break;
                    case PAUSED:
                    case STOPPED:
                        this.coBrowseProvider.stopRecording(null);
                }
            }
        } else if (response.isFailed()) {
            this.postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
            Log.e("MxSessionProvider", "Failed to set recording status and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            if (callback != null) {
                callback.onError(SdkError.withMessage(1795, response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "setRecordingState failed. response=" + response);
            }
        }

    }
}
