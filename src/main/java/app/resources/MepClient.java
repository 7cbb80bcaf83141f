/*
 * Static facade the host app calls to set up the SDK, link an account, join or ring meetings, open
 * chats and read push notifications. initialize stores the Application and installs logging and
 * handlers. setupDomain configures the server and starts the core SDK, and ensureSdkReady
 * reinitialises the SDK from the stored domains when it is not initialised. Meeting joins pass an
 * access check through MeetQueryCallback and the waiting-room callbacks before MeetLookup joins or
 * starts the session. Results reach callers through ResultCallback, and null callbacks are
 * skipped.
 */
package app.resources;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.ApplicationDelegate;
import account2.AccountManager;
import app.binder.support.ErrorMapper;
import app.binder.support.InteractorFactory;
import app.callback.ResultCallback;
import app.common.LinkConfig;
import app.common.Logger;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.link.LinkManager;
import app.livechat.MEPClientDelegate;
import app.logging.LogLevel;
import app.meet.call.RingCallManager;
import app.meet.error.MeetErrorCode;
import app.meet.session.MeetLookup;
import app.meet.ui.MeetFloatingManager;
import app.module.ModuleManager;
import app.quicklink.QuickLinkClickHandler;
import app.recurrence.RecurrenceOccurrenceCalculator;
import app.server.EmptyServerSettings;
import app.server.ServerSettings;
import app.startup.ModuleInitializer;
import rpc.BinderService;
import util.StringUtils;
import app.ui3.ConnectionHelper;
import app.util.AppState;

import chat2.AccessTokenLinker;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.dashboard.DashboardFragment;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import notification.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the public client APIs.
 */
public class MepClient {
    /**
     * Log tag shared by the callback classes in this package, which log through MepClient.TAG.
     */
    static final String TAG = "MEPClient";
    /**
     * Set by initialize and read by the waiting-room callbacks, showMeetRinger and isInternalApp;
     * null until initialize runs.
     */
    static Application application = null;
    /**
     * Built lazily by getLogger; volatile so the double-checked locking there publishes a fully
     * built instance.
     */
    private static volatile Logger logger = null;
    /**
     * Built lazily by getClientDelegate with the same double-checked locking, which is why it is
     * volatile.
     */
    private static volatile ChatCallbacks clientDelegate = null;
    /**
     * Current link attempt started by linkWithAt; a new call cancels and replaces the previous
     * one.
     */
    private static ConnectionHelper connectionHelper = null;

    /**
     * On first use, creates a Logger that forwards each level to android.util.Log with the same
     * tag, message and throwable; the second null check inside the lock stops two threads from
     * each creating one.
     */
    private static Logger getLogger() {
        if (logger == null) {
            synchronized (MepClient.class) {
                if (logger == null) {
                    logger = new Logger() {
                        @Override
                        public void verbose(String tag, String msg) {
                            android.util.Log.v(tag, msg);
                        }

                        @Override
                        public void error(String tag, String msg) {
                            android.util.Log.e(tag, msg);
                        }

                        @Override
                        public void warn(String tag, String msg) {
                            android.util.Log.w(tag, msg);
                        }

                        @Override
                        public void info(String tag, String msg) {
                            android.util.Log.i(tag, msg);
                        }

                        @Override
                        public void debug(String tag, String msg) {
                            android.util.Log.d(tag, msg);
                        }

                        @Override
                        public void verbose(String tag, String msg, Throwable th) {
                            android.util.Log.v(tag, msg, th);
                        }

                        @Override
                        public void info(String tag, String msg, Throwable th) {
                            android.util.Log.i(tag, msg, th);
                        }

                        @Override
                        public void debug(String tag, String msg, Throwable th) {
                            android.util.Log.d(tag, msg, th);
                        }

                        @Override
                        public void warn(String tag, String msg, Throwable th) {
                            android.util.Log.w(tag, msg, th);
                        }

                        @Override
                        public void error(String tag, String msg, Throwable th) {
                            android.util.Log.e(tag, msg, th);
                        }
                    };
                }
            }
        }
        return logger;
    }

