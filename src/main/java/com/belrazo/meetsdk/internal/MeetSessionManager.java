/*
 * Keeps one process-wide meeting session and drives joining it over a BinderService client.
 * startJoinSession parks an anonymous join in pendingJoin and posts a 30-second timeout. When the
 * status listener reports CONNECTED, the join runs, and then AnonymousJoinCallback or
 * onJoinTimeout settles joinCallback. joinSession instead joins at once, but only while the sync
 * listener has seen the user ONLINE. Both paths go through joinSessionForApp, which builds the
 * MeetSessionProvider, registers this manager to forward session events to the caller's listener,
 * and queues meets whose end failed so checkGhostMeets can later leave or end them one at a time.
 */
package com.belrazo.meetsdk.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import sdk.errors.SdkError;
import rpc.BinderService;
import services.ServiceLocator;
import util.StringUtils2;

public class MeetSessionManager implements MeetSession2.MeetSessionListener {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static MeetSessionManager INSTANCE = new MeetSessionManager();
    static final String TAG = MeetSessionManager.class.getSimpleName();

    private MeetSessionProvider session;
    private MeetSession2.MeetSessionListener sessionListener;
    private BinderService mxClient;
    private Application application;

    /**
     * new Handler() with no argument uses the looper of the constructing thread, here the thread
     * that first loads this class, and throws on a thread without one; the join timeout is posted
     * on it.
     */
    Handler handler = new Handler();
    /**
     * Set by startJoinSession and cleared on success, failure, timeout or session end, so that
     * caller is notified at most once.
     */
    MeetCallback<MeetSession2> joinCallback = null;
    // Join that waits until the client reports a connection
    private PendingJoin pendingJoin = null;
    /**
     * Updated only by the status listener that joinSession installs; joinSession reads it to
     * choose between error codes 272 and 273.
     */
    private BinderService.ConnectionState connectionState = BinderService.ConnectionState.DISCONNECTED;
    /**
     * Holds the last non-null sync state reported; isOnline compares it to ONLINE.
     */
    private BinderService.SyncState userState = BinderService.SyncState.NONE;
    // Client that already carries the sync listener registered by joinSession
    private BinderService syncListenerClient = null;

    /**
     * Holds at most 5 meets whose end failed; offer on a full queue returns false and that meet is
     * not recorded.
     */
    private BlockingQueue<MeetSession2.MeetSessionInfo> ghostSessions = new ArrayBlockingQueue<>(5);

    private MeetSessionManager() {
        Log.w(TAG, "MxSessionManager");
    }

    public static MeetSessionManager getInstance() {
        return INSTANCE;
    }

    public static boolean isMainThread() {
        // True only when the caller's looper is the main looper; a thread with no looper gets null
        // from myLooper and so false.
        return Looper.getMainLooper() == Looper.myLooper() ? true : false;
    }

    /**
     * Throws Exception if the method is not called in the main thread.
     *
     * @throws Exception
     */
    public static void checkMainThread() throws Exception {
        if (!isMainThread()) throw new Exception("The API must be called in Main Thread!");
    }

