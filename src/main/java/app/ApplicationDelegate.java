/*
 * Static helpers resolve resources, preferences and system services through SdkManager's context,
 * while the single instance keeps the server factory, handlers, screen state and start flags.
 * initInternalSdk builds the client config from the server factory, starts the client, registers a
 * session callback once and then marks the instance started; reinitialize and cleanup clear that
 * mark so the next start runs again. The current activity and last user id are static: cleanup
 * never touches the activity, and only cleanup(true) drops the last user id. Most static helpers
 * dereference getContext() without a check and fail while SdkManager has no context.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.push.NotificationService;
import app.recurrence.RecurrenceRuleProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SDK's hold on the application: its context and resources, the server it talks to, the
 * state the screens share (current activity, open binder, shared uris, office-hour status) and
 * the start and cleanup of the SDK client. One instance, reached through getInstance(); the
 * resource and context helpers are static.
 */
public class ApplicationDelegate {
    private static final String TAG = "ApplicationDelegate";
    /**
     * Holds only the last user id here; cleanup(true) removes that one key from it.
     */
    private static final String PREFS_CONFIG = "belrazo_cfg";
    /**
     * A separate file, so branding values written through writeOrgBrandingToLocal are not touched
     * by cleanup, which only edits PREFS_CONFIG.
     */
    private static final String PREFS_BRANDING = "belrazo_org_branding";
    private static final String KEY_LAST_USER_ID = "last_user_id";

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final ApplicationDelegate INSTANCE = new ApplicationDelegate();

    /**
     * In-memory copy of the stored last user id: filled by readUserIdFromLocal, refreshed by
     * getLastUserId and cleared by cleanup(true).
     */
    private static String lastUserId;
    /**
     * Held weakly so a finished activity can still be garbage collected; getCurrentActivity then
     * returns null.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * Opens the meet details screen for a context and its arguments.
     */
    public interface MeetDetailsHandler {
        void launch(Context context, Bundle args);
    }

    /**
     * The office-hour status that the chat and flow screens read (60 means the office is
     * closed).
     */
    public static class OfficeState extends MutableLiveData<Integer> {
        OfficeState() {
            // Starts at 0, the same value cleanup resets to, so observers see 0 until a status is
            // set.
            super(0);
        }