    /**
     * Stores the Application, hands it to the SDK and flag manager, and routes SDK logging through
     * getLogger. It then installs the quick-link, module-install and meeting handlers and
     * initialises links, ClientInternal and the stored user id.
     */
    public static void initialize(Application context) {
        Log.i(TAG, "initialize");
        application = context;
        SdkManager.setContext(application);
        FlagManager.getInstance().setContext(application);
        Log.setLogger(getLogger());
        ClientInternal.setActionHandler(new QuickLinkClickHandler(application));
        ModuleManager.setInstallHandler((moduleName, installCallback) -> requestModuleInstall(moduleName, installCallback));
        ApplicationDelegate.getInstance().setLoggingEnabled(true);
        ApplicationDelegate.getInstance().setMeetingHandler(new RecurrenceOccurrenceCalculator());
        LinkManager.initialize(application);
        ClientInternal.initialize();
        ApplicationDelegate.readUserIdFromLocal(application);
        String packageName = application.getPackageName();
        // The meet notification channel id is the package name plus "$meet", so a package a.b
        // gives a.b$meet; with an empty package name no channel is created.
        if (!TextUtils.isEmpty(packageName)) {
            ClientInternal.createNotificationChannel(application, packageName + "$meet", application.getString(StringRes.meet_channel_name));
        }
        ModuleInitializer.initialize(application);
    }

    /**
     * Loads the module synchronously through ClientInternal and reports INSTALLED or FAILED from
     * that boolean; with a null callback the result is only logged.
     */
    private static void requestModuleInstall(String moduleName, ModuleManager.InstallCallback installCallback) {
        boolean loadModule = ClientInternal.loadModule(moduleName);
        Log.i(TAG, "requestModuleInstall: result={}", Boolean.valueOf(loadModule));
        if (installCallback != null) {
            installCallback.onResult(loadModule ? ModuleManager.InstallState.INSTALLED : ModuleManager.InstallState.FAILED);
        }
    }

    public static void setupDomain2(String domain, LinkConfig linkConfig) {
        setupDomain(domain, linkConfig);
    }

    /**
     * Clears AppState and stores the link config before starting the core SDK with only a base
     * domain, so the https and wss domains are passed as null.
     */
    public static void setupDomain(String domain, LinkConfig linkConfig) {
        Log.i(TAG, "setupDomain: domain={}", domain);
        AppState.getInstance().clear();
        AccountManager.getInstance().setLinkConfig(linkConfig);
        initCoreSdk(domain, null, null, linkConfig);
    }

    /**
     * When the domains differ from the stored account, the old data is cleaned up and the new
     * domains and server settings are saved; a non-empty base domain takes precedence over the
     * https/wss pair in both places.
     */
    private static void initCoreSdk(String baseDomain, String httpsDomain, String wssDomain, LinkConfig linkConfig) {
        Log.i(TAG, "initCoreSdk() called. baseDomain={}, httpsDomain={}, wssDomain={}, linkConfig={}", baseDomain, httpsDomain, wssDomain, linkConfig);
        boolean isAccountChanged = ClientInternal.isAccountMismatch(baseDomain, httpsDomain, wssDomain);
        Context context = ApplicationDelegate.getContext();
        ApplicationDelegate.getInstance().createAppDataFolder(context);
        Log.i(TAG, "initCoreSdk: domain changed={}", Boolean.valueOf(isAccountChanged));
        if (isAccountChanged) {
            ApplicationDelegate.getInstance().cleanup(true);
            if (!StringUtils.isEmpty(baseDomain)) {
                AccountManager.getInstance().setBaseDomain(baseDomain);
                AccountManager.getInstance().setEmail(baseDomain);
            } else {
                AccountManager.getInstance().setDomains(httpsDomain, wssDomain);
                AccountManager.getInstance().setAccount(httpsDomain, wssDomain);
            }
            ServerSettings ss = !StringUtils.isEmpty(baseDomain) ? new ServerSettings(baseDomain) : new ServerSettings(httpsDomain, wssDomain);
            ApplicationDelegate.getInstance().setBizServerFactory(ss);
        }
        // Set on every call, including in a remote process, which returns right after without
        // reinitialising the SDK.
        ApplicationDelegate.getInstance().setPushHandler(new EmptyServerSettings());
        if (AndroidUtils.isRemoteProcess(context)) {
            return;
        }
        // Only the main process reinitialises and starts the internal SDK and registers the client
        // delegate as a sync listener; the casts need that delegate to implement
        // BinderService.SyncListener, or a ClassCastException is thrown.
        ApplicationDelegate.getInstance().reinitialize();
        ApplicationDelegate.getInstance().initInternalSdk(null);
        SdkManager.getSdk().setSyncListener((BinderService.SyncListener) getClientDelegate());
        SdkManager.getSdk().addSyncListener((BinderService.SyncListener) getClientDelegate());
        Log.i(TAG, "initCoreSdk() ended");
    }