    /**
     * On success it builds a UserBinder only when the response carries data, taking the id from
     * the data and the object id from the client's user id; with no data the callback receives
     * null. Any other status passes the server's error code and message to onError3.
     */
    private void onBinderQueried(
            @NonNull Callback<UserBinder> callback,
            @NonNull ApiResponse resp,
            @Nullable String requestId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            UserBinder binder = null;
            ResponseData data = resp.getData();
            if (data != null) {
                binder = new UserBinder();
                binder.setId(data.getString("id"));
                binder.setObjectId(mxClient.getUserId());
            }
            if (callback != null) {
                callback.onSuccess(binder);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Looks the meet up by its key and sends END_MEET if this user was host, or LEAVE_MEET
     * otherwise, but only when the returned binder shows the meet started and not ended. A null
     * session, an empty key, a null binder, a meet not running or a failed lookup stops without
     * calling callback. Only the sent request reports to it, and a successful or completed
     * response counts as done.
     */
    private void leaveGhostSession(@Nullable final MeetSession2.MeetSessionInfo session, @NonNull final Callback<Void> callback) {
        if (session == null) {
            return;
        }
        Log.d(TAG, "leaveGhostSession: session={}", session);
        if (!StringUtils2.isEmpty(session.sessionKey)) {
            retrieveMeetBinder(session.sessionKey, new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (userBinder != null && userBinder.isMeetStarted() && !userBinder.isMeetEnded()) {
                        ApiRequest req = new ApiRequest(session.isHost ? "END_MEET" : "LEAVE_MEET");
                        req.setRequestId(UUID.randomUUID().toString());
                        req.addParam("meet_key", session.sessionKey);
                        mxClient.sendRequest(req, (resp, reqId) -> {
                            if (resp.isSuccess() || resp.isCompleted()) {
                                callback.onSuccess(null);
                            } else {
                                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                            }
                        });
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "retrieveMeetBinder errorCode={},message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Queries the meet's binder by key under the current user's id and routes the reply through
     * onBinderQueried; an empty key or no client yet returns without calling callback.
     */
    private void retrieveMeetBinder(String sessionKey, Callback<UserBinder> callback) {
        if (StringUtils2.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }
        if (mxClient != null) {
            ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(mxClient.getUserId());
            req.addParam("meet_key", sessionKey);
            Log.d(TAG, "retrieveMeetBinder(), req={}", req);
            mxClient.sendRequest(req, (resp, reqId) ->
                    MeetSessionManager.this.onBinderQueried(callback, resp, reqId));
        }
    }

    /**
     * Handles at most one queued ghost meet per call, and only while the client is connected. On
     * an empty queue poll returns null and leaveGhostSession returns at once. The entry is removed
     * before its request runs, so a meet whose leave fails is not queued again here.
     */
    public void checkGhostMeets() {
        Log.d(TAG, "checkGhostMeets");
        if (mxClient != null && mxClient.getConnectionState() == BinderService.ConnectionState.CONNECTED) {
            leaveGhostSession(ghostSessions.poll(), new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "leaveOrEndGhostSession: completed");
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "leaveOrEndGhostSession: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void clearGhostMeets() {
        ghostSessions.clear();
    }

    public MeetSessionProvider getSession() {
        return session;
    }

    /**
     * Stores the application and initialises the app and service-locator singletons; both join
     * methods later overwrite the stored application with the one they receive.
     */
    public void initialize(Application application) throws Exception {
        Log.d(TAG, "initialize appContext=" + application);
        this.application = application;
        AppInitializer.getInstance().init(application);
        ServiceLocator.getInstance().init(application);
    }

    public boolean isOnline() {
        return userState == BinderService.SyncState.ONLINE;
    }

    /**
     * A null new state keeps the previous one; the old state is passed in but not read.
     */
    private void onUserStateChanged(@Nullable BinderService.SyncState newState, int oldState) {
        Log.w(TAG, "onUserStateChanged state=" + newState);
        if (newState != null) {
            userState = newState;
        }
    }

    private interface PendingJoin {
        void execute();
    }

    /**
     * This is the status listener set by startJoinSession. Only a CONNECTED report runs the parked
     * join, and the field is cleared afterwards so a later reconnect does not join a second time.
     * Other states are only logged.
     */
    private void onClientConnectionChanged(
            @Nullable BinderService.ConnectionState connectionState,
            @Nullable BinderService.ProxyError proxyError,
            @Nullable BinderService.ErrorType errorType
    ) {
        Log.i(TAG, "connectionState is " + connectionState);
        if (connectionState == BinderService.ConnectionState.CONNECTED) {
            if (pendingJoin != null) {
                pendingJoin.execute();
                pendingJoin = null;
            }
        }
    }

    /**
     * Joins with this manager as the session listener, through an AnonymousJoinCallback that holds
     * the same timeout task so it can cancel it.
     */
    private void joinAnonymously(
            @NonNull SessionApi.MxSessionConfig config,
            @NonNull Runnable timeoutTask
    ) {
        joinSessionForApp(config, this, new AnonymousJoinCallback(this, timeoutTask));
    }

    /**
     * This is the status listener set by joinSession; it only records the state, which may be
     * null, for joinSession's error choice.
     */
    private void onConnectionStateChanged(
            @Nullable BinderService.ConnectionState connectionState,
            @Nullable BinderService.ProxyError proxyError,
            @Nullable BinderService.ErrorType errorType
    ) {
        this.connectionState = connectionState;
        Log.w(TAG, "onConnectionStateChanged state=" + connectionState);
    }

    /**
     * Runs 30 seconds after startJoinSession unless AnonymousJoinCallback removed it first. It
     * acts only while joinCallback is still set. Cleanup drops the parked join before code 4 is
     * reported, so a client that connects later does not start the join.
     */
    private void onJoinTimeout() {
        if (joinCallback != null) {
            cleanupForApp();
            joinCallback.onFailed(SdkError.fromCode(4));
            joinCallback = null;
        }
    }

    /**
     * Replaces the session field with a new provider on every call, then asks it to join. On
     * success the caller receives the manager's session field as read when the callback fires; a
     * failure passes the error through unchanged. The end listener decides what happens once the
     * meet is over.
     */
    private void joinSessionForApp(
            @NonNull SessionApi.MxSessionConfig config,
            @NonNull MeetSession2.MeetSessionListener listener,
            @NonNull MeetCallback<MeetSessionProvider> callback
    ) {
        Log.d(TAG, "joinSessionForApp config=" + config);
        session = new MeetSessionProvider(application, mxClient, null);

        session.setEndListener(new SessionApi.SessionLifeCycleListener() {
            @Override
            public void onSessionEnded() {
                Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                cleanupForApp();
            }

            @Override
            public void onSessionEndFailed(MeetSession2.MeetSessionInfo session, int errorCode, String errorMessage) {
                Log.e(TAG, "onSessionEndFailed: code={}, message={}", errorCode, errorMessage);
                // contains compares with equals, so a meet already queued is not added twice;
                // either way the session is cleaned up so a new join can start.
                if (!ghostSessions.contains(session)) {
                    Log.d(TAG, "onSessionEndFailed: ghost session found, session={}", session);
                    boolean added = ghostSessions.offer(session);
                    Log.d(TAG, "mGhostMeets.offer ={}", added);
                }
                cleanupForApp();
            }
        });

        session.joinSession(config, new MeetCallback<String>() {
            @Override
            public void onFailed(@NonNull MeetError meetError) {
                Log.e(TAG, "joinSession onFailed error=" + meetError.toString());
                if (callback != null) {
                    callback.onFailed(meetError);
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(session);
                }
            }
        }, listener);
    }

    /**
     * Refuses with code 258 while a session exists or a join is already parked. Otherwise it
     * stores the client, the listener and the caller, parks the anonymous join, posts the timeout
     * and installs the status listener. Nothing joins until that listener hears CONNECTED; if that
     * never comes within 30000 ms, onJoinTimeout reports the failure.
     */
    public void startJoinSession(
            @NonNull Application appContext,
            @Nullable String userName,
            @NonNull BinderService client,
            @NonNull SessionApi.MxSessionConfig config,
            @NonNull com.belrazo.meetsdk.MeetSession2.MeetSessionListener listener,
            @NonNull MeetCallback<MeetSession2> callback
    ) {
        Log.d(TAG, "joinSession config=" + config);
        if (session != null || pendingJoin != null) {
            callback.onFailed(SdkError.fromCode(258));
            return;
        }
        mxClient = client;
        application = appContext;
        sessionListener = listener;
        joinCallback = callback;

        // The same Runnable object is posted below and handed to AnonymousJoinCallback, because
        // removeCallbacks cancels only that exact instance.
        Runnable timeoutTask = () -> MeetSessionManager.this.onJoinTimeout();

        pendingJoin = () -> MeetSessionManager.this.joinAnonymously(config, timeoutTask);
        handler.postDelayed(timeoutTask, 1000 * 30);

        mxClient.setStatusListener((connectionState, proxyError, errorType) ->
                MeetSessionManager.this.onClientConnectionChanged(
                        connectionState,
                        proxyError,
                        errorType
                )
        );
    }

    /**
     * Joins at once instead of waiting, and refuses with 258 while a session exists. Only when
     * online does it set the caller's listener and join; success marks the provider valid, and
     * failure cleans up before reporting. No timeout is posted and joinCallback is not set on this
     * path.
     */
    public void joinSession(
            @NonNull Application appContext,
            @Nullable String userName,
            @NonNull BinderService client,
            @NonNull SessionApi.MxSessionConfig config,
            @NonNull com.belrazo.meetsdk.MeetSession2.MeetSessionListener listener,
            @NonNull MeetCallback<MeetSessionProvider> callback
    ) {
        Log.d(TAG, "joinSession config=" + config);
        if (session != null) {
            callback.onFailed(SdkError.fromCode(258));
            return;
        }
        mxClient = client;
        application = appContext;

        client.setStatusListener((connState, proxyError, errorType) ->
                MeetSessionManager.this.onConnectionStateChanged(
                        connState, proxyError, errorType
                )
        );
        // Adds the sync listener only when this client differs from the last one given it, so
        // repeated joins on one client do not stack listeners.
        if (syncListenerClient != mxClient) {
            syncListenerClient = mxClient;
            mxClient.addSyncListener((newState, oldState) ->
                    MeetSessionManager.this.onUserStateChanged(newState, oldState));
        }

        // Worked case: connectionState CONNECTED with userState NONE fails with 273, while a
        // connectionState other than CONNECTED fails with 272 whatever the user state.
        if (!isOnline()) {
            if (connectionState != BinderService.ConnectionState.CONNECTED) {
                callback.onFailed(SdkError.withMessage(272, "Client doesn't connect to Server!"));
            } else {
                callback.onFailed(SdkError.withMessage(273, "Client doesn't login to Server"));
            }
        } else {
            sessionListener = listener;
            joinSessionForApp(config, this, new MeetCallback<MeetSessionProvider>() {
                @Override
                public void onFailed(@NonNull MeetError meetError) {
                    MeetSessionManager.this.cleanupForApp();
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                }

                @Override
                public void onSuccess(MeetSessionProvider sessionProvider) {
                    sessionProvider.setSessionValid(true);
                    if (callback != null) {
                        callback.onSuccess(sessionProvider);
                    }
                }
            });
        }
    }


    /**
     * Each listener method below logs and forwards the event to the caller's listener when one is
     * set; cleanupForApp clears that listener, so events after cleanup are dropped.
     */
    @Override
    public void onComponentStarted(MeetSession2 session, MeetSession2.ComponentType type) {
        Log.w(TAG, "onComponentStarted type=" + type);
        if (sessionListener != null) {
            sessionListener.onComponentStarted(session, type);
        }
    }

    @Override
    public void onSessionStartReconnecting(MeetSession2 session) {
        Log.w(TAG, "onSessionStartReconnecting");
        if (sessionListener != null) {
            sessionListener.onSessionStartReconnecting(session);
        }
    }

    @Override
    public void onComponentStopped(MeetSession2 session, MeetSession2.ComponentType type) {
        Log.w(TAG, "onComponentStopped type=" + type);
        if (sessionListener != null) {
            sessionListener.onComponentStopped(session, type);
        }
    }

    @Override
    public void onRosterEnter(MeetSession2 session, MeetParticipant2 meetParticipant) {
        Log.d(TAG, "onRosterEnter participant=" + meetParticipant);
        if (sessionListener != null) {
            sessionListener.onRosterEnter(session, meetParticipant);
        }
    }

    @Override
    public void onRecordingStatusChanged(MeetSession2 session, MeetSession2.RecordingState recordingState) {
        Log.w(TAG, "onRecordingStatusChanged");
        if (sessionListener != null) {
            sessionListener.onRecordingStatusChanged(session, recordingState);
        }
    }

    @Override
    public void onRosterLeft(MeetSession2 session, MeetParticipant2 meetParticipant) {
        Log.d(TAG, "onRosterLeft participant=" + meetParticipant);
        if (sessionListener != null) {
            sessionListener.onRosterLeft(session, meetParticipant);
        }
    }

    @Override
    public void onRosterUpdate(MeetSession2 session, MeetParticipant2 meetParticipant) {
        Log.d(TAG, "onRosterUpdate participant=" + meetParticipant);
        if (sessionListener != null) {
            sessionListener.onRosterUpdate(session, meetParticipant);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MeetSession2 session) {
        Log.w(TAG, "onSessionReconnectTimeout");
        if (sessionListener != null) {
            sessionListener.onSessionReconnectTimeout(session);
        }
    }

    @Override
    public void onMuteStateChanged(boolean muted) {
        if (sessionListener != null) {
            sessionListener.onMuteStateChanged(muted);
        }
    }

    @Override
    public void onSessionReconnected(MeetSession2 session) {
        Log.w(TAG, "onSessionReconnected");
        if (sessionListener != null) {
            sessionListener.onSessionReconnected(session);
        }
    }

    @Override
    public void onSessionEnded(MeetSession2 session) {
        Log.w(TAG, "onSessionEnded ");
        // With joinCallback cleared, a timeout still pending after the end reports nothing.
        joinCallback =  null;
        if (sessionListener != null) {
            sessionListener.onSessionEnded(session);
        }
    }

    /**
     * Releases the current session and drops the forwarding listener and any parked join, which
     * lets both join methods accept a new join; joinCallback, the client and the ghost queue are
     * left as they are.
     */
    void cleanupForApp() {
        Log.d(TAG, "cleanupForApp start");
        if (session != null) {
            session.cleanup();
            session = null;
        }

        sessionListener = null;
        pendingJoin = null;
        Log.i(TAG, "cleanupForApp end");
    }
}