        public void setOfficeHourStatus(Integer status) {
            // setValue may only run on the main thread, so other threads use postValue, which
            // delivers later on the main thread; several posts before it runs deliver only the
            // last.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setValue(status);
            } else {
                postValue(status);
            }
        }
    }

    /**
     * The application's name and package as the device reports them.
     */
    public static class AppInfo {
        private final String name;
        private final String packageName;

        AppInfo(String name, String packageName) {
            this.name = name;
            this.packageName = packageName;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static class AppConfig {
        private final AppInfo appInfo;

        AppConfig(AppInfo appInfo) {
            this.appInfo = appInfo;
        }

        public AppInfo getAppInfo() {
            return appInfo;
        }
    }

    private BizServerFactory bizServerFactory;
    private ServerConfigBase pushHandler;
    private RepeatManager uiHost;
    private occurrence.OccurrenceCalculator meetingHandler;
    private MeetDetailsHandler meetDetailsHandler;
    private DataListener dataListener;
    /**
     * Created once with the instance and never replaced, so observers attached through getState or
     * getOfficeState stay attached across cleanup.
     */
    private final OfficeState officeState = new OfficeState();
    /**
     * getHiddenItems hands out this set itself, so callers can change it through that reference;
     * cleanup empties it.
     */
    private final Set<String> hiddenItems = new HashSet<>();
    /**
     * Always a private copy made by setSharedUris, but getOpenInUris returns that copy itself;
     * cleanup sets it to null.
     */
    private List<Uri> sharedUris;
    private UserBinder currentUser;
    private File appDataFolder;
    /**
     * True from the end of initInternalSdk until reinitialize or cleanup; isInitialized and
     * ensureInitialized read it.
     */
    private boolean sdkInitialized;
    /**
     * Keeps initInternalSdk from adding the session callback again; only reinitialize clears it.
     */
    private boolean sessionCallbackAdded;
    private boolean loggingEnabled;
    private boolean drawingMode;
    private boolean forceUpgrading;
    private long clientMaxBodySize;
    private long userCloudMax;

    private ApplicationDelegate() {
    }

    public static ApplicationDelegate getInstance() {
        return INSTANCE;
    }

    // ---- context and resources ----

    public static Context getContext() {
        return SdkManager.getContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public Application getApplication() {
        Context context = getContext();
        // Null while the SDK has no context; otherwise the cast assumes the application context is
        // an Application.
        return context == null ? null : (Application) context.getApplicationContext();
    }

    public Application getUserRepository() {
        return getApplication();
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    public static String getAppPackageName() {
        return getPackageName();
    }

    public String getPackageNameForSdk() {
        return getPackageName();
    }

    public static String getAppLabel() {
        Context context = getContext();
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public String getCachedAppName() {
        // Checks the context first because getAppLabel dereferences it without a check.
        return getContext() == null ? null : getAppLabel();
    }

    public AppConfig getAppConfig() {
        return new AppConfig(new AppInfo(getAppLabel(), getPackageName()));
    }

    public static String getStringById(int resId) {
        return getContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        // A null or empty argument list uses the plain getString overload, so the text is returned
        // without being run through the formatter.
        return formatArgs == null || formatArgs.length == 0
                ? getContext().getString(resId) : getContext().getString(resId, formatArgs);
    }

    public static String getStringWithArgs(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String formatString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String getResourceString(int resId) {
        return getStringById(resId);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        // quantity only picks the plural form; formatArgs fill the text, so a "%d files" resource
        // needs the count passed both as quantity and as an argument.
        return getContext().getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static String getQuantityString2(int resId, int quantity, Object... formatArgs) {
        return getQuantityString(resId, quantity, formatArgs);
    }

    public static String getPlural(int resId, int quantity, Object... formatArgs) {
        return getQuantityString(resId, quantity, formatArgs);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static int getColor2(int resId) {
        return getColor(resId);
    }

    public static int getColorFromRes(int resId) {
        return getColor(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return getContext().getResources().getDimensionPixelSize(resId);
    }

    public static int getDimensionPixelSize2(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getDimensionPixels(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getInteger(int resId) {
        return getContext().getResources().getInteger(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public static Drawable getDrawable3(int resId) {
        return getDrawable(resId);
    }

    public static Drawable getDrawableById(int resId) {
        return getDrawable(resId);
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return getContext().getSharedPreferences(name, mode);
    }

    // ---- folders ----

    public void createAppDataFolder(Context context) {
        // Sits in the app's internal files directory, so it is removed when the app's data is
        // cleared. When mkdirs fails the path is still stored and returned; only a warning is
        // logged.
        File folder = new File(context.getFilesDir(), "binder.data");
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "createAppDataFolder: cannot create {}", folder);
        }
        appDataFolder = folder;
    }

    public File getAppDataFolder() {
        // Creates the folder on first use with the SDK context; a later createAppDataFolder call
        // replaces the stored path.
        if (appDataFolder == null) {
            createAppDataFolder(getContext());
        }
        return appDataFolder;
    }

    public static String getBinderDataPath() {
        return getInstance().getAppDataFolder().getAbsolutePath();
    }

    public static File getTempDirectory() {
        File dir = new File(getContext().getCacheDir(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // ---- the current activity ----

    public static void setCurrentActivity(Activity activity) {
        // Null clears the reference instead of wrapping null.
        currentActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * While disabled, the current activity's window takes no touches.
     */
    public void setUserInteractionEnabled(boolean enabled) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // Only the activity current at this moment changes; if another becomes current while
        // touches are off, the flag stays on the first window until this runs with enabled true
        // while it is current again.
        if (enabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * A chat is active while one of the SDK's screens is in the foreground.
     */
    public boolean isChatActive() {
        // Reads the weak reference, so it turns false once the activity is collected or cleared
        // with setCurrentActivity(null).
        return getCurrentActivity() != null;
    }

    public boolean isInCall() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        int mode = audioManager.getMode();
        // MODE_IN_COMMUNICATION covers audio or video calls made by apps, MODE_IN_CALL telephony
        // calls; a missing audio service counts as no call.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    public void setDrawingMode(boolean drawingMode) {
        this.drawingMode = drawingMode;
    }

    public boolean isDrawingMode() {
        return drawingMode;
    }

    // ---- the server ----

    public void setBizServerFactory(BizServerFactory factory) {
        this.bizServerFactory = factory;
        // Pushes the domain to SdkManager at once, and a null factory sets a null URL there;
        // initInternalSdk pushes it again when it runs.
        SdkManager.setServerUrl(factory == null ? null : factory.getServerConfig().getDomainUrl());
    }

    public BizServerFactory getBizServerFactory() {
        return bizServerFactory;
    }

    public void setPushHandler(ServerConfigBase pushHandler) {
        this.pushHandler = pushHandler;
    }

    public String getDomainUrl() {
        return bizServerFactory == null ? null : bizServerFactory.getServerConfig().getDomainUrl();
    }

    public String getServerUrl() {
        return getDomainUrl();
    }

    /**
     * The server's dial-in numbers page.
     */
    public String getDialInUrl() {
        String domain = getDomainUrl();
        // Null until a server factory is set; otherwise the path is added to the domain as given.
        return domain == null ? null : domain + "/dialin";
    }

    /**
     * The server's policies page.
     */
    public Uri getPoliciesUrl() {
        String domain = getDomainUrl();
        // With no server it parses the empty string and returns an empty Uri, never null.
        return Uri.parse(domain == null ? "" : domain + "/policies");
    }

    public ConnectivityManager getNetworkHelper() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean checkNetworkState() {
        ConnectivityManager cm = getNetworkHelper();
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public ProxySelector getProxyHelper() {
        return ProxySelector.getDefault();
    }

    /**
     * A proxy asks for credentials only when the system names one for the server.
     */
    public boolean isProxyAuthNeeded() {
        // Reads the JVM's http.proxyHost and http.proxyUser system properties; both must be
        // non-empty.
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"))
                && !TextUtils.isEmpty(System.getProperty("http.proxyUser"));
    }

    public void setClientMaxBodySize(long clientMaxBodySize) {
        this.clientMaxBodySize = clientMaxBodySize;
    }

    public long getClientMaxBodySize() {
        return clientMaxBodySize;
    }

    public void setUserCloudMax(long userCloudMax) {
        this.userCloudMax = userCloudMax;
    }

    public long getUserCloudMax() {
        return userCloudMax;
    }

    public void onUserCapExceeded(long userCap) {
        Log.w(TAG, "onUserCapExceeded: cap={}", userCap);
    }

    public boolean isForceUpgrading() {
        return forceUpgrading;
    }

    // ---- the SDK client ----

    public void setLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setMeetingHandler(occurrence.OccurrenceCalculator handler) {
        this.meetingHandler = handler;
    }

    public occurrence.OccurrenceCalculator getMeetingHandler() {
        return meetingHandler;
    }

    public void setMeetDetailsHandler(MeetDetailsHandler handler) {
        this.meetDetailsHandler = handler;
    }

    public MeetDetailsHandler getServiceCallback() {
        return meetDetailsHandler;
    }

    public void setUiHost(RepeatManager uiHost) {
        this.uiHost = uiHost;
    }

    public RepeatManager getUiHost() {
        if (uiHost == null) {
            // Creates a RecurrenceRuleProvider on first use when none was set and keeps it, so
            // later calls share that one.
            uiHost = new RecurrenceRuleProvider();
        }
        return uiHost;
    }

    public RepeatManager getIcalFactory() {
        return getUiHost();
    }

    public DataListener getDataListener() {
        return dataListener;
    }

    public static boolean isInitialized() {
        // Also requires a context, so it stays false while SdkManager has none even if the flag is
        // set.
        return getContext() != null && INSTANCE.sdkInitialized;
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * Starts the SDK client for the server set with setBizServerFactory. The callback, when
     * given, runs once the client is up.
     */
    public void initInternalSdk(Runnable onReady) {
        com.belrazo.isdk.BinderSdkConfig config = new com.belrazo.isdk.BinderSdkConfig();
        // Without a server factory the client starts with the config's own defaults and
        // SdkManager's server URL is left as it was.
        if (bizServerFactory != null) {
            config.domainUrl = getDomainUrl();
            config.domainWss = bizServerFactory.getServerConfig().getDomainWss();
            SdkManager.setServerUrl(config.domainUrl);
        }
        // Runs on every call, even when the client is already up; the flag below only gates the
        // session callback.
        SdkManager.getSdk().init(getContext(), config);
        if (!sessionCallbackAdded) {
            // A user signing in starts the feed services for that user. Registered once per
            // client: the client is started again each time the domain is set up.
            sessionCallbackAdded = true;
            SdkManager.getSdk().addSessionCallback((userId, sessionId) -> {
                // A null user id starts nothing.
                if (userId != null) {
                    app.feed.CoreManager.getInstance().start(getContext(), userId);
                }
            });
        }
        // Set before onReady runs, so the callback already sees isSdkInitialized() return true.
        sdkInitialized = true;
        if (onReady != null) {
            onReady.run();
        }
    }

    public void initInternalSdkDefault() {
        initInternalSdk(null);
    }

    public static void ensureInitialized() {
        // Starts the client without a callback only while the flag is false; once started, this
        // does nothing.
        if (!INSTANCE.sdkInitialized) {
            INSTANCE.initInternalSdkDefault();
        }
    }

    /**
     * Makes the next initInternalSdk start a new client.
     */
    public void reinitialize() {
        sdkInitialized = false;
        // Cleared so the next initInternalSdk adds the session callback again after
        // SdkManager.initSdk().
        sessionCallbackAdded = false;
        SdkManager.initSdk();
    }

    /**
     * Drops what the screens share about the signed-in user; with clearData the user's data
     * folder and last user id go too.
     */
    public void cleanup(boolean clearData) {
        currentUser = null;
        sharedUris = null;
        hiddenItems.clear();
        // Goes through setOfficeHourStatus, so the reset to 0 works whether cleanup runs on the
        // main thread or not.
        officeState.setOfficeHourStatus(0);
        // sessionCallbackAdded stays set, so the next initInternalSdk starts the client but adds
        // no second session callback.
        sdkInitialized = false;
        if (clearData) {
            // Empties the data folder but keeps the folder itself; getAppDataFolder creates it
            // first if no path was stored yet.
            deleteContents(getAppDataFolder());
            lastUserId = null;
            getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE).edit().remove(KEY_LAST_USER_ID).apply();
        }
    }

    private static void deleteContents(File folder) {
        // listFiles gives null for a missing or unreadable folder, which ends this walk without
        // error.
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Children go first because File.delete removes a directory only when it is empty;
                // a failed delete is logged and the loop goes on.
                deleteContents(f);
            }
            if (!f.delete()) {
                Log.w(TAG, "cleanup: cannot delete {}", f);
            }
        }
    }

    /**
     * Hands the push service its registration id and server domains; null values are left out.
     */
    public static void startRemoteService(Context context, String registrationId, String baseDomain,
                                          String httpsDomain, String wssDomain) {
        Intent intent = new Intent(context, NotificationService.class);
        if (registrationId != null) {
            intent.putExtra("belrazo.push.intentservice", registrationId);
        }
        if (baseDomain != null) {
            intent.putExtra("belrazo.push.base_domain", baseDomain);
        }
        if (httpsDomain != null) {
            intent.putExtra("belrazo.push.https_domain", httpsDomain);
        }
        if (wssDomain != null) {
            intent.putExtra("belrazo.push.wss_domain", wssDomain);
        }
        context.startService(intent);
    }

    // ---- the user and what the screens share ----

    public static void readUserIdFromLocal(Context context) {
        // Reads into memory only; getLastUserId may then replace the value with the loaded
        // profile's id.
        lastUserId = context.getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE)
                .getString(KEY_LAST_USER_ID, null);
    }

    /**
     * The signed-in user's id, or the last one stored when no profile is loaded.
     */
    public static String getLastUserId() {
        com.belrazo.binder.model.entity.Member me = MyProfileInteractorImpl.getInstance().getSettings();
        String userId = me == null ? null : me.getUserId();
        // Only a non-empty id that differs from the cached one is written, so repeated calls do
        // not rewrite the preference; with no profile id the cached value, possibly null, is
        // returned.
        if (!TextUtils.isEmpty(userId) && !userId.equals(lastUserId)) {
            lastUserId = userId;
            getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE).edit().putString(KEY_LAST_USER_ID, userId).apply();
        }
        return lastUserId;
    }

    public static Account getCurrentSession() {
        return AccountManager.getInstance().getActiveAccount();
    }

    public void setCurrentUser(UserBinder userBinder) {
        this.currentUser = userBinder;
    }

    public UserBinder getCurrentUser() {
        return currentUser;
    }

    public UserBinder getUserBinder() {
        return currentUser;
    }

    /**
     * Files shared into the app wait here until the binder the user picks opens.
     */
    public void setSharedUris(List<Uri> uris) {
        // Copies the list so later changes to the caller's list do not reach the stored one; null
        // clears it.
        this.sharedUris = uris == null ? null : new ArrayList<>(uris);
    }

    public void setOpenInUris(List<Uri> uris) {
        setSharedUris(uris);
    }

    public List<Uri> getOpenInUris() {
        return sharedUris;
    }

    public UserBinder getOpenInBinder() {
        return currentUser;
    }

    public Set<String> getHiddenItems() {
        return hiddenItems;
    }

    public OfficeState getState() {
        return officeState;
    }

    public OfficeState getOfficeState() {
        return officeState;
    }

    public void writeOrgBrandingToLocal(String key, String value) {
        // apply writes to disk in the background, but readOrgBrandingFromLocal sees the value at
        // once because SharedPreferences updates its in-memory copy first.
        getSharedPreferences(PREFS_BRANDING, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public String readOrgBrandingFromLocal(String key) {
        // Null when the key was never written.
        return getSharedPreferences(PREFS_BRANDING, Context.MODE_PRIVATE).getString(key, null);
    }
}