    /**
     * Throws IllegalStateException when the base, https and wss domains are all empty; otherwise,
     * if the SDK is not initialised, reloads the account and restarts the core SDK with the stored
     * domains and no link config.
     */
    static void ensureSdkReady() {
        String baseDomain = AccountManager.getInstance().getBaseDomain();
        String httpsDomain = AccountManager.getInstance().getHttpsDomain();
        String wssDomain = AccountManager.getInstance().getWssDomain();
        if (TextUtils.isEmpty(baseDomain) && TextUtils.isEmpty(httpsDomain) && TextUtils.isEmpty(wssDomain)) {
            throw new IllegalStateException("Please call setupDomain() first!");
        }
        if (!ApplicationDelegate.getInstance().isSdkInitialized()) {
            AccountManager.getInstance().reload();
            initCoreSdk(baseDomain, httpsDomain, wssDomain, null);
        }
    }

    /**
     * Returns a dashboard fragment only for a bot profile that is not a group client; every other
     * case, including a missing profile, returns null.
     */
    public static Fragment createDashboardFragment() {
        Log.i(TAG, "createDashboardFragment");
        User2 contact = MyProfileInteractorImpl.getInstance().getSettings();
        if (contact != null && contact.isBot()) {
            if (ClientInternal.isGroupClient()) {
                Log.e(TAG, "createDashboardFragment: client dashboard is disabled by admin!");
                return null;
            }
            return DashboardFragment.newInstance(false, false, true);
        }
        return null;
    }

    public static void showMepWindow(Context context) {
        Log.i(TAG, "showMEPWindow: ");
        // Opens the dashboard activity when the binder manager has the dashboard enabled, and
        // otherwise the main landing activity.
        Intent intent = CoreManager.getInstance().getBinderManager().isDashboardEnabled() ? DashboardActivity.createIntent(context) : MainActivity.createStartIntent(context);
        context.startActivity(intent);
    }

    public static Fragment createTimelineFragment() {
        Log.i(TAG, "createTimelineFragment");
        return TimelineFragment.newInstance(true, true);
    }

    public static void joinMeetById(String meetId, ResultCallback<Void> callback) {
        joinMeet(meetId, null, callback);
    }

