/*
 * Keeps the client-side state of one live meeting and turns server responses and session events
 * into listener calls. startMeet, or joinMeet through queryMeet and QueryMeetCallback, sends the
 * request. parseSessionResponse then records the binder and session ids, and subscribeSession
 * wires the event subscriber and the chat list. The ready event later starts the roster and page
 * subscriptions, whose responses update rosterMap, pageMap, pageList and fileMap before the
 * PageListener, RosterListener and PresenterListener callbacks fire, so listeners can read the new
 * state. Most action methods send one ApiRequest through binderService and report to a Callback,
 * while ServerLogPolicy decides whether postServerLog sends anything. init must come first and
 * cleanup ends the subscriptions.
 */
package com.belrazo.binder.model.interactor;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.util.Log;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.payload.TaggedPayload;
import rpc.BinderService;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveSessionInteractorImpl implements LiveSessionInteractor {
    final static String TAG = LiveSessionInteractorImpl.class.getSimpleName();

    /**
     * Set by init and null before it; the getters that check it return false, null or an empty
     * string instead of calling into it.
     */
    private BinderService binderService;
    private BinderEntity binderEntity;
    /**
     * binderId and sessionId come from the board_id and meet_key of the last successful start or
     * join response. Until one arrives, most getters return null or defaults and postServerLog
     * returns without sending.
     */
    private String binderId;
    private String sessionId;
    /**
     * Ids of the current roster, page and chat list subscriptions. The roster and page ids are
     * replaced each time those lists are resubscribed, while the chat id is created once in init
     * and reused.
     */
    private String rosterRequestId;
    private String pagesRequestId;
    private String chatRequestId;

    /**
     * myRoster holds the last result of getMyself; presenterRoster is the object
     * getPresenterRoster keeps returning until the presenter value names a different participant.
     */
    private SessionRoster myRoster;
    private MeetParticipant2 presenterRoster;

    /**
     * Created on the first subscribeEvents call, reused by later calls and dropped by cleanup.
     */
    private SessionEventSubscriber sessionEventSubscriber;
    /**
     * Holds pages in arrival order and mirrors pageMap for every add and remove path except
     * getSharingPage, which puts into pageMap only. pageMap can therefore hold a page that
     * getPageEntities() does not return.
     */
    private final List<EntityBase> pageList = new ArrayList<EntityBase>();

    //sharing page
    private Page sharingPage = null;

    /**
     * A plain list: setPageListener appends too, so a listener registered twice is called twice,
     * and cleanup leaves these listeners in place.
     */
    private List<PageListener> pageListeners = new ArrayList<>();

    private boolean screenShareStarted;
    private boolean videoConfStarted;
    private boolean audioConfStarted;
    private boolean videoComponentStarted;//true while another participant has the camera on
    private boolean audioComponentStarted;//true while another participant shares or uses audio
    private boolean chatStarted;

    private String coBrowsePageId;//page id for co-browse

    private LiveSessionListener liveSessionListener;
    private RosterListener rosterListener;
    private PresenterListener presenterListener;
    private SaveMeetFilesListener saveMeetFilesListener;
    private SaveMeetFilesHandler saveMeetFilesHandler;
    /**
     * new Handler() binds to the looper of the thread that constructs this object; postServerLog
     * posts log sends here when called off the main thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * Keyed by participant id (getParticipantId), not by the roster item id that server events
     * carry; SessionRoster.findRosterId maps the latter to the former before each lookup.
     */
    private HashMap<String, MeetParticipant2> rosterMap = new HashMap<>();

    /**
     * The LinkedHashMap keeps files in insertion order, which getFiles returns. pageMap is a
     * HashMap, so loops over its values, as in removeOverduePages, have no defined order.
     */
    private final Map<String, Document2> fileMap;
    private final Map<String, Page> pageMap;

    /**
     * Decides whether postServerLog sends anything; it starts undecided, which counts as enabled.
     */
    private final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();

    public LiveSessionInteractorImpl() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        fileMap = new LinkedHashMap<>();
        pageMap = new HashMap<>();
    }

    private void refreshServerLogPolicy() {
        // Counts participants whose invite response is JOINED and passes the count minus one as
        // this client's roster index; three joined participants give index 2. With none joined no
        // index is set. setRosterIndex keeps only the first value it gets, so later refreshes
        // change only the host and presenter flags.
        int rosterIndex = 0;
        Collection<MeetParticipant2> participantList = rosterMap.values();
        for (MeetParticipant2 roster : participantList) {
            // The cast assumes every rosterMap value is a SessionRoster, which holds for all
            // entries this class creates.
            if (((SessionRoster) roster).getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
                rosterIndex++;
            }
        }
        if (rosterIndex > 0) {
            serverLogPolicy.setRosterIndex(rosterIndex - 1);
        }
        serverLogPolicy.setHost(isHost());
        serverLogPolicy.setPresenter(isPresenter());
    }

    private void onRosterUpdated(String rosterItemId) {
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterItemId);
        // An unknown participant is wrapped in a fresh SessionRoster for the listener call only;
        // it is not added to rosterMap.
        String participantId = SessionRoster.findRosterId(binderService, binderId, rosterItemId);
        MeetParticipant2 participant = rosterMap.get(participantId);
        if (participant != null) {
            Log.d(TAG, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterItemId);
            participant = new SessionRoster(binderService, binderId, rosterItemId);
        }
        // getMyself here can insert this client's own roster into rosterMap as a side effect.
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyself().getParticipantId());

        // Media flags are recomputed before the roster listener runs, so PresenterListener hears
        // of newly started video or audio first.
        checkVideoAudioStatus();

        if (rosterListener != null) {
            rosterListener.onRosterUpdated(participant);
        }
        postServerLog(TAG, "onRosterUpdated participant=" + participant.getName() + " participant count=" + rosterMap.size());
    }

    private void onFilesDeleted(List<Document2> entities) {
        // Each file leaves fileMap before listeners hear of it, so a listener calling getFiles no
        // longer sees it. When reached from handlePagesUpdate the file was removed there already,
        // so the removal here changes nothing.
        for (Document2 file : entities) {
            fileMap.remove(file.getId());
            for (PageListener listener : pageListeners) {
                listener.onFileDeleted(file);
            }
        }
    }

    private void onChatMessagesResponse(ResponseData responseData) {
        List<ResponseData> comments = responseData.getList("comments");
        // Only the first non-empty comments list starts the Chat component; nothing in this class
        // clears chatStarted, so this fires at most once per instance.
        if (!chatStarted && comments != null && comments.size() != 0) {
            if (presenterListener != null) {
                presenterListener.onComponentStarted(MeetSession2.ComponentType.Chat);
            }
            chatStarted = true;
        }
    }

    private void logAction(String msg) {
        postServerLog(TAG, msg);
    }

    private void onFilesUpdated(List<Document2> entities) {
        for (Document2 file : entities) {
            fileMap.put(file.getId(), file);
            for (PageListener listener : pageListeners) {
                listener.onFileUpdated(file);
            }
        }
    }

    private void parseSessionResponse(ResponseData responseData) {
        // Replaces binderId, sessionId and binderEntity with the start or join response's values;
        // every later request addresses the meet through these fields.
        binderId = responseData.getString("board_id");
        binderEntity = new BinderEntity();
        binderEntity.setObjectId(binderId);
        sessionId = responseData.getString("meet_key");
        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + sessionId);
    }

    private boolean isCoBrowsing() {
        // Read from binderService on each call, so onPageChanged and the is*Started checks
        // classify with the state at the moment they run.
        return binderService.validate(binderId, null, "desktop_share__is_cobrowsing");
    }


    /**
     * Uses chatRequestId from init, so init must have run. The callback is registered under that
     * id through fetchData before the request is handed to setLoginRequest. Both callback paths
     * pass successful data to onChatMessagesResponse and only log other outcomes.
     */
    private void subscribeChatMessages() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(chatRequestId);
        request.setBinderId(getBinderId());
        request.setIncludeAll(true);
        request.putParam("property", "comments");
        binderService.fetchData(chatRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    onChatMessagesResponse(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onResponse invalid response!");
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response, String errorMessage) {
                if (response.isSuccess()) {
                    onChatMessagesResponse(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onExecute error!");
                }
            }
        });
        binderService.setLoginRequest(request);
    }


    /**
     * Both maps gain every new page before pruning, so removeOverduePages can compare new type-80
     * pages with ones already known.
     */
    private void onBinderPagesCreated(List<Page> newPages) {
        int len = newPages.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + len);
        postServerLog(TAG, "onBinderPagesCreated pages=" + len);
        for (Page page : newPages) {
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            pageMap.put(page.getId(), page);
            pageList.add(page);
        }

        // Pruning also removes dropped pages from newPages itself, so listeners are not told about
        // a page that is already gone.
        removeOverduePages(newPages);

        // If pruning emptied the list, no listener is called.
        if (!newPages.isEmpty()) {
            for (PageListener listener : pageListeners) {
                listener.onPagesCreated(newPages);
            }
        }
    }

    /**
     * Builds the subscriber and all its listeners only once; every call, the first and later ones
     * alike, ends by calling subscribeEvents on it. The listeners below turn session events into
     * flag changes and listener calls, and most also post a server log.
     */
    private void subscribeEvents() {
        Log.w(TAG, "subscribeEvents");
        if (sessionEventSubscriber == null) {
            sessionEventSubscriber = new SessionEventSubscriber(binderService, binderId);
            sessionEventSubscriber.setSessionListener(new SessionEventSubscriber.SessionListener() {
                @Override
                public void onSessionEnded() {
                    Log.w(TAG, "onSessionEnded ");
                    postServerLog(TAG, "onSessionEnded");
                    // With a save-files listener set, the end is deferred: a handler is stored and
                    // given to saveMeetFiles, and liveSessionListener.onSessionEnded fires only
                    // when that handler gets a true result, either from saveMeetFiles itself or
                    // through notifySaveMeetFilesHandler. A false result makes no listener call.
                    if (saveMeetFilesListener != null) {
                        saveMeetFilesHandler = new SaveMeetFilesHandler() {
                            @Override
                            public void onResult(boolean result) {
                                Log.i(TAG, "SaveMeetFilesHandler: result={}", result);
                                if (liveSessionListener != null && result) {
                                    liveSessionListener.onSessionEnded();
                                }
                            }
                        };
                        saveMeetFilesListener.saveMeetFiles(getSessionId(), saveMeetFilesHandler);
                    } else {
                        // Without a save-files listener the end is reported at once.
                        if (liveSessionListener != null) {
                            liveSessionListener.onSessionEnded();
                        }
                    }

                }

                @Override
                public void onLockStatusChanged() {
                    postServerLog(TAG, "onSessionLockStateChange");
                    if (liveSessionListener != null) {
                        liveSessionListener.onLockStatusChanged();
                    }
                }

                @Override
                public void onExpired() {
                    Log.w(TAG, "onSessionExpired ");
                    postServerLog(TAG, "onSessionExpired");
                    if (liveSessionListener != null) {
                        liveSessionListener.onExpired();
                    }
                }

                @Override
                public void onConferenceStarted() {
                    Log.w(TAG, "onSessionUpdated ");
                    if (liveSessionListener != null) {
                        liveSessionListener.onSessionUpdated();
                    }
                }

                @Override
                public void onElapsedTime(long timeInSeconds) {
                    Log.w(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    postServerLog(TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (liveSessionListener != null) {
                        liveSessionListener.onElapsedTime(timeInSeconds);
                    }
                }

                @Override
                public void onHostChanged() {
                    // Host and presenter changes feed ServerLogPolicy, which may switch server
                    // logging on when this client gains either role.
                    serverLogPolicy.setHost(isHost());
                    postServerLog(TAG, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onHostChanged();
                    }
                }

                @Override
                public void onPresenterChanged() {
                    serverLogPolicy.setPresenter(isPresenter());
                    postServerLog(TAG, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onPresenterChanged();
                    }
                }


                @Override
                public void onStateReady() {
                    Log.w(TAG, "subscribeEvents->onSessionReady");
                    postServerLog(TAG, "onSessionReady retrieve pages");
                    // The roster and page subscriptions start before the session is marked ready
                    // and the listener runs, so the data requests are already in flight when
                    // onSessionReady arrives. retrievePages gets no callback, so a full page
                    // reload from here only refreshes the local collections.
                    subscribeRosterList();
                    retrievePages(null);
                    sessionReady = true;
                    if (liveSessionListener != null) {
                        liveSessionListener.onSessionReady(sessionId);
                    }
                }
            });
            sessionEventSubscriber.setConnectionListener(new SessionEventSubscriber.ConnectionListener() {
                // Set by the first disconnect and never cleared, so onReconnected is forwarded
                // only after at least one disconnect; a reconnect before any disconnect only sets
                // sessionReady.
                boolean disconnected = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected ");
                    postServerLog(TAG, "onDisconnected");
                    sessionReady = false;
                    if (liveSessionListener != null) {
                        liveSessionListener.onDisconnected();
                    }
                    disconnected = true;
                }

                @Override
                public void onTimeout() {
                    Log.d(TAG, "onReconnectingTimeout");
                    postServerLog(TAG, "onReconnectingTimeout");
                    if (liveSessionListener != null) {
                        liveSessionListener.onReconnectingTimeout();
                    }
                }

                @Override
                public void onReconnected() {
                    Log.d(TAG, "onReconnected ");
                    postServerLog(TAG, "onReconnected isDisconnected=" + disconnected);
                    sessionReady = true;
                    if (liveSessionListener != null && disconnected) {
                        liveSessionListener.onReconnected();
                    }
                }
            });
            sessionEventSubscriber.setAudioListener(new SessionEventSubscriber.AudioListener() {
                @Override
                public void onAudioMuted() {
                    postServerLog(TAG, "onAudioMutedByHost");
                }

                @Override
                public void onAudioUnmuted() {
                    postServerLog(TAG, "onAudioUnmutedByHost");
                }

                // audioConfStarted, read by isAudioStarted, becomes true on a start or an update
                // event and false on an end event.
                @Override
                public void onAudioConferenceStarted() {
                    postServerLog(TAG, "onAudioConfStarted");
                    audioConfStarted = true;
                }

                @Override
                public void onAudioConferenceEnded() {
                    postServerLog(TAG, "onAudioConfEnded");
                    audioConfStarted = false;
                }

                @Override
                public void onAudioConferenceUpdated() {
                    postServerLog(TAG, "onAudioConfUpdated");
                    audioConfStarted = true;
                }
            });
            // videoConfStarted, read by isVideoStarted, is set by this start event.
            sessionEventSubscriber.setVideoListener(new SessionEventSubscriber.VideoListener() {
                @Override
                public void onVideoConferenceStarted() {
                    postServerLog(TAG, "onVideoConfStarted");
                    videoConfStarted = true;
                }
            });
            sessionEventSubscriber.setDocumentListener(new SessionEventSubscriber.DocumentListener() {
                @Override
                public void onDocumentShareStarted() {
                    postServerLog(TAG, "onScreenShareConfStarted");
                    screenShareStarted = true;
                }

                @Override
                public void onDocumentShareStopped() {
                    postServerLog(TAG, "onScreenShareResumed");
                }

                @Override
                public void onPageOpened() {
                    postServerLog(TAG, "onScreenSharePaused");
                }

                @Override
                public void onPageChanged(String pageItemId) {
                    // A page switch is classified by the current co-browsing flag. While
                    // co-browsing, the page id is kept in coBrowsePageId so onPageClosed can match
                    // it and CoBrowse is reported; otherwise ScreenShare is reported.
                    if (isCoBrowsing()) {
                        Log.d(TAG, "onCoBrowseStarted");
                        postServerLog(TAG, "onCoBrowseStarted pageItemId=" + pageItemId);
                        coBrowsePageId = pageItemId;
                        if (presenterListener != null) {
                            presenterListener.onComponentStarted(MeetSession2.ComponentType.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStarted");
                        postServerLog(TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (presenterListener != null) {
                            presenterListener.onComponentStarted(MeetSession2.ComponentType.ScreenShare);
                        }
                    }
                }

                @Override
                public void onPageClosed(String pageItemId) {
                    // Only closing the remembered co-browse page stops CoBrowse and clears the id;
                    // any other page id, and any close while none is remembered, is reported as a
                    // ScreenShare stop.
                    if (coBrowsePageId != null && coBrowsePageId.equals(pageItemId)) {
                        Log.d(TAG, "onCoBrowseStopped");
                        postServerLog(TAG, "onCoBrowseStopped pageItemId=" + pageItemId);
                        coBrowsePageId = null;
                        if (presenterListener != null) {
                            presenterListener.onComponentStopped(MeetSession2.ComponentType.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStopped");
                        postServerLog(TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (presenterListener != null) {
                            presenterListener.onComponentStopped(MeetSession2.ComponentType.ScreenShare);
                        }
                    }
                }

                @Override
                public void onDocumentConferenceEnded() {
                    postServerLog(TAG, "onScreenShareConfEnded");
                    screenShareStarted = false;
                }

                @Override
                public void onDocumentUpdated() {
                    postServerLog(TAG, "onScreenShareConfUpdated");
                    screenShareStarted = true;
                }
            });
            sessionEventSubscriber.setDocumentShareListener(new SessionEventSubscriber.DocumentShareListener() {
                @Override
                public void onPageSharingSwitched() {
                    // isDocumentSharing also records the shared page in sharingPage as a side
                    // effect. getCurrentPage reads that value later.
                    if (!isDocumentSharing()) {
                        // There isn't sharing page
                        postServerLog(TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    } else {
                        Log.d(TAG, "onPageSharingSwitched fileShareStarted");
                        postServerLog(TAG, "onPageSharingSwitched fileShareStarted");
                        if (presenterListener != null) {
                            presenterListener.onComponentStarted(MeetSession2.ComponentType.TalvaVia);
                        }
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    postServerLog(TAG, "onPageSharingStopped");
                    // TalvaVia is reported stopped only when isDocumentSharing now returns false,
                    // so a stop while some other document is still shared sends nothing.
                    if (presenterListener != null && !isDocumentSharing()) {
                        presenterListener.onComponentStopped(MeetSession2.ComponentType.TalvaVia);
                    }

                }

                // Video status and laser pointer events are accepted and ignored here.
                @Override
                public void onVideoStatusUpdated(String pageItemId, int status, long timestamp) {
                }

                @Override
                public void onLaserPointMoved(String pageItemId, long timestamp, long clock) {
                }

                @Override
                public void onLaserPointCleared(String pageItemId) {
                }
            });

            sessionEventSubscriber.setRecordingListener(new SessionEventSubscriber.RecordingListener() {
                @Override
                public void onRecordingStatusChanged(int status) {
                    Log.d(TAG, "onRecordStateChanged state=" + status);
                    postServerLog(TAG, "onRecordStateChanged state=" + status);
                    if (liveSessionListener != null) {
                        liveSessionListener.onRecordStateChanged(status);
                    }
                }
            });
        }
        // Runs on every call, also when the subscriber already existed.
        sessionEventSubscriber.subscribeEvents();
    }

    /**
     * Listeners are notified after both maps are updated, so they see the pages already gone.
     * Page equality decides which pageList entry is removed.
     */
    private void onBinderPagesDeleted(List<Page> deletedPages) {
        int pageCount = deletedPages.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + pageCount);
        postServerLog(TAG, "onBinderPagesDeleted pages=" + pageCount);

        // Listeners are copied first and notified from the copy, so a listener that removes itself
        // inside onPagesDeleted doesn't disturb the loop.
        List<PageListener> listeners = new ArrayList<>(pageCount);
        listeners.addAll(pageListeners);

        for (Page page : deletedPages) {
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            pageMap.remove(page.getId());
            pageList.remove(page);
        }
        for (PageListener listener : listeners) {
            listener.onPagesDeleted(deletedPages);
        }
    }

    /**
     * Each call replaces the previous roster subscription: the old id goes to cancelRosterRequest
     * and a new random id is made.
     */
    private void subscribeRosterList() {
        logAction("subscribeRosterList");
        cancelRosterRequest();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        rosterRequestId = UUID.randomUUID().toString();
        request.setRequestId(rosterRequestId);
        request.setBinderId(binderId);
        request.putParam("property", "rosters");
        request.setIncludeAll(true);
        // Successful data in onResponse is read as per-entry changes with an operation each
        // (handleRostersUpdated); successful data in onRequestFailed is read as a whole list to
        // merge (handleRostersResponse).
        binderService.fetchData(rosterRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    handleRostersUpdated(response.getData());
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response, String errorMessage) {
                if (response.isSuccess()) {
                    handleRostersResponse(response.getData());
                }
            }
        });
        binderService.setLoginRequest(request);
    }

    /**
     * Called right after a successful start or join, once binderId is known; the roster and page
     * lists wait for the ready event.
     */
    private void subscribeSession() {
        subscribeEvents();
        subscribeChatMessages();
    }

    /**
     * The chat id is passed to setSessionToken but kept, because subscribeChatMessages reuses the
     * same id.
     */
    private void cancelChatRequest() {
        if (chatRequestId != null) {
            binderService.setSessionToken(chatRequestId);
        }
    }

    /**
     * Passes the pending pages id to setSessionToken and clears it; a null or empty id means no
     * page request is pending.
     */
    private void cancelPagesRequest() {
        if (!TextUtils.isEmpty(pagesRequestId)) {
            binderService.setSessionToken(pagesRequestId);
            pagesRequestId = null;
        }
    }

    /**
     * Marks the file with status 40, the same value an upload ERROR sets, then notifies every
     * listener; a null file skips the status change but is still passed on.
     */
    private void notifyFileConvertFailed(Document2 file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if (file != null) {
            file.setStatus(40);
        }

        for (PageListener listener : pageListeners) {
            listener.onFileConvertFailed(file);
        }
    }

    private void cancelRosterRequest() {
        if (rosterRequestId != null) {
            binderService.setSessionToken(rosterRequestId);
            rosterRequestId = null;
        }
    }

    /**
     * Looks up this user's binder for the meet key before a join. An empty key returns without
     * calling back, so joinMeet then sends no join request. A successful response with data yields
     * a UserBinder with the returned id and this user's id as object id; success without data
     * yields null.
     */
    private void queryMeet(String meetKey, final Callback<UserBinder> callback) {
        if (TextUtils.isEmpty(meetKey)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderService.getUserId());
        request.putParam("meet_key", meetKey);
        request.putParam("query_local", Boolean.TRUE);
        Log.d(TAG, "queryMeet(), req={}", request);
        // RequestCallback.onError is the single response handler in this class: each use branches
        // on the response status, so successes arrive in it too.
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    UserBinder userBinder = null;
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        String userBinderId = responseData.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(userBinderId);
                        userBinder.setObjectId(binderService.getUserId());
                    }
                    if (callback != null) {
                        callback.onSuccess(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * A participant already known by participant id is ignored, so a repeated ADD neither
     * duplicates it nor notifies again. A new participant is stored before checkVideoAudioStatus
     * so it counts toward the media flags, and the listener runs after that.
     */
    private void onRosterEntered(String rosterItemId) {
        Log.d(TAG, "onRosterEnter rosterId= " + rosterItemId);
        String participantId = SessionRoster.findRosterId(binderService, binderId, rosterItemId);
        MeetParticipant2 existed = rosterMap.get(participantId);
        if (existed != null) {
            return;
        }

        MeetParticipant2 participant = new SessionRoster(binderService, binderId, rosterItemId);
        rosterMap.put(participant.getParticipantId(), participant);

        checkVideoAudioStatus();

        if (rosterListener != null) {
            rosterListener.onRosterEntered(participant);
        }
        postServerLog(TAG, "onRosterEnter participant=" + participant.getName() + " rosterId=" + rosterItemId + " participant count=" + rosterMap.size());
    }

    /**
     * Sends one POST_LOG request whose log array holds a single object with the platform and the
     * ServerLog text. If building that object throws, the array goes out empty. Only failures are
     * logged locally and nothing is retried.
     */
    private void sendServerLog(String tag, String msg) {
        ApiRequest request = new ApiRequest("POST_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", "Android");
            jsonObject.put("message", new ServerLog(tag, msg).toString());
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        request.putParam("log", jsonArray);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (!response.isSuccess()) {
                    Log.e(TAG, "postServerLog->onResponse error=" + response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Keeps only the newest type-80 page. Walking the known pages, it compares each type-80 page
     * with the newest seen so far and drops the older one. For A at time 5, B at 9 and C at 7 met
     * in that order, A is dropped when B arrives and C when compared with B, leaving B. On equal
     * times the page met later is kept. Other page types are left alone.
     */
    private void removeOverduePages(List<? extends EntityBase> updatedPages) {
        // A copy is iterated because the loop removes from pageMap.
        ArrayList<Page> pages = new ArrayList<>(pageMap.values());
        Page prevDSPage = null;

        for (Page page : pages) {
            if (!page.isPageType80()) {
                // Skip non-DS pages
                continue;
            }

            if (prevDSPage == null) {
                // Store DS page
                prevDSPage = page;
                continue;
            }
            Page olderPage;
            Page newerPage;
            if (prevDSPage.getCreatedTime() <= page.getCreatedTime()) {
                olderPage = prevDSPage;
                newerPage = page;
            } else {
                olderPage = page;
                newerPage = prevDSPage;
            }
            // The older page leaves pageMap, pageList and the caller's updatedPages; the last
            // matters because callers pass that list on to listeners or a callback.
            Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue", newerPage.getId(), olderPage.getId());

            // Remove an older DS page
            pageMap.remove(olderPage.getId());
            pageList.remove(olderPage);
            // Remove from the updated list also
            updatedPages.remove(olderPage);

            prevDSPage = newerPage;
        }
    }

    /**
     * Applies incremental changes from a files response. One pass sorts the entries into six lists
     * by operation, then the lists are dispatched in a fixed order: files added, updated and
     * deleted, then pages created and deleted. A null or non-success response causes no change or
     * notification.
     */
    private void handlePagesUpdate(ApiResponse response) {
        Log.d(TAG, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Document2> newFiles = new ArrayList<>();
            List<Document2> updatedFiles = new ArrayList<>();
            List<Document2> deletedFiles = new ArrayList<>();
            List<Page> updatedPages = new ArrayList<>();
            List<Page> newPages = new ArrayList<>();
            List<Page> deletedPages = new ArrayList<>();
            ResponseData responseData = response.getData();
            if (responseData != null) {
                List<ResponseData> dataList = responseData.getList("files");
                if (dataList != null) {
                    for (ResponseData data : dataList) {
                        String fileId = data.getString("id");
                        String operation = data.getString("operation");
                        ResponseData event = data.getObject("event");
                        // ADD reuses a known Document2 or makes a new one; onFilesAdded puts it
                        // into fileMap, not this loop.
                        if ("ADD".equals(operation)) {
                            Document2 file = fileMap.get(fileId);
                            if (file == null) {
                                file = new Document2();
                                file.setId(fileId);
                                file.setObjectId(binderId);
                            }
                            newFiles.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            Document2 file = fileMap.get(fileId);
                            if (file != null) {
                                if (event != null) {
                                    String eventName = event.getString("name");
                                    if ("FILE_UPLOAD".equals(eventName)) {
                                        String status = event.getString("upload_status");
                                        // Upload states map to status 10 with the reported
                                        // progress while uploading, 30 with progress 100 when
                                        // done, and 40 on error.
                                        if ("UPLOADING".equals(status)) {
                                            float progress = (float) event.getDouble("progress");
                                            file.setStatus(10);
                                            file.setProgress(progress);
                                        } else if ("DONE".equals(status)) {
                                            file.setStatus(30);
                                            file.setProgress(100f);
                                        } else if ("ERROR".equals(status)) {
                                            file.setStatus(40);
                                        } else if ("CONVERT_FAILED".equals(status)) {
                                            // Conversion statuses leave the file unchanged here
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(status)) {
                                            // Conversion statuses leave the file unchanged here
                                        }
                                    } else if ("FILE_CONVERT_STATUS_CHANGED".equals(eventName)) {
                                        // A convert status of 40 or more notifies
                                        // onFileConvertFailed at once, before the batch's
                                        // onFileUpdated calls, and the file is still added to
                                        // updatedFiles below.
                                        int fileConvertStatus = event.getInt("file_convert_status");
                                        if (fileConvertStatus >= 40) {
                                            notifyFileConvertFailed(file);
                                        }
                                    }
                                }
                                updatedFiles.add(file);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the file from fileMap here already, so onFilesDeleted
                            // only notifies; an unknown id yields nothing.
                            Document2 file = fileMap.remove(fileId);
                            if (file != null) {
                                deletedFiles.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // PAGE_CREATE collects only pages not yet in pageMap;
                            // onBinderPagesCreated stores them.
                            String pageId = data.getString("page_id");
                            Page page = pageMap.get(pageId);
                            if (page == null) {
                                page = new Page();
                                page.setId(pageId);
                                page.setObjectId(binderId);
                                newPages.add(page);
                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            String pageId = data.getString("page_id");
                            Page page = pageMap.get(pageId);
                            if (page != null) {
                                updatedPages.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            // PAGE_DELETE collects only known pages; onBinderPagesDeleted removes
                            // them from both collections.
                            String pageId = data.getString("page_id");
                            Page page = pageMap.get(pageId);
                            if (page != null) {
                                deletedPages.add(page);
                            }
                        }
                    }
                }
            }
            // Files are handled before pages, so page listeners run with fileMap already current
            // for the same batch.
            if (!newFiles.isEmpty()) {
                onFilesAdded(newFiles);
            }
            if (!updatedFiles.isEmpty()) {
                onFilesUpdated(updatedFiles);
            }
            if (!deletedFiles.isEmpty()) {
                onFilesDeleted(deletedFiles);
            }
            if (!newPages.isEmpty()) {
                onBinderPagesCreated(newPages);
            }
            if (!deletedPages.isEmpty()) {
                onBinderPagesDeleted(deletedPages);
            }
        }
    }

    /**
     * Rebuilds pages and files from a complete files list. A null response returns before anything
     * is cleared and without calling back.
     */
    private void handlePagesResponse(ApiResponse response, Callback<List<EntityBase>> callback) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        logAction("handlePagesResponse response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        // Cleared before the status is checked, so a failed response leaves all three collections
        // empty while reporting the error.
        pageList.clear();
        pageMap.clear();
        fileMap.clear();
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<EntityBase> pages = new ArrayList<EntityBase>();
            ResponseData responseData = response.getData();
            if (responseData != null) {
                List<ResponseData> dataList = responseData.getList("files");
                if (dataList != null) {
                    // Each file becomes a Document2 in fileMap. Its pages go into pageMap,
                    // pageList and the result, while a file with no pages goes into the result
                    // itself. For file F1 with pages P1 and P2 and file F2 with none, the callback
                    // gets P1, P2, F2 and pageList holds P1, P2.
                    for (ResponseData data : dataList) {
                        String fileId = data.getString("id");
                        Document2 file = fileMap.get(fileId);
                        if (file == null) {
                            file = new Document2();
                            file.setId(fileId);
                            file.setObjectId(binderId);
                            fileMap.put(fileId, file);
                        }
                        List<ResponseData> innerPageList = data.getList("pages");
                        if (innerPageList != null && !innerPageList.isEmpty()) {
                            for (ResponseData jsonObject : innerPageList) {
                                String pageId = jsonObject.getString("id");
                                Page page = pageMap.get(pageId);
                                if (page == null) {
                                    page = new Page();
                                    page.setId(pageId);
                                    page.setObjectId(binderId);
                                    pageMap.put(pageId, page);
                                    pageList.add(page);
                                }
                                // A page id repeated in the response reuses the same Page object
                                // but is added to the result again.
                                pages.add(page);
                            }
                        } else {
                            pages.add(file);
                        }
                    }
                    // Pruning runs once the whole list is built, so the newest type-80 page across
                    // all files is the one kept.
                    removeOverduePages(pages);
                }
            }
            if (callback != null) {
                callback.onSuccess(pages);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Adds every participant not yet known, skipping entries without an id, and recomputes the
     * media flags after each addition. No RosterListener is called on this path. The log policy is
     * refreshed once all entries are in.
     */
    private void handleRostersResponse(ResponseData responseData) {
        List<ResponseData> dataList = responseData.getList("rosters");
        for (ResponseData data : dataList) {
            String rosterItemId = data.getString("id");
            if (TextUtils.isEmpty(rosterItemId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
                continue;
            }
            String participantId = SessionRoster.findRosterId(binderService, binderId, rosterItemId);
            MeetParticipant2 existed = rosterMap.get(participantId);
            if (existed != null) {
                continue;
            }
            MeetParticipant2 participant = new SessionRoster(binderService, binderId, rosterItemId);
            rosterMap.put(participant.getParticipantId(), participant);
            checkVideoAudioStatus();
        }
        refreshServerLogPolicy();
    }

    /**
     * Recomputes, from every participant other than this client, whether any camera is on (video)
     * and whether any share or audio status is not None (audio).
     */
    private void checkVideoAudioStatus() {
        postServerLog(TAG, "checkVideoAudioStatus");
        boolean videoStarted = false;
        boolean audioStarted = false;
        Collection<MeetParticipant2> values = rosterMap.values();
        for (MeetParticipant2 participant : values) {
            if (participant.isMyself()) {
                continue;
            }
            if (participant.getVideoStatus() == MeetParticipant2.VideoStatus.InCameraOn) {
                videoStarted = true;
            }
            if (participant.getShareStatus() != MeetParticipant2.ShareStatus.None
                    || participant.getAudioStatus() != MeetParticipant2.AudioStatus.None) {
                audioStarted = true;
            }
        }
        // PresenterListener hears only of false-to-true transitions, while the flags are stored on
        // every call. A first call with one remote camera on fires Video, an identical second call
        // fires nothing, and a call after that camera goes off resets the flag so a later restart
        // fires Video again.
        if (!videoComponentStarted && videoStarted) {
            postServerLog(TAG, "checkVideoAudioStatus video component started");
            if (presenterListener != null) {
                presenterListener.onComponentStarted(MeetSession2.ComponentType.Video);
            }
        }
        videoComponentStarted = videoStarted;

        if (!audioComponentStarted && audioStarted) {
            postServerLog(TAG, "checkVideoAudioStatus audio component started");
            if (presenterListener != null) {
                presenterListener.onComponentStarted(MeetSession2.ComponentType.Audio);
            }
        }
        audioComponentStarted = audioStarted;
    }


    /**
     * Resolves the participant id from the roster item id and, if found, removes and reports that
     * participant.
     */
    private void onRosterLeft(String rosterItemId) {
        String participantId = SessionRoster.findRosterId(binderService, binderId, rosterItemId);
        MeetParticipant2 participant = rosterMap.get(participantId);
        // The count in this log is taken before the removal; unknown participants are logged but
        // not reported to the listener.
        postServerLog(TAG, "onRosterLeft participant=" + (participant != null ? participant.getName() : null) + " rosterItemId=" + rosterItemId + " participant count=" + rosterMap.size() + " participantId=" + participantId);
        if (participant != null) {
            rosterMap.remove(participant.getParticipantId());
            if (rosterListener != null) {
                rosterListener.onRosterLeft(participant);
            }
        }
    }

    /**
     * Each file is stored before its listeners run, so getFiles already includes it.
     */
    private void onFilesAdded(List<Document2> newFiles) {
        for (Document2 file : newFiles) {
            fileMap.put(file.getId(), file);
            for (PageListener listener : pageListeners) {
                listener.onFileAdded(file);
            }
        }
    }

    /**
     * Dispatches each entry by its operation to the enter, leave or update handler; entries
     * without an id and operations other than these three are skipped.
     */
    private void handleRostersUpdated(ResponseData responseData) {
        List<ResponseData> dataList = responseData.getList("rosters");
        for (ResponseData data : dataList) {
            String rosterItemId = data.getString("id");
            if (TextUtils.isEmpty(rosterItemId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
                continue;
            }
            String operation = data.getString("operation");
            Log.d(TAG, "handleRostersUpdated rosterId=" + rosterItemId + " operation=" + operation);
            switch (operation) {
                case "ADD":
                    onRosterEntered(rosterItemId);
                    break;
                case "DELETE":
                    onRosterLeft(rosterItemId);
                    break;
                case "UPDATE":
                    onRosterUpdated(rosterItemId);
                    break;
            }
        }
    }

    /**
     * Must run before any other call: it supplies binderService and makes the chat request id. It
     * registers this object with the default EventBus, which rejects a second registration of the
     * same subscriber, so a second init needs a cleanup in between.
     */
    @Override
    public void init(BinderService binderService, LiveSessionListener listener, RosterListener rosterListener) {
        Log.w(TAG, "init");
        this.binderService = binderService;
        this.liveSessionListener = listener;
        this.rosterListener = rosterListener;
        chatRequestId = UUID.randomUUID().toString();
        EventBus.getDefault().register(this);
    }

    /**
     * Drops the event subscriber, hands the three request ids to their cancel helpers, clears the
     * session, roster, presenter and save-files listeners and unregisters from EventBus. binderId,
     * sessionId, rosterMap, pageMap, pageList, fileMap and the page listeners keep their values.
     */
    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (sessionEventSubscriber != null) {
            sessionEventSubscriber.cleanup();
            sessionEventSubscriber = null;
        }
        cancelChatRequest();
        cancelRosterRequest();
        cancelPagesRequest();

        rosterListener = null;
        liveSessionListener = null;
        presenterListener = null;
        presenterRoster = null;
        saveMeetFilesListener = null;
        saveMeetFilesHandler = null;
        sessionReady = false;

        EventBus.getDefault().unregister(this);
    }

    /**
     * Only non-empty topic and binder ids are sent. On success the session fields are parsed, the
     * callback gets the new session id and only then is the session subscribed; a failure that is
     * not final is logged and the next response awaited.
     */
    @Override
    public void startMeet(SessionApi.MxSessionConfig config, Callback<String> callback) {
        Log.d(TAG, "startMeet topic=" + config.topic + " meetBinderId=" + config.meetBinderId + " originalBinderId=" + config.originalBinderId);
        ApiRequest request = new ApiRequest("START_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(config.topic)) {
            request.putParam("topic", config.topic);
        }
        if (!TextUtils.isEmpty(config.originalBinderId)) {
            request.putParam("original_board_id", config.originalBinderId);
        }
        if (!TextUtils.isEmpty(config.meetBinderId)) {
            request.putParam("board_id", config.meetBinderId);
        }
        request.putParam("auto_recording", config.autoRecordEnabled);
        request.putParam("is_flexible", Boolean.TRUE);
        List<JSONObject> tagArray = new ArrayList<>();
        try {
            // Either call mode sets the call flag tag, the only tag here whose value is the text
            // true instead of 1.
            if (config.isAudioCall || config.isUCCall) {
                Log.d(TAG, "startMeet: call enabled");
                JSONObject json = new JSONObject();
                json.put("key", "API_MXCallFlag");
                json.put("value", Boolean.TRUE.toString());
                tagArray.add(json);
            }
            if (config.allVideoOn) {
                JSONObject json = new JSONObject();
                json.put("key", "API_all_video_on");
                json.put("value", "1");
                tagArray.add(json);
            }
            if (config.hostVideoOn) {
                JSONObject json = new JSONObject();
                json.put("key", "API_host_video_on");
                json.put("value", "1");
                tagArray.add(json);
            }
            if (config.participantVideoOn) {
                JSONObject json = new JSONObject();
                json.put("key", "API_participant_video_on");
                json.put("value", "1");
                tagArray.add(json);
            }
            if (config.hostMuteParticipantOn) {
                JSONObject json = new JSONObject();
                json.put("key", "API_mute_participants_upon_entry");
                json.put("value", "1");
                tagArray.add(json);
            }
            // The disable-video tag is added only when no existing meet binder id is given.
            if (config.isVideoDisabled && TextUtils.isEmpty(config.meetBinderId)) {
                Log.d(TAG, "startMeet: video disabled");
                JSONObject json = new JSONObject();
                json.put("key", "API_disable_video");
                json.put("value", "1");
                tagArray.add(json);
            }

            // Always set key 'API_sdk_hide_recording_ctrl'.
            // By default it will be '0', if hide recording control then '1'.
            Log.d(TAG, "startMeet: set recording control");
            JSONObject json = new JSONObject();
            json.put("key", "API_sdk_hide_recording_ctrl");
            json.put("value", config.hideRecordingCtrl ? "1" : "0");
            tagArray.add(json);
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        Log.d(TAG, "startMeet: tags={}", tagArray);
        // The recording-control tag is always added, so the list is empty only if a JSONException
        // cut the block short.
        if (!tagArray.isEmpty()) {
            request.putParam("tags", tagArray);
        }
        // A personal room supplies its own meet key.
        if (config.personalRoom != null) {
            request.putParam("meet_key", config.personalRoom.getMeetSessionKey());
        }
        request.putParam("iscall", config.isUCCall);
        request.putParam("is_restart", config.isRestart);
        Log.d(TAG, "startMeet(), request=" + request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    parseSessionResponse(response.getData());
                    if (callback != null) {
                        callback.onSuccess(sessionId);
                    }
                    subscribeSession();
                } else if (response.isFinal()) {
                    int errorCode = response.getErrorCode();
                    String errorDesc = response.getErrorMessage();
                    Log.e(TAG, "startMeet, OnResponse = " + errorCode + " desc=" + errorDesc);
                    callback.onError3(errorCode, errorDesc);
                } else {
                    Log.e(TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    @Override
    public void unlockMeet(final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_UNLOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        Log.d(TAG, "unlockMeet: req={}", request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void lockMeet(final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_LOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        Log.d(TAG, "lockMeet: req={}", request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public BinderEntity getBinderEntity() {
        return binderEntity;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    /**
     * Common end of every join path; QueryMeetCallback and RecordingQueryCallback both finish
     * here. The response is handled as in startMeet: parse, report the session id, then subscribe,
     * with a final failure going to onError3 and a non-final one waited out.
     */
    @Override
    public void joinMeetRequest(ApiRequest request, final Callback<String> callback) {
        Log.d(TAG, "request==" + request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    parseSessionResponse(response.getData());
                    if (callback != null) {
                        callback.onSuccess(sessionId);
                    }
                    subscribeSession();
                } else if (response.isFinal()) {
                    int errorCode = response.getErrorCode();
                    String errorDesc = response.getErrorMessage();
                    Log.e(TAG, "joinMeet OnResponse = " + errorCode + " desc=" + errorDesc);
                    callback.onError3(errorCode, errorDesc);
                } else {
                    Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    /**
     * Empty values are left out of the JOIN_MEET request. The request isn't sent here: queryMeet
     * runs first and QueryMeetCallback decides whether to send it as built or after loading the
     * user binder and setting auto_recording.
     */
    @Override
    public void joinMeet(String meetKey, final String myRosterName, final String myRosterEmail, final String passcode, final Callback<String> callback) {
        Log.d(TAG, "joinMeet sessionId=" + meetKey);
        ApiRequest request = new ApiRequest("JOIN_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(meetKey)) {
            request.putParam("meet_key", meetKey);
        }
        if (!TextUtils.isEmpty(myRosterName)) {
            request.putParam("my_roster_name", myRosterName);
        }
        if (!TextUtils.isEmpty(myRosterEmail)) {
            request.putParam("my_roster_email", myRosterEmail);
        }
        if (!TextUtils.isEmpty(passcode)) {
            request.putParam("password", passcode);
        }
        queryMeet(meetKey, new QueryMeetCallback(this, request, callback));
    }

    /**
     * Without a session id, leaving counts as done at once and no request is sent.
     */
    @Override
    public void leaveMeet(final Callback<Boolean> callback) {
        postServerLog(TAG, "leaveMeet mSessionId=" + sessionId);
        if (!TextUtils.isEmpty(sessionId)) {
            ApiRequest request = new ApiRequest("LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.putParam("meet_key", sessionId);
            binderService.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String requestId) {
                    // A server reply that the user already left counts as success.
                    if (response.isSuccess() || response.isAlreadyLeft()) {
                        callback.onSuccess(true);
                    } else {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(true);
            } else {
                Log.w(TAG, "leaveMeet mSessionId is null!");
            }
        }
    }

    /**
     * True only after onSessionEnded created a save-files handler while a save-files listener was
     * set; cleanup clears both.
     */
    @Override
    public boolean isMeetEndPassively() {
        boolean ret = (saveMeetFilesListener != null && saveMeetFilesHandler != null);
        Log.i(TAG, "isMeetEndPassively: ret={}", ret);
        return ret;
    }

    /**
     * With no session id nothing is sent and no callback follows.
     */
    @Override
    public void endMeet(final Callback<Boolean> callback) {
        if (!TextUtils.isEmpty(sessionId)) {
            ApiRequest request = new ApiRequest("END_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.putParam("meet_key", sessionId);
            binderService.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String requestId) {
                    // Responses that are not final are skipped; only the final one reaches the
                    // callback.
                    if (!response.isFinal()) {
                        return;
                    }
                    if (response.isSuccess()) {
                        callback.onSuccess(true);
                    } else {
                        Log.w(TAG, "endMeet response=" + response.toString());
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        }
    }

    /**
     * This and the role checks below read flags for the current binderId through
     * binderService.validate and return false when binderService is not set.
     */
    @Override
    public boolean isFlexibleMeet() {
        return binderService == null ? false : binderService.validate(binderId, null, "is_flexible");
    }

    @Override
    public boolean isPresenter() {
        if (binderService == null) {
            return false;
        }
        boolean ret = binderService.validate(binderId, null, "is_presenter");
        Log.d(TAG, "isPresenter() isPresenter=" + ret);
        return ret;
    }

    @Override
    public boolean isHost() {
        if (binderService == null) {
            return false;
        }
        return binderService.validate(binderId, null, "is_host");
    }

    /**
     * Asks to make this client presenter, using the roster id of getMyself; isGrabToken adds the
     * GRAB_ON_IDLE flag.
     */
    @Override
    public void becomePresenter(boolean isGrabToken, final Callback<Boolean> callback) {
        logAction("setPresenterTo participant=" + (getMyself() != null ? getMyself().getName() : null));
        ApiRequest request = new ApiRequest("SET_PRESENTER");
        request.setBinderId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        if (isGrabToken) {
            request.putParam("GRAB_ON_IDLE", Boolean.TRUE);
        }
        request.putParam("roster_id", ((SessionRoster) getMyself()).getId());
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(true);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) getMyself()).getEmail());
                    logAction("setPresenterTo error=" + response.getErrorMessage());
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }

        });
    }

    /**
     * The participant must be a SessionRoster, because its roster id is what the request sends.
     */
    @Override
    public void setPresenter(final MeetParticipant2 participant, final Callback<Boolean> callback) {
        logAction("setPresenterTo participant=" + participant.getName());
        ApiRequest request = new ApiRequest("SET_PRESENTER");
        request.setBinderId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("roster_id", ((SessionRoster) participant).getId());
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(true);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) participant).getEmail());
                    logAction("setPresenterTo error=" + response.getErrorMessage());
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Fetches the recording public URL with the same request getRecordingUrl sends and passes it
     * as onSuccess(url, null, null); a success without data passes a null URL.
     */
    @Override
    public void updateSettings(final RecordingUrlRequest request) {
        ApiRequest apiRequest = new ApiRequest("GET_MEET_RECORDING_PUBLIC_URL");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setBinderId(binderId);
        apiRequest.putOption("supress_feed", Boolean.TRUE);
        binderService.startRequestAsync(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    String url = null;
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        url = responseData.getString("url");
                    }
                    if (request != null) {
                        request.onSuccess(url, null, null);
                    }
                } else {
                    if (request != null) {
                        request.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void getRecordingUrl(final Callback<String> callback) {
        logAction("fetchRecordingUrl");
        ApiRequest request = new ApiRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        request.putOption("supress_feed", Boolean.TRUE);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    String url = null;
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        url = responseData.getString("url");
                    }
                    if (callback != null) {
                        callback.onSuccess(url);
                    }
                } else {
                    logAction("fetchRecordingUrl failed with error=" + response.getErrorMessage());
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void reclaimHost(final Callback<Boolean> callback) {
        logAction("reclaimHost ");
        ApiRequest request = new ApiRequest("RECLAIM_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(true);
                } else {
                    Log.e(TAG, "reclaimHost: failed with error=" + response.getErrorMessage());
                    logAction("reclaimHost failed with error=" + response.getErrorMessage());
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setHost(MeetParticipant2 participant, final Callback<Boolean> callback) {
        logAction("setHostTo participant=" + participant.getName());
        ApiRequest request = new ApiRequest("SET_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        request.putParam("roster_id", ((SessionRoster) participant).getId());
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(true);
                } else {
                    Log.e(TAG, "setHostTo failed to set host to " + ((SessionRoster) participant).getEmail());
                    logAction("setHostTo failed error=" + response.getErrorMessage());
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Without binderService the stop is reported as successful and no request is sent.
     */
    @Override
    public void stopPageSharing(final Callback<Void> callback) {
        logAction("stopPageSharing mSdk=" + binderService);
        if (binderService == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        ApiRequest request = new ApiRequest("STOP_PAGE_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    logAction("stopPageSharing failed with error=" + response.getErrorMessage() +
                            " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void switchToPage(String pageItemId, final Callback<Void> callback) {
        logAction("switchToPage pageId=" + pageItemId);
        ApiRequest request = new ApiRequest("SWITCH_PAGE");
        request.setBinderId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("page_id", pageItemId);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.e(TAG, "switchToPage to " + pageItemId + " failed");
                    logAction("switchToPage failed pageId=" + pageItemId + " error=" + response.getErrorMessage());
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_BOARD with iscall false for the current binder; without a binder id it returns
     * without calling back.
     */
    @Override
    public void switchToMeet(final Callback<Void> callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
            return;
        }
        logAction("switchToMeet()");
        ApiRequest request = new ApiRequest("UPDATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        request.putParam("iscall", Boolean.FALSE);
        Log.d(TAG, "switchToMeet(), request={}", request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    logAction("switchToMeet() success!");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    logAction("switchToMeet() failed!");
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Reads the page_share_actor_id value for the current binder; null before a meet is set up.
     */
    @Override
    public String getActionRosterId() {
        if (binderId == null) {
            Log.e(TAG, "getMeetShareActionRoster, Meet isn't initialized!");
            return null;
        }
        return binderService.getAccessToken(binderId, "", "page_share_actor_id");
    }

    /**
     * The share checks split the shared page by type and the co-browsing flag: a non-type-80 page
     * without co-browsing is document sharing, a type-80 page is screen share without co-browsing
     * and co-browse with it, and a non-type-80 page while co-browsing counts as none.
     */
    @Override
    public boolean isDocumentSharing() {
        if (!isPageSwitched()) {
            return false;
        }
        Page page = getSharedPage();
        if (page != null && !page.isPageType80() && !isCoBrowsing()) {
            // It is the file sharing
            sharingPage = page;
            return true;
        }
        return false;
    }

    @Override
    public boolean isScreenShareStarted() {
        if (!isPageSwitched()) {
            return false;
        }
        Page page = getSharedPage();
        if (page == null) {
            return false;
        }
        return page.isPageType80() && !isCoBrowsing();
    }

    @Override
    public boolean isCoBrowseStarted() {
        if (!isPageSwitched()) {
            return false;
        }
        Page page = getSharedPage();
        if (page == null) {
            return false;
        }
        return page.isPageType80() && isCoBrowsing();
    }

    /**
     * True only when the stored session_video_status value equals 10.
     */
    @Override
    public boolean isOtherVideoStarted() {
        long status = binderService.getTimestamp(binderId, null, "session_video_status");
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", binderId, status);
        return status == 10L;
    }

    /**
     * Resolves this client's roster id and then its participant id from binderService. If
     * rosterMap lacks that participant, a new SessionRoster is made and stored, so calling this
     * can grow rosterMap and the participant list.
     */
    @Override
    public MeetParticipant2 getMyself() {
        if (binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }
        String rosterId = binderService.getAccessToken(binderId, "", "myself_roster");
        String participantId = binderService.getAccessToken(binderId, rosterId, "id");
        myRoster = (SessionRoster) rosterMap.get(participantId);
        if (myRoster == null) {
            Log.w(TAG, "getMyRoster, don't find the roster, create new one!");
            myRoster = new SessionRoster(binderService, binderId, rosterId);
            rosterMap.put(participantId, myRoster);
        }
        return myRoster;
    }

    /**
     * Returns null when no host is recorded. A host missing from rosterMap gets a new
     * SessionRoster which, unlike in getMyself, is not stored.
     */
    @Override
    public MeetParticipant2 getHostRoster() {
        if (binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        }
        String rosterId = binderService.getAccessToken(binderId, "", "host_roster");
        if (TextUtils.isEmpty(rosterId)) {
            return null;
        }
        String participantId = binderService.getAccessToken(binderId, rosterId, "id");
        SessionRoster roster = (SessionRoster) rosterMap.get(participantId);
        if (roster == null) {
            Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
            roster = new SessionRoster(binderService, binderId, rosterId);
        }
        return roster;
    }

    /**
     * Keeps returning the same object while its participant id equals the presenter_roster value;
     * a different value, or no cached object, makes a new SessionRoster.
     */
    @Override
    public MeetParticipant2 getPresenterRoster() {
        if (binderService == null) {
            return null;
        }
        String rosterId = binderService.getAccessToken(binderId, null, "presenter_roster");
        if (presenterRoster == null || !Objects.equals(presenterRoster.getParticipantId(), rosterId)) {
            presenterRoster = new SessionRoster(binderService, binderId, rosterId);
        }
        return presenterRoster;
    }

    /**
     * Takes a participant id, the key of rosterMap.
     */
    @Override
    public MeetParticipant2 getRosterById(String rosterId) {
        return rosterMap.get(rosterId);
    }

    /**
     * Linear scan returning the first match; with repeated ssrc values, which participant wins
     * depends on HashMap order.
     */
    @Override
    public MeetParticipant2 getRosterBySsrc(long ssrc) {
        Collection<MeetParticipant2> values = rosterMap.values();
        for (MeetParticipant2 roster : values) {
            if (((SessionRoster) roster).getSsrc() == ssrc) {
                return roster;
            }
        }
        return null;
    }

    /**
     * An empty shared page id gives null. An unknown id gets a placeholder Page stored in pageMap,
     * so later calls and getPageById return that same object.
     */
    @Override
    public Page getSharedPage() {
        if (binderService == null || binderId == null) {
            return null;
        }
        String pageItemId = binderService.getAccessToken(binderId, null, "page_share_sharing_page");
        Page page = null;
        if (!TextUtils.isEmpty(pageItemId)) {
            page = pageMap.get(pageItemId);
            if (page == null) {
                page = new Page();
                page.setObjectId(binderId);
                page.setId(pageItemId);
                pageMap.put(pageItemId, page);
            }
        }
        return page;
    }

    @Override
    public Page getPageById(String itemId) {
        if (itemId == null) {
            return null;
        }
        return pageMap.get(itemId);
    }

    /**
     * Null when no user_board value is stored for the meet.
     */
    @Override
    public UserBinder getUserBinder() {
        String userBinderId = binderService.getAccessToken(binderId, "", "user_board");
        UserBinder userBinder = null;
        if (!TextUtils.isEmpty(userBinderId)) {
            userBinder = new UserBinder();
            userBinder.setId(userBinderId);
            userBinder.setObjectId(binderService.getUserId());
        }
        return userBinder;
    }

    /**
     * Sends REMOVE_ROSTER for the given roster's id; a null roster returns without calling back.
     */
    @Override
    public void updateRoster(final SessionRoster roster, final Callback<Void> callback) {
        if (roster == null) {
            Log.w(TAG, "expelUser: no target roster!");
            return;
        }

        ApiRequest request = new ApiRequest("REMOVE_ROSTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        request.putParam("roster_id", roster.getId());
        Log.d(TAG, "expelUser: req={}", request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * False when no binder is set; otherwise the page_share_is_started flag.
     */
    public boolean isPageSwitched() {
        if (binderService == null || TextUtils.isEmpty(binderId)) {
            return false;
        }
        boolean ret = binderService.validate(binderId, null, "page_share_is_started");
        Log.d(TAG, "isPageSwitched switched=" + ret);
        return ret;
    }

    /**
     * Returns sharingPage, the last page isDocumentSharing recorded, only while an equal entry is
     * still in pageList. A placeholder made by getSharedPage sits in pageMap only, so it yields
     * null until a page list response adds it.
     */
    @Override
    public Page getCurrentPage() {
        if (sharingPage != null) {
            for (EntityBase page : pageList) {
                if (sharingPage.equals(page)) {
                    return sharingPage;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so later page events change what the caller holds;
     * getPages below copies.
     */
    @Override
    public List<EntityBase> getPageEntities() {
        return pageList;
    }

    @Override
    public List<ObjectRef> getPages() {
        return new ArrayList<ObjectRef>(pageList);
    }

    @Override
    public List<Document2> getFiles() {
        return new ArrayList<>(fileMap.values());
    }

    @Override
    public List<MeetParticipant2> getParticipants() {
        return new ArrayList<>(rosterMap.values());
    }

    /**
     * True when any other participant is broadcasting; this client's own roster is skipped.
     */
    @Override
    public boolean hasVideoRoster() {
        Collection<MeetParticipant2> values = rosterMap.values();
        if (values != null) {
            for (MeetParticipant2 participant : values) {
                if (((SessionRoster) participant).isBroadcast() && !participant.isMyself()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike checkVideoAudioStatus, this includes this client's own roster.
     */
    @Override
    public boolean hasAnyMediaActive() {
        Collection<MeetParticipant2> values = rosterMap.values();
        for (MeetParticipant2 participant : values) {
            if (participant.getShareStatus() != MeetParticipant2.ShareStatus.None
                    || participant.getAudioStatus() != MeetParticipant2.AudioStatus.None) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero when binderService is not set.
     */
    @Override
    public int getRecordingState() {
        if (binderService == null) {
            return 0;
        }
        return binderService.getCount(binderId, null, "recording_status");
    }

    /**
     * Replaces any pending page request with a new id. fetchData registers the callback before the
     * request is filled in and handed to setLoginRequest. onResponse reads data as incremental
     * changes, onRequestFailed as a full reload that reaches the caller's callback.
     */
    @Override
    public void retrievePages(final Callback<List<EntityBase>> callback) {
        postServerLog(TAG, "retrievePages");
        cancelPagesRequest();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        pagesRequestId = UUID.randomUUID().toString();
        binderService.fetchData(pagesRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handlePagesUpdate(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response, String errorMessage) {
                handlePagesResponse(response, callback);
            }
        });
        request.setRequestId(pagesRequestId);
        request.setBinderId(binderId);
        request.setIncludeAll(true);
        request.setFlag("is_load_pages");
        request.putParam("property", "files");
        Log.d(TAG, "retrievePages(), req=" + request);
        binderService.setLoginRequest(request);
    }

    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    /**
     * The log is posted before the id check; a null or empty page id returns without calling back.
     */
    @Override
    public void updateVideoStatus(String pageId, int status, long timestamp, final Callback<Void> callback) {
        postServerLog(TAG, "setVideoStatus pageId=" + pageId + " status=" + status);
        if (pageId == null || pageId.isEmpty()) {
            Log.w(TAG, "updateVideoStatus(), <page> cannot be null!");
            return;
        }

        ApiRequest request = new ApiRequest("VIDEO_UPDATE_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        request.putParam("page_id", pageId);
        request.putParam("state", status);
        request.putParam("timestamp", timestamp);
        Log.d(TAG, "updateVideoStatus(), req=" + request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    postServerLog(TAG, "setVideoStatus with error=" + response);
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void addPageListener(PageListener listener) {
        pageListeners.add(listener);
    }

    /**
     * Appends like addPageListener and does not replace earlier listeners.
     */
    @Override
    public void setPageListener(PageListener listener) {
        addPageListener(listener);
    }

    @Override
    public void removePageListener(PageListener listener) {
        pageListeners.remove(listener);
    }

    /**
     * Each list is sent only when non-empty.
     */
    @Override
    public void inviteToMeet(List<String> phones, List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> orgIds, Map<String, List<String>> orgUniqueIds, String msg, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_INVITE_IN_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        if (!CollectionUtils.isEmpty(phones)) {
            request.putParam("phone_nums", phones);
        }
        if (emails != null && !emails.isEmpty()) {
            request.putParam("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            request.putParam("user_ids", userIds);
        }
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putParam("unique_ids", uniqueIds);
        }
        if (orgIds != null && !orgIds.isEmpty()) {
            request.putParam("team_ids", orgIds);
        }
        // Each org becomes its own entry: a map from org a to ids u1 and u2 is sent as one entry
        // with org_id a and unique_ids u1, u2.
        if (orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String key : orgUniqueIds.keySet()) {
                Map<String, Object> orgJson = new HashMap<>();
                orgJson.put("org_id", key);
                orgJson.put("unique_ids", orgUniqueIds.get(key));
                list.add(orgJson);
            }
            request.putParam("cross_org_unique_ids", list);
        }
        logAction("inviteToMeet()");
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    logAction("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    logAction("inviteToMeet(), failed with error=" + response.getErrorMessage() + " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setPresenterListener(PresenterListener listener) {
        this.presenterListener = listener;
    }

    /**
     * Blocks the calling thread until the tags request gives a success or a final response, then
     * reports whether any tag has key API_MXCallFlag and value true.
     */
    @Override
    public boolean isCallFlagTagged() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        request.putParam("property", "tags");
        final AtomicBoolean ret = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        List<ResponseData> dataList = responseData.getList("tags");
                        if (dataList != null) {
                            for (ResponseData data : dataList) {
                                KeyValue keyValue = new KeyValue();
                                keyValue.setId(data.getString("id"));
                                keyValue.setObjectId(binderId);
                                if ("API_MXCallFlag".equals(keyValue.getKey()) && Boolean.TRUE.toString().equals(keyValue.getValue())) {
                                    ret.set(true);
                                }
                            }
                        }
                    }
                }
                // A non-final failure keeps the caller waiting for the next response.
                if (response.isSuccess() || response.isFinal()) {
                    latch.countDown();
                }
            }
        });
        // On interrupt the flag is restored and the result so far, false unless a match was
        // already found, is returned.
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ret.get();
    }

    /**
     * Forwarded only while this client is presenter and a shared page exists; the payload must be
     * a Long timestamp and firstValue holds the status. The update is sent without a callback.
     */
    @Subscribe
    public void onSubscribeEvent(TaggedPayload payload) {
        // Tag 506 carries a video status update for the shared page
        if (payload.getTag() == 506 && isPresenter()) {
            final long timestamp = (Long) payload.getPayload();
            final int status = payload.firstValue;
            final Page page = getSharedPage();
            if (page != null) {
                updateVideoStatus(page.getId(), status, timestamp, null);
            }
        }
    }

    @Override
    public boolean isMeetLocked() {
        return binderService.validate(binderId, "", "is_locked");
    }

    @Override
    public void setOnSaveMeetFilesListener(SaveMeetFilesListener listener) {
        Log.i(TAG, "setSaveMeetFilesListener: listener={}", listener);
        this.saveMeetFilesListener = listener;
    }

    /**
     * Members get force delete. Only ids are sent and fileMap is not touched here; local removal
     * waits for a DELETE entry in handlePagesUpdate. A null or empty list returns without calling
     * back.
     */
    @Override
    public void deleteFiles(List<Document2> files, final Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }
        postServerLog(TAG, "deleteFiles files=" + files);
        ApiRequest request = new ApiRequest("DELETE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        if (binderService.isMember(binderId)) {
            request.setForceDelete(true);
        }
        List<String> requests = new ArrayList<String>();
        for (Document2 file : files) {
            requests.add(file.getId());
        }
        request.putParam("files", requests);
        Log.d(TAG, "deleteFiles(), req={}", request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    postServerLog(TAG, "deleteFiles with error=" + response);
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Empty string before a meet is set up.
     */
    @Override
    public String getTopic() {
        if (binderService == null || TextUtils.isEmpty(binderId)) {
            return "";
        }
        return binderService.getAccessToken(binderId, "", "topic");
    }

    @Override
    public void log(String tag, String msg) {
        postServerLog(tag, msg);
    }

    @Override
    public void writeLog(String tag, String msg) {
        postServerLog(tag, msg);
    }

    /**
     * Synchronized entry point for all server logging. It returns without sending when no binder
     * is set or the policy has turned logging off. On the main thread it sends at once; from any
     * other thread it posts the send through mainHandler.
     */
    @Override
    public synchronized void postServerLog(final String tag, final String msg) {
        if (binderService == null || TextUtils.isEmpty(binderId)) {
            Log.e(TAG, "postServerLog isdk is invalid!");
            return;
        }
        if (!serverLogPolicy.isServerLogEnabled()) {
            return;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            sendServerLog(tag, msg);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendServerLog(tag, msg);
                }
            });
        }
    }

    /**
     * Passes an externally produced save result to the handler made in onSessionEnded; with no
     * listener set, or before that handler exists, the result is dropped.
     */
    @Override
    public void notifySaveMeetFilesHandler(boolean result) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", result);
        if (saveMeetFilesListener == null) {
            Log.w(TAG, "notifySaveMeetFilesHandler: listener is empty!");
            return;
        }
        if (saveMeetFilesHandler != null) {
            saveMeetFilesHandler.onResult(result);
        }
    }

    /**
     * Turns server logging on for hosts, presenters and roster positions below 50, and off for
     * others. enabled starts null, which isServerLogEnabled treats as on. For example index 59
     * with no role turns logging off, and becoming host later turns it back on with a request
     * whose is_stop is false.
     */
    private class ServerLogPolicy {
        private boolean isHost = false;
        private boolean isPresenter = false;
        private Integer rosterIndex = null;
        private Boolean enabled = null;

        private void setServerLogEnabled(boolean enable) {
            // The RESET_MEET_LOG_SEND_STATUS request goes out only when the value is first decided
            // or changes; is_stop is the inverse of enable.
            if (enabled == null || enabled != enable) {
                Log.i(TAG, "ServerLogPolicy, set server log " + (enable ? "ON" : "OFF"));
                ApiRequest request = new ApiRequest("RESET_MEET_LOG_SEND_STATUS");
                request.setRequestId(UUID.randomUUID().toString());
                request.putParam("meet_key", sessionId);
                request.putParam("is_stop", !enable);
                Log.d(TAG, "ServerLogPolicy, request={}", request);
                binderService.startRequestAsync(request, new BinderService.RequestCallback() {
                    @Override
                    public void onError(ApiResponse response, String requestId) {
                        Log.d(TAG, "ServerLogPolicy, response={}", response);
                    }
                });
            }
            enabled = enable;
        }

        void setRosterIndex(int rosterIndex) {
            // Only the first index is kept; later refreshes leave it unchanged.
            if (this.rosterIndex == null) {
                this.rosterIndex = rosterIndex;
                Log.d(TAG, "ServerLogPolicy, roster index is " + rosterIndex + ", max index is 50");
                updatePolicy();
            }
        }

        boolean isServerLogEnabled() {
            return enabled == null || enabled;
        }

        /**
         * Once logging is on, this returns early, so a lost role never switches it back off.
         */
        void updatePolicy() {
            if (enabled != null && enabled) {
                return;
            }
            if (isHost || isPresenter) {
                setServerLogEnabled(true);
            } else if (rosterIndex != null) {
                // Index 49 keeps logging on and 50 turns it off.
                setServerLogEnabled(rosterIndex < 50);
            }
        }

        void setHost(boolean isHost) {
            if (this.isHost != isHost) {
                this.isHost = isHost;
                Log.d(TAG, "ServerLogPolicy, isHost " + isHost);
                updatePolicy();
            }
        }

        void setPresenter(boolean isPresenter) {
            if (this.isPresenter != isPresenter) {
                this.isPresenter = isPresenter;
                Log.d(TAG, "ServerLogPolicy, isPresenter " + isPresenter);
                updatePolicy();
            }
        }
    }

    /** Set when the session reports it is ready (and again on reconnect); cleared on disconnect and cleanup. */
    private boolean sessionReady;

    @Override
    public boolean isSessionReady() {
        return sessionReady;
    }

    /** The meet has started and not ended, as the meet's user binder says. */
    @Override
    public boolean isMeetingLive() {
        UserBinder userBinder = getUserBinder();
        return userBinder != null && userBinder.isMeetStarted() && !userBinder.isMeetEnded();
    }

    /** The meet's audio conference is running. */
    @Override
    public boolean isAudioStarted() {
        return audioConfStarted;
    }

    /** The meet's video conference has started. */
    @Override
    public boolean isVideoStarted() {
        return videoConfStarted;
    }
}