    /**
     * Stops if checkLoggedIn fails. While a meeting is live, it either brings that same meeting to
     * the front and completes with null, or reports MEPAnotherMeetInProgressError, and returns
     * without joining a second one.
     */
    public static void joinMeet(String meetId, String passcode, ResultCallback<Void> callback) {
        Log.i(TAG, "joinMeet: meetID={}", meetId);
        if (!ClientInternal.checkLoggedIn(callback)) {
            return;
        }
        if (LiveMeetManager.isMeetInProgress()) {
            if (TextUtils.equals(LiveMeetManager.getInstance().getMeetId(), meetId)) {
                Log.i(TAG, "joinMeet: bring meeting window to front");
                MeetFloatingManager.getInstance().switchToFullScreen();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                Log.w(TAG, "joinMeet: already in another meeting!");
                if (callback != null) {
                    MeetErrorCode err = MeetErrorCode.MEPAnotherMeetInProgressError;
                    callback.onError(err.getCode(), err.getMessage());
                }
            }
            return;
        }
        // Both runnables capture the caller's callback, so the final join or start result reaches
        // it through ClientInternal's shared handlers.
        Runnable joinMeetRunnable = () -> {
            joinMeetSession(meetId, passcode, callback);
        };
        Runnable startMeetRunnable = () -> {
            lookupMeetSession(meetId, callback);
        };

        // The access check takes the profile's display name and email, which the waiting-room path
        // uses to register the user.
        checkMeetingAccessWithPassword(meetId, MyProfileInteractorImpl.getInstance().getSettings().getDisplayName(), MyProfileInteractorImpl.getInstance().getSettings().getEmail(), passcode, new ResultCallback<UserBinder>() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "handleMeetingSecurity onError, errorCode={}, message={}", Integer.valueOf(code), message);
                ClientInternal.handleJoinMeetFailed(code, message, callback);

            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                // Joins when there is no binder, the meeting has already started, or the board
                // item is not the current user; a non-null binder for the user's own meeting that
                // has not started goes to MeetLookup.startMeet instead.
                if (userBinder == null || userBinder.isMeetStarted() || !userBinder.getBoardItem().isMyself()) {
                    Log.d(TAG, "handleMeetingSecurity: join meeting");
                    joinMeetRunnable.run();
                } else {
                    Log.d(TAG, "handleMeetingSecurity: start meeting");
                    startMeetRunnable.run();
                }
            }
        });
    }

    /**
     * An empty id reports MEPObjectNotFoundError before login is checked; a failed login check
     * then returns after a warning.
     */
    public static void showMeetRinger(String meetId, ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(meetId)) {
            Log.w(TAG, "showMeetRinger: invalid meet id!");
            if (callback != null) {
                MeetErrorCode err = MeetErrorCode.MEPObjectNotFoundError;
                callback.onError(err.getCode(), err.getMessage());
            }
            return;
        }
        if (!ClientInternal.checkLoggedIn(callback)) {
            Log.w(TAG, "showMeetRinger: not logged in!");
            return;
        }
        Log.i(TAG, "showMeetRinger: meetID={}", meetId);
        LiveMeetManager.getInstance().queryMeet(meetId, true, new Callback<UserBinder>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "showMeetRinger(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
                // The toast is shown even when the callback is null.
                UiUtils.showShortToast(MepClient.application, StringRes.meet_failed_to_load);
                if (callback != null) {
                    // Errors are mapped twice, first by ErrorMapper and then by ClientInternal,
                    // while the server message is passed through unchanged.
                    callback.onError(ClientInternal.mapErrorCode(ErrorMapper.mapErrorCode(errorCode)), message);
                }
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                Log.i(TAG, "showMeetRinger(), onCompleted");
                if (userBinder.isMeetEnded()) {
                    if (callback != null) {
                        MeetErrorCode err = MeetErrorCode.MEPMeetEndedError;
                        callback.onError(err.getCode(), err.getMessage());
                    }
                } else {
                    RingCallManager.getInstance().startRingForMeet(userBinder);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            }
        });
    }

    /**
     * Package-level entry used by MeetQueryCallback to rerun the whole access check after a
     * waiting-room user is created.
     */
    static void checkMeetingAccess(final String meetId, String displayName, String email, final String passcode, final ResultCallback<UserBinder> callback) {
        checkMeetingAccessWithPassword(meetId, displayName, email, passcode, callback);
    }

    /**
     * Each check builds a new MeetQueryCallback holding the meeting id, identity and passcode,
     * which decides membership, waiting room and password once the binder arrives.
     */
    private static void checkMeetingAccessWithPassword(final String meetId, final String displayName, final String email, final String passcode, final ResultCallback<UserBinder> resultCallback) {
        queryMeeting(meetId, passcode, new MeetQueryCallback(resultCallback, meetId, email, displayName, passcode));
    }

    /**
     * When linked, looks the binder up directly with the passcode and forwards either result;
     * otherwise it connects first and the query runs from connectThenCallback.
     */
    private static void queryMeeting(String meetId, String passcode, final Callback<UserBinder> callback) {
        UserBinderInteractor binderInteractor = InteractorFactory.getInstance().getBinderInteractor();
        if (isLinked()) {
            binderInteractor.findBinder(meetId, null, passcode, new Callback<UserBinder>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (callback != null) {
                        callback.onSuccess(userBinder);
                    }
                }
            });
            return;
        }
        // Not linked yet: connect first, then query the meeting.
        ConnectionHelper.ensureConnected(() -> {
            connectThenCallback(binderInteractor, meetId, passcode, callback);
        }, new ConnectionHelper.ConnectionListener() {
            @Override
            public void onResult(boolean connected) {
                // Only a failed connection is handled here, reported as code 3000; on success the
                // query is left to the runnable given to ensureConnected.
                if (connected) {
                    return;
                }
                if (callback != null) {
                    callback.onError(3000, "Connection disconnected");
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onCancelled2() {

            }
        }, 10);
    }

    /**
     * Loads the owner name, then MeetConnectCallback updates the binder with it and forwards the
     * result to the callback.
     */
    private static void connectThenCallback(UserBinderInteractor binderInteractor, String meetId, String passcode, Callback callback) {
        MyProfileInteractorImpl.getInstance().loadOwnerName(new MeetConnectCallback(binderInteractor, meetId, passcode, callback));
    }

    /**
     * Starts the meeting by id without a passcode; MeetSessionCallback reports through the same
     * handlers as a join.
     */
    private static void lookupMeetSession(String meetId, ResultCallback callback) {
        new MeetLookup().startMeet(meetId, new MeetSessionCallback(callback));
    }

    /**
     * Joins with the caller's passcode; JoinMeetCallback sends the result to ClientInternal's join
     * handlers.
     */
    private static void joinMeetSession(String meetId, String passcode, ResultCallback callback) {
        Log.i(TAG, "joinMeet: ");
        new MeetLookup().joinMeet(meetId, passcode, new JoinMeetCallback(callback));
    }

    public static boolean isLinked() {
        boolean isLinked = LinkManager.isLinked();
        Log.d(TAG, "isLinked: {}", Boolean.valueOf(isLinked));
        return isLinked;
    }

    public static void unlink(ResultCallback<Void> callback) {
        Log.i(TAG, "unlink");
        LinkManager.unlink(callback);
        ClientInternal.getNoOpProvider();
    }

    public static void localUnlink(ResultCallback<Void> callback) {
        Log.i(TAG, "localUnlink");
        LinkManager.localUnlink(callback);
    }

    /**
     * A null level sets the log level to 100 instead of a LogLevel value.
     */
    public static void setLogLevel(LogLevel level) {
        if (level != null) {
            Log.setLogLevel(level.getLevel());
        } else {
            Log.setLogLevel(100);
        }
    }

    public static CoreManager getCoreManager() {
        return CoreManager.getInstance();
    }

    public static ChatCallbacks getClient() {
        return getClientDelegate();
    }

    /**
     * Ready once the SDK is initialised and an account is linked.
     */
    public static boolean isReady() {
        return ApplicationDelegate.getInstance().isSdkInitialized() && isLinked();
    }

    /**
     * Whether this SDK runs inside the vendor's own app rather than a host app (bool resource
     * internal_app, false unless a host overrides it).
     */
    public static boolean isInternalApp() {
        // Returns false before initialize, while application is still null, without reading the
        // resource.
        return application != null && application.getResources().getBoolean(R.bool.internal_app);
    }

    /**
     * Creates the MEPClientDelegate once, with double-checked locking on ChatCallbacks.class; each
     * call logs the instance.
     */
    public static ChatCallbacks getClientDelegate() {
        if (clientDelegate == null) {
            synchronized (ChatCallbacks.class) {
                if (clientDelegate == null) {
                    clientDelegate = new MEPClientDelegate();
                }
            }
        }
        Log.d(TAG, "getClientDelegate: {}", clientDelegate);
        return clientDelegate;
    }

    public static void createMeet(String truncateMessageText, String contentTitle, String contentText) {
        createMeetWithOptions(truncateMessageText, contentTitle, contentText, null, null);
    }

    /**
     * Passes the texts, type and callback straight to ClientInternal with a null first argument;
     * createMeet passes a null type and callback.
     */
    public static void createMeetWithOptions(String truncateMessageText, String contentTitle, String contentText, String msgNotificationType, ResultCallback<Void> callback) {
        ClientInternal.registerNotification(null, truncateMessageText, contentTitle, contentText, msgNotificationType, callback);
    }

    public static boolean isMepNotification(Intent intent) {
        boolean isMEPNotification = NotificationHelper.isValidRemoteNotification(intent);
        Log.d(TAG, "isMEPNotification: {}", Boolean.valueOf(isMEPNotification));
        return isMEPNotification;
    }

    public static String getNotificationMessageText(Context context, Intent intent) {
        String msgText = NotificationHelper.getNotificationMessageText(context, intent);
        Log.d(TAG, "getNotificationMessageText: {}", msgText);
        return msgText;
    }

    /**
     * Returns 0 when not linked or when there is no session manager; otherwise returns the count
     * from getUnreadCount(false).
     */
    public static int getUnreadMessageCount() {
        int unreadCount = 0;
        if (!isLinked()) {
            Log.w(TAG, "getUnreadMessageCount: user not linked!");
            return 0;
        }
        ConversationManager chatHistoryManager = CoreManager.getInstance().getSessionManager();
        if (chatHistoryManager != null) {
            unreadCount = chatHistoryManager.getUnreadCount(false);
        }
        Log.d(TAG, "getUnreadMessageCount: {}", Integer.valueOf(unreadCount));
        return unreadCount;
    }

    public static void openChat(String chatID, long feedSequence, ResultCallback<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatID, Long.valueOf(feedSequence));
        ClientInternal.openChat(chatID, feedSequence, null, callback);
    }

    /**
     * Builds a string map from a push intent. A null intent fails with MEPObjectNotFoundError and
     * a missing account with MEPNotLinkedError; every other case completes, possibly with an empty
     * map. Values come first from the JSON in the request extra and fall back to plain intent
     * extras.
     */
    public static void parseRemoteNotification(Intent intent, ResultCallback<Map<String, String>> callback) {
        if (intent == null) {
            Log.w(TAG, "parseRemoteNotification: no notification content!");
            if (callback != null) {
                MeetErrorCode err = MeetErrorCode.MEPObjectNotFoundError;
                callback.onError(err.getCode(), err.getMessage());
                return;
            }
            return;
        }
        Log.d(TAG, "parseRemoteNotification: notificationIntent={}", intent);
        Map<String, String> resultMap = new HashMap<>();
        if (AccountManager.getInstance().getAccountInfo() == null) {
            Log.i(TAG, "parseRemoteNotification: user not linked!");
            if (callback != null) {
                MeetErrorCode err = MeetErrorCode.MEPNotLinkedError;
                callback.onError(err.getCode(), err.getMessage());
                return;
            }
            return;
        }
        // A notification counts as meeting-started when the action_loc_key extra equals MIA; that
        // changes which keys the map gets at the end.
        boolean isMeetStartedNotification = "MIA".equals(intent.getStringExtra("action_loc_key"));
        String signatureSequence = null;
        String meetSessionKeyFromReq = null;
        String boardIdFromReq = null;
        String feedSequence = null;
        String todoSequence = null;
        String fileSequence = null;
        boolean isSessionObject = false;
        String requestField = intent.getStringExtra("request");
        if (TextUtils.isEmpty(requestField)) {
            Log.i(TAG, "parseRemoteNotification, no request field.");
        } else {
            // A malformed request is logged and leaves the values not yet parsed null, so the
            // intent-extra fallbacks below still apply.
            try {
                JSONObject requestObject = new JSONObject(requestField);
                JSONObject objectField = requestObject.optJSONObject("object");
                if (objectField != null) {
                    JSONObject sessionField = objectField.optJSONObject("session");
                    if (sessionField != null) {
                        // A session object with session_key supplies the meet id, its original
                        // board id and scheduled_start_time; optLong gives 0 when the start time
                        // is missing.
                        isSessionObject = sessionField.has("session_key");
                        if (isSessionObject) {
                            meetSessionKeyFromReq = sessionField.optString("session_key");
                            boardIdFromReq = sessionField.optString("original_board_id");
                            resultMap.put("scheduled_start_time", String.valueOf(sessionField.optLong("scheduled_start_time")));
                        }
                    }
                    // Board details are only read when the request is not about a meet session.
                    JSONObject boardField = objectField.optJSONObject("board");
                    if (!isSessionObject && boardField != null) {
                        String boardID = boardField.optString("id");
                        JSONArray feedsArray = boardField.optJSONArray("feeds");
                        if (feedsArray != null && feedsArray.length() > 0) {
                            // Only the first element of each array is read; e.g. feeds
                            // [{sequence:5},{sequence:6}] gives feedSequence 5.
                            JSONObject feedField = feedsArray.optJSONObject(0);
                            if (feedField != null) {
                                feedSequence = feedField.optString("sequence");
                            }
                        }
                        JSONArray todosArray = boardField.optJSONArray("todos");
                        if (todosArray != null && todosArray.length() > 0) {
                            JSONObject todosField = todosArray.optJSONObject(0);
                            if (todosField != null) {
                                todoSequence = todosField.optString("sequence");
                            }
                        }
                        JSONArray transactionsArray = boardField.optJSONArray("transactions");
                        if (transactionsArray != null && transactionsArray.length() > 0) {
                            JSONObject transactionsField = transactionsArray.optJSONObject(0);
                            if (transactionsField != null) {
                                fileSequence = transactionsField.optString("sequence");
                            }
                        }
                        JSONArray signaturesArray = boardField.optJSONArray("signatures");
                        if (signaturesArray != null && signaturesArray.length() > 0) {
                            JSONObject signaturesField = signaturesArray.optJSONObject(0);
                            if (signaturesField != null) {
                                signatureSequence = signaturesField.optString("sequence");
                            }
                        }
                        // optString yields an empty string for a missing id, and the fallback
                        // below then reads board_id from the intent.
                        boardIdFromReq = boardID;
                    }
                } else {
                    Log.i(TAG, "parseRemoteNotification, no object field.");
                }
            } catch (JSONException e) {
                Log.i(TAG, "parseRemoteNotification, malformed request field.");
                e.printStackTrace();
            }
        }
        // Meeting-started notifications carry only meet_id, taken from the request or the
        // session_key extra, and meet_started=true; board and sequence values are dropped.
        if (isMeetStartedNotification) {
            if (TextUtils.isEmpty(meetSessionKeyFromReq)) {
                meetSessionKeyFromReq = intent.getStringExtra("session_key");
            }
            if (!TextUtils.isEmpty(meetSessionKeyFromReq)) {
                resultMap.put("meet_id", meetSessionKeyFromReq);
            }
            resultMap.put("meet_started", "true");
        } else {
            // For a session object the board_id extra is not consulted, since the original board
            // id was already taken from the session.
            if (TextUtils.isEmpty(boardIdFromReq) && !isSessionObject) {
                boardIdFromReq = intent.getStringExtra("board_id");
            }
            if (!TextUtils.isEmpty(boardIdFromReq)) {
                resultMap.put("chat_id", boardIdFromReq);
            }
            if (!TextUtils.isEmpty(meetSessionKeyFromReq)) {
                resultMap.put("meet_id", meetSessionKeyFromReq);
            }
            if (TextUtils.isEmpty(feedSequence)) {
                feedSequence = intent.getStringExtra("feed_sequence");
            }
            if (!TextUtils.isEmpty(feedSequence)) {
                resultMap.put("feed_sequence", feedSequence);
            }
            if (!TextUtils.isEmpty(todoSequence)) {
                resultMap.put("todo_sequence", todoSequence);
            }
            if (!TextUtils.isEmpty(fileSequence)) {
                resultMap.put("transaction_sequence", fileSequence);
            }
            if (!TextUtils.isEmpty(signatureSequence)) {
                resultMap.put("signature_equence", signatureSequence);
            }
        }
        // Example: a non-MIA intent whose request has board id B1 and first feed sequence 5
        // completes with chat_id=B1 and feed_sequence=5.
        if (callback != null) {
            callback.onCompleted(resultMap);
        }
    }

    /**
     * ensureSdkReady runs first and throws if no domain was set up; a blank token then reports
     * MEPInvalidAccountError without touching the current link.
     */
    public static void linkWithAt(final String accessToken, final ResultCallback<Void> callback) {
        Log.i(TAG, "linkWithAT");
        ensureSdkReady();
        if (LinkUtil.isBlank(accessToken)) {
            if (callback != null) {
                MeetErrorCode err = MeetErrorCode.MEPInvalidAccountError;
                callback.onError(err.getCode(), err.getMessage());
                return;
            }
            return;
        }
        // An existing link is removed first and the call then repeats itself, so the new token is
        // linked with no account linked; an unlink failure goes to the caller with a mapped code.
        if (isLinked()) {
            Log.i(TAG, "linkWithAT(), but should logout current user.");
            unlink(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void obj) {
                    Log.i(MepClient.TAG, "linkWithAT(), logout current user done!");
                    MepClient.linkWithAt(accessToken, callback);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.i(MepClient.TAG, "linkWithAT(), logout current user failed with errorCode={}, errMsg={}!", Integer.valueOf(errorCode), msg);
                    if (callback != null) {
                        callback.onError(ClientInternal.mapErrorCode(errorCode), msg);
                    }
                }
            });
            return;
        }
        // An earlier attempt still held here is cancelled and dropped before the new one is
        // created.
        if (connectionHelper != null) {
            connectionHelper.cancelConnect();
            connectionHelper = null;
        }
        connectionHelper = new ConnectionHelper(new ConnectionHelper.ConnectionListener() {
            @Override
            public void onStart() {
                MepClient.ensureSdkReady();
            }

            // Failure is reported only when the account is not linked and the connection failed;
            // the partial link is then undone with unlink(null) and MEPNetworkError is reported.
            @Override
            public void onResult(boolean connected) {
                if (MepClient.isLinked() || connected) {
                    return;
                }
                Log.i(MepClient.TAG, "linkWithAT: timeout");
                MepClient.unlink(null);
                if (callback != null) {
                    MeetErrorCode err2 = MeetErrorCode.MEPNetworkError;
                    callback.onError(err2.getCode(), err2.getMessage());
                }
            }

            // A cancelled connection is reported as MEPInvalidAccountError.
            @Override
            public void onCancelled2() {
                if (callback != null) {
                    MeetErrorCode err2 = MeetErrorCode.MEPInvalidAccountError;
                    callback.onError(err2.getCode(), err2.getMessage());
                }
            }
        }, 100);
        // AccessTokenLinker gets the caller's callback, so the result of the link itself is
        // reported from there rather than from the listener.
        AccessTokenLinker linker = new AccessTokenLinker(callback);
        connectionHelper.startConnectTask(linker, accessToken);
    }
}
