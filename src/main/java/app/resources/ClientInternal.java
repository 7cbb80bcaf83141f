/*
 * Static helper that the client layer calls to route the user to screens, gate features by group,
 * profile and permission settings, and pass the results of asynchronous chat, meet and push work
 * back through ResultCallback. Capability checks read the current group, the ACL and the profile
 * from CoreManager and MyProfileInteractorImpl. Entry points such as showCreateMenu, openLiveChat,
 * joinMeetWithPassword and registerNotification combine those checks to choose one of several
 * navigation or SDK paths. Asynchronous results go through small callback classes
 * (OpenChatCallback, StartMeetCallback, MeetSwitchCallback), which call back into mapErrorCode,
 * handleJoinMeetSuccess and handleJoinMeetFailed here. Shared static state is the main-thread
 * Handler, the pluggable handler fields and the two receiver fields; initialize installs the
 * ActivityStack tracking, receivers and meet listener that other methods rely on.
 */
package app.resources;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.SRChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.QuickLinksUtil;
import com.belrazo.mepsdk.helpers.SsoHelper;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.meetflow.MeetDetailsFragment;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.util2.ActivityStack;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import app.chat.settings.ChatConfig;
import app.util.LocalBoardUtils;
import app.binder.support.BinderFetcher;
import app.binder.support.ErrorMapper;
import app.binder.support.InteractorFactory;
import app.callback.ResultCallback;
import invite.InviteFragment;
import app.meet.session.MeetLookup;
import chat2.JoinMeetPresenter;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.presence.api.PresenceProvider;
import app.module.FeatureModule;
import app.meet.error.MeetErrorCode;
import app.meet.ui.MeetFloatingManager;
import app.factory.Factory;
import apimodel.ApiResponse;
import app.recurrence.RecurrenceRuleProvider;
import app.ui3.ConnectionHelper;
import app.feature.BaseMeetListener;
import app.feature.MeetFeatureConfig;
import app.feature.FeatureConfigHolder;
import app.resources.FeatureFlags;
import app.flags.FlagManager;
import app.module.ModuleManager;
import app.livechat.MEPClientDelegate;
import app.ApplicationDelegate;
import app.BroadcastActions;
import app.invite.receiver.InviteReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientInternal {
    private static final String TAG = "MEPClientInternal";

    /**
     * Main-looper Handler; MeetSwitchCallback posts through it so that the account-selected
     * callback runs on the UI thread after a meet has been left.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives quick-link clicks from the items built by getQuickLinksData. It is read at click
     * time, so while it is null those clicks do nothing.
     */
    private static ChatActionHandler actionHandler;

    /**
     * Pluggable callbacks exposed only through their getters; static fields start as null, so
     * callers of the getters must handle null.
     */
    private static UriCallback uriHandler;

    private static SimpleCallback simpleCallback;

    private static IntCallback intCallback;

    /**
     * Returns the shared observable itself rather than its value, so observers attached to it see
     * every later change of the invite flag.
     */
    public static androidx.databinding.ObservableField<Boolean> observeInviteFlag() {
        return ClientFlags.inviteFlag;
    }

    /**
     * Same pattern for the meet flag: callers bind to the shared field, not to a snapshot.
     */
    public static androidx.databinding.ObservableField<Boolean> observeMeetFlag() {
        return FeatureFlags.meetFlag;
    }

    public static androidx.databinding.ObservableField<Boolean> observeAccountFlag() {
        return FeatureFlags.accountFlag;
    }

    /** Whether contacts show presence; the contact list redraws when it changes. */
    public static androidx.databinding.ObservableField<Boolean> getContactListObservable() {
        return MeetFeatureConfig.userPresenceEnabled;
    }

    /** Whether a contact's presence shows only out-of-office; the contact list redraws when it changes. */
    public static androidx.databinding.ObservableField<Boolean> getContactInfoObservable() {
        return MeetFeatureConfig.showOnlyOoo;
    }

    /**
     * Tests for any shared bit, not all bits: with a mask of binary 0110, value 0100 matches and
     * value 1001 does not. A value of 0 never matches.
     */
    public static boolean matchesPrimaryMask(int value) {
        return (value & ClientFlags.primaryMask()) != 0;
    }

    /**
     * Same any-bit test against the secondary mask; see matchesPrimaryMask for an example.
     */
    public static boolean matchesSecondaryMask(int value) {
        return (value & ClientFlags.secondaryMask()) != 0;
    }

    /**
     * On API 24 and later, takes the first entry of the configuration's locale list. On older
     * versions, or when that list is empty, it falls back to the single configuration locale. Only
     * the language part is returned, so a French-Canadian locale yields fr.
     */
    public static String getLanguageCode() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = MepClient.application.getResources().getConfiguration().getLocales();
            if (!localeList.isEmpty()) {
                locale = localeList.get(0);
            }
        }

        if (locale == null) {
            locale = MepClient.application.getResources().getConfiguration().locale;
        }

        return locale.getLanguage();
    }

    /**
     * Folds a code that has already passed through ErrorMapper into the public range: 1 to 103, 2
     * or 5 to 104, 6 to 102, 7 or 9 to 105, 11 to 106, 12 to 112, 3, 4, 8 or 10 to 107, 60050 to
     * 115. Anything else, such as 0 or 13, becomes 108. Every call here applies
     * ErrorMapper.mapErrorCode first.
     */
    public static int mapErrorCode(int errorCode) {
        switch (errorCode) {
            case 1:
                errorCode = 103;
                break;
            case 2:
            case 5:
                errorCode = 104;
                break;
            case 6:
                errorCode = 102;
                break;
            case 7:
            case 9:
                errorCode = 105;
                break;
            case 11:
                errorCode = 106;
                break;
            case 12:
                errorCode = 112;
                break;
            case 3:
            case 4:
            case 8:
            case 10:
                errorCode = 107;
                break;
            case 60050:
                errorCode = 115;
                break;
            default:
                errorCode = 108;
                break;
        }
        return errorCode;
    }

    /**
     * Only 60050 gets its own value (the locked-meet error). Every other code becomes the unknown
     * error, including the codes that mapErrorCode tells apart.
     */
    public static MeetErrorCode toMeetError(int errorCode) {
        if (errorCode == 60050) {
            return MeetErrorCode.MEPMeetLockedError;
        }

        return MeetErrorCode.MEPUnknownError;
    }

    public static PresenceProvider getNoOpProvider() {
        return null;
    }

    /**
     * Returns MepClient.application directly, so it is null until that field is set.
     */
    public static Application getApplication() {
        return MepClient.application;
    }

    /**
     * Falls back to the literal name when the application is not set yet or when the app-name
     * string resource resolves to an empty string.
     */
    public static String getAppName() {
        if (MepClient.application == null) {
            return "exampleapp";
        }

        String name = MepClient.application.getString(StringRes.appName);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        return "exampleapp";
    }

    public static SimpleCallback getSimpleCallback() {
        return simpleCallback;
    }

    public static IntCallback getIntCallback() {
        return intCallback;
    }

    public static ChatActionHandler getActionHandler() {
        return actionHandler;
    }

    public static UriCallback getUriHandler() {
        return uriHandler;
    }

    /**
     * Returns true when a module for name is available afterwards. An existing registration in
     * ModuleManager is reused. Otherwise the first provider that ServiceLoader finds for the
     * module class is cast to Factory, and its product is registered under name. With no provider,
     * nothing is registered and the result is false.
     */
    public static final boolean loadModule(String name) {
        final Class cls = ModuleManager.getModuleClass(name);
        FeatureModule module = ModuleManager.getModule(cls);
        if (module == null) {
            Log.i(TAG, "load: create fresh module");
            ServiceLoader loader = ServiceLoader.load(cls, cls.getClassLoader());
            if (loader.iterator().hasNext()) {
                final Factory factory = (Factory) loader.iterator().next();
                module = (FeatureModule) factory.create();
                ModuleManager.registerModule(name, module);
            }
        }

        Log.i(TAG, "load: module={}", module);
        return module != null;
    }

    public static void setActionHandler(ChatActionHandler handler) {
        actionHandler = handler;
    }

    /**
     * Does nothing below API 26, which has no notification channels. The channel is created with
     * default importance and no description.
     */
    public static void createNotificationChannel(Context context, String channelId, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "createNotificationChannel: channelId={}, name={}", channelId, name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(null);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Opens the main window as a fresh launch rather than over an existing instance, and finishes
     * the tracked instances of the target class.
     */
    public static void showDefaultWindow(Context context) {
        showMainWindow(context, false);
    }

    public static void showMainWindow(Context context, boolean showOver) {
        showMainWindowInternal(context, showOver, true);
    }

    /**
     * A null context is replaced by the application-level context from ApplicationDelegate. The
     * target is the dashboard, resolved through Navigator, when the binder manager reports
     * canSendDigest; otherwise it is MainActivity. Each target uses its own start intent.
     */
    public static void showMainWindowInternal(Context context, boolean showOver, boolean finishActivities) {
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }

        if (CoreManager.getInstance().getBinderManager().canSendDigest()) {
            internalShowWindow(context, Navigator.resolveActivityClass(DashboardActivity.class), showOver, DashboardActivity.createIntent(context), finishActivities);
        } else {
            internalShowWindow(context, MainActivity.class, showOver, MainActivity.createStartIntent(context), finishActivities);
        }
    }

    /**
     * Shows tClass using intent, choosing between a self-restart, a fresh start and a replacement.
     * The choice depends on whether context already is that activity and whether ActivityStack
     * holds a live instance of it. When finishActivities is true, every path except the
     * self-restart then asks ActivityStack to clear the tClass entries.
     */
    private static <T extends Activity> void internalShowWindow(Context context, Class<T> tClass, boolean showOver, Intent intent, boolean finishActivities) {
        Log.d(TAG, "internalShowMEPWindow: context={}, tClass={}, refresh={}, finishActivities={}", context, tClass, showOver, finishActivities);
        // The caller is the target itself, so it restarts in place; this branch also guarantees
        // that the Activity cast in startActivityCompat holds.
        if (tClass.isInstance(context)) {
            startActivityCompat(context, intent);
        } else {
            Activity activity = ActivityStack.getInstance().findActivity(tClass);
            Log.d(TAG, "internalShowMEPWindow: activity={}", activity);
            // No live instance, or showOver is false: a stale instance is first dropped from
            // ActivityStack so it is not found again, then a fresh launch starts from context.
            if (activity == null || !showOver) {
                if (activity != null) {
                    ActivityStack.getInstance().removeActivity(activity);
                }
                context.startActivity(intent);
                if (finishActivities) {
                    ActivityStack.getInstance().clearActivityClass(tClass);
                }
            } else {
                // An instance exists and showOver is true. API 28 and later replace it with an
                // unanimated launch; older versions rebuild it with recreate, and the intent is
                // not fired.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ActivityStack.getInstance().removeActivity(activity);
                    activity.overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                } else {
                    activity.recreate();
                }

                if (finishActivities) {
                    ActivityStack.getInstance().clearActivityClass(tClass);
                }
            }
        }
    }

    /**
     * Expects c to be an Activity. On API 28 and later it relaunches with the NO_ANIMATION,
     * CLEAR_TASK and CLEAR_TOP flags, suppressing the transition both before and after
     * startActivity. Below that, the activity is recreated and the intent is not used.
     */
    private static <T extends Activity> void startActivityCompat(Context c, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((Activity) c).overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            c.startActivity(intent);
            ((Activity) c).overridePendingTransition(0, 0);
        } else {
            ((Activity) c).recreate();
        }
    }

    /**
     * A new-chat listener on the client delegate takes over completely and receives the clicked
     * view; only when there is none does the built-in create screen open. The cast assumes
     * MepClient.getClient() is a MEPClientDelegate.
     */
    public static void createNewConversation(Context context, View v) {
        final listeners.Callback<Void> listener = ((MEPClientDelegate) MepClient.getClient()).getNewChatButtonListener();
        if (listener != null) {
            Log.i(TAG, "createNewConversation: callback to 3rd party");
            listener.onCallback(v, null);
        } else {
            Log.d(TAG, "createNewConversation: ");
            final Intent intent = new Intent(context, CreateChatActivity.class);
            // Android rejects an activity start from an Application context unless NEW_TASK is
            // set.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Opens the flow library start screen with both of its optional arguments null.
     */
    public static void createFlowConversation(Context context, View v) {
        Log.d(TAG, "createFlowConversation: ");
        context.startActivity(FlowLibraryActivity.getStartIntent(context, null, null));
    }

    /**
     * The plain invitation screen opens when the group has no chat workspace, hides the client
     * dashboard, or has neither QR codes nor secure-token links. Otherwise the invite fragment
     * opens in a stack activity. For the plain screen, checkRelation chooses the relation-chat or
     * open-profile intent; for the fragment it travels as an argument. canJumpToRelationChat
     * becomes invite_contact_only in both paths.
     */
    public static void inviteClient(Context context, boolean checkRelation, boolean canJumpToRelationChat) {
        Log.d(TAG, "inviteClient: ");
        GroupObject group = CoreManager.getInstance().getUserManager().getGroup();
        if (!hasClientGroup() || isGroupClient() || (!group.isQrCodeEnabled() && !group.isSecureTokenUrlEnabled())) {
            final Intent intent;
            if (checkRelation) {
                intent = SendInvitationActivity.createRelationChatIntent(context, isGroupClient());
            } else {
                intent = SendInvitationActivity.createOpenProfileIntent(context, isGroupClient());
            }
            intent.putExtra("invite_contact_only", canJumpToRelationChat);
            context.startActivity(intent);
        } else {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", checkRelation);
            args.putBoolean("invite_contact_only", canJumpToRelationChat);
            UiUtils.startStackActivityWithArg(context, Navigator.getActivityClass(8), InviteFragment.class.getName(), args, InviteFragment.class.getSimpleName());
        }
    }

    /**
     * Without secure-token links, the internal-user invitation screen opens directly. With them,
     * the invite fragment opens flagged as internal through arg_invite_is_internal.
     */
    public static void inviteInternal(Context context, boolean checkRelation) {
        Log.d(TAG, "inviteInternal: ");
        if (!CoreManager.getInstance().getUserManager().getGroup().isSecureTokenUrlEnabled()) {
            context.startActivity(SendInvitationActivity.createInternalUserIntent(context));
        } else {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", checkRelation);
            args.putBoolean("arg_invite_is_internal", true);
            UiUtils.startStackActivityWithArg(context, Navigator.getActivityClass(8), InviteFragment.class.getName(), args, InviteFragment.class.getSimpleName());
        }
    }

    /**
     * Chooses between a direct action and a popup from three flags. When exactly one flag is true,
     * its action runs directly; any mix of two or three shows the popup. When all three are false,
     * the outer test still passes through !canInviteInternal, and the popup opens with those three
     * items removed.
     */
    public static void showCreateMenu(Context context, View view, boolean checkRelation) {
        boolean canInviteInternal = ClientInternal.needsProfileSetup();
        boolean canInviteClient = ClientInternal.canShowOfficeStatus();
        // A conversation is offered only when the caller passes checkRelation and isMeetAvailable
        // is true.
        boolean canCreateConversation = ClientInternal.isMeetAvailable() && checkRelation;
        if (!canInviteInternal || canInviteClient || canCreateConversation) {
            if (canInviteClient && !canInviteInternal && !canCreateConversation) {
                ClientInternal.inviteClient(context, checkRelation, true);
            } else if (canCreateConversation && !canInviteClient && !canInviteInternal) {
                ClientInternal.createNewConversation(context, view);
            } else {
                showOverflowMenu(context, view, checkRelation, canInviteInternal, canInviteClient, canCreateConversation);
            }
        } else {
            ClientInternal.inviteInternal(context, checkRelation);
        }
    }

    /**
     * Removes the items the user cannot use and retitles the two invite items from string
     * resources; the new-conversation item keeps its menu title. Each click is routed through
     * onMenuItemClicked with the original context, view and checkRelation.
     */
    private static void showOverflowMenu(Context context, View view, boolean checkRelation, boolean canInviteInternal, boolean canInviteClient, boolean canCreateConversation) {
        final PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.setGravity(Gravity.END);
        popupMenu.inflate(MenuRes.createMenu);
        Menu menu = popupMenu.getMenu();
        if (!canInviteInternal) {
            menu.removeItem(ViewIds.menuInviteInternal);
        } else {
            MenuItem item = menu.findItem(ViewIds.menuInviteInternal);
            item.setTitle(StringRes.inviteInternalTitle);
        }

        if (!canInviteClient) {
            menu.removeItem(ViewIds.menuInviteClient);
        } else {
            MenuItem item = menu.findItem(ViewIds.menuInviteClient);
            item.setTitle(StringRes.inviteClientTitle);
        }

        if (!canCreateConversation) {
            menu.removeItem(ViewIds.menuNewConversation);
        }

        popupMenu.setOnMenuItemClickListener((i) -> onMenuItemClicked(context, checkRelation, view, i));
        popupMenu.show();
    }

    /**
     * Always reports the click as handled, even for an id it does not recognise. Client invites
     * started from the menu always allow jumping to the relation chat.
     */
    private static boolean onMenuItemClicked(Context context, boolean checkRelation, View view, MenuItem item) {
        if (item.getItemId() == ViewIds.menuInviteClient) {
            inviteClient(context, checkRelation, true);
        } else if (item.getItemId() == ViewIds.menuInviteInternal) {
            inviteInternal(context, checkRelation);
        } else if (item.getItemId() == ViewIds.menuNewConversation) {
            createNewConversation(context, view);
        }
        return true;
    }

    /**
     * With a live meet in progress, the user must confirm first. On confirmation the progress
     * indicator shows while the meet is left, and MeetSwitchCallback finishes the switch. Any
     * other dialog answer calls onCancel. Without a meet, the account is selected at once. A null
     * callback is allowed, and the meet is still left on confirmation.
     */
    public static void checkSwitchConditions(final Context context, final Account account, final SwitchCallback callback) {
        Log.d(TAG, "checkSwitchConditions: ");
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "safeSwitchAccount: meet existing");
            CommonUtils.showConfirmDialog(context, (d, w) -> {
                if (w == DialogInterface.BUTTON_POSITIVE) {
                    ProgressHelper.showSimple(context);
                    LiveMeetManager.getInstance().leaveMeetSafely(new MeetSwitchCallback(callback, account));
                } else {
                    if (callback != null) {
                        Log.d(TAG, "checkSwitchConditions: cancel switching");
                        callback.onCancel();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onAccountSelected(account);
            }
        }
    }

    /**
     * True when a non-empty email differs from the current account email. It is also true when
     * inviterId and grpId are both non-empty and either inviterId differs from the account display
     * name or grpId differs from its session token. Empty arguments never cause a mismatch: an
     * empty email with only inviterId set returns false.
     */
    public static boolean isAccountMismatch(String email, String inviterId, String grpId) {
        boolean mismatch = false;
        if (!TextUtils.isEmpty(email) &&
                !TextUtils.equals(email, account2.AccountManager.getInstance().getEmail())) {
            mismatch = true;
        }

        if (!TextUtils.isEmpty(inviterId) && !TextUtils.isEmpty(grpId)
                && (!TextUtils.equals(inviterId, account2.AccountManager.getInstance().getDisplayName()) ||
                !TextUtils.equals(grpId, account2.AccountManager.getInstance().getSessionToken()))) {
            mismatch = true;
        }

        return mismatch;
    }

    /**
     * Wraps callback so that a started session opens the meet window and a failure is translated
     * by handleJoinMeetFailed.
     */
    private static void startMeetByMeetId(String mid, ResultCallback callback) {
        ResultCallback<MeetSession> innerCallback = new StartMeetCallback(callback);
        new MeetLookup().startMeet(mid, innerCallback);
    }

    /**
     * Same wrapping through JoinMeetCallback, for joining an existing meet with an optional
     * password.
     */
    private static void requestJoinMeet(String mid, String password, ResultCallback callback) {
        Log.i(TAG, "joinMeet: ");
        ResultCallback<MeetSession> innerCallback = new JoinMeetCallback(callback);
        new MeetLookup().joinMeet(mid, password, innerCallback);
    }

    /**
     * True while the signed-in user is a guest.
     */
    public static boolean isGuestMode() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isGuest();
    }

    /**
     * Reads the group's hide-client-dashboard setting; the rest of this class uses it as the
     * group-client test.
     */
    public static boolean isGroupClient() {
        return CoreManager.getInstance().getUserManager().getGroup().isHideClientDashboard();
    }

    /**
     * Whether every bit of feature is set in the SDK's feature bits (integer resource
     * sdk_feature_flags, which a host app can override).
     */
    public static boolean hasFeature(int feature) {
        // Worked example: with flags 6 (binary 110), feature 4 is present, but feature 5 is not,
        // because bit 0 is clear. A feature of 0 is always reported present.
        return (ApplicationDelegate.getInteger(R.integer.sdk_feature_flags) & feature) == feature;
    }

    /**
     * Plain alias of hasFeature, with the same all-bits rule.
     */
    public static boolean isFeatureEnabled(int feature) {
        return hasFeature(feature);
    }

    /**
     * Whether every bit of feature is set in the meet feature bits (integer resource
     * meet_feature_flags_b, which a host app can override).
     */
    public static boolean hasFeatureFlagB(int feature) {
        // Same all-bits test as hasFeature: with flags 3, feature 3 is true and feature 7 is
        // false.
        return (ApplicationDelegate.getInteger(R.integer.meet_feature_flags_b) & feature) == feature;
    }

    /** Whether the dashboard offers its get-started tips (bool resource get_started_enabled). */
    public static boolean isGetStartedEnabled() {
        return FlagManager.getInstance().isEnabled(R.bool.get_started_enabled);
    }

    /** Whether users can search for members to join (bool resource member_search_enabled). */
    public static boolean isMemberSearchEnabled() {
        return FlagManager.getInstance().isEnabled(R.bool.member_search_enabled);
    }

    /** Whether inviting by email is turned off (bool resource invite_email_off). */
    public static boolean isInviteEmailOff() {
        return FlagManager.getInstance().isEnabled(R.bool.invite_email_off);
    }

    /**
     * The dashboard's notification permission prompt was answered. Push registration stays with
     * the host app (registerNotification), so this only records whether notifications are on now.
     */
    public static void onNotificationPermissionResult() {
        Log.i(TAG, "onNotificationPermissionResult: enabled={}",
                NotificationManagerCompat.from(getApplication()).areNotificationsEnabled());
    }

    /** Whether project screens show the navigation drawer (bool resource navigation_drawer_enabled). */
    public static boolean isNavigationDrawerEnabled() {
        return FlagManager.getInstance().isEnabled(R.bool.navigation_drawer_enabled);
    }

    /**
     * Reads whether the group's chat workspace is enabled; the rest of this class uses it as the
     * client-group test.
     */
    public static boolean hasClientGroup() {
        return CoreManager.getInstance().getUserManager().getGroup().isChatWorkspaceEnabled();
    }

    /**
     * True only when all four checks pass, in order: user creation is not disabled for the group,
     * the binder manager allows canEditShare, no SSO options exist, and hasActiveAccount is true.
     * showCreateMenu uses the result as its client-invite flag.
     */
    public static boolean canShowOfficeStatus() {
        if (CoreManager.getInstance().getUserManager().getGroup().isUserCreationDisabled()) {
            return false;
        } else if (!CoreManager.getInstance().getBinderManager().canEditShare())  {
            return false;
        } else if (SsoHelper.hasSsoOptions()) {
            return false;
        } else if (!hasActiveAccount()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A missing binder manager counts as no active account; otherwise the result is its canRemove
     * permission.
     */
    public static boolean hasActiveAccount() {
        AclManager mng = CoreManager.getInstance().getBinderManager();
        return mng != null && mng.canRemove();
    }

    /**
     * True only when user creation is allowed, the current user is an org admin, and that user has
     * no email. showCreateMenu uses the result as its internal-invite flag.
     */
    public static boolean needsProfileSetup() {
        if (CoreManager.getInstance().getUserManager().getGroup().isUserCreationDisabled()) {
            return false;
        } else if (!MyProfileInteractorImpl.getInstance().getSettings().isOrgAdmin()) {
            return false;
        } else if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail())) {
            return false;
        }

        return true;
    }

    /**
     * Returns true for routing statuses 10, 12, 20 and 70 and false for every other value, such as
     * 0 or 11.
     */
    public static boolean shouldIgnoreOfficeStatus(int routingStatus) {
        Log.d(TAG, "ignoreToCheckOfficeStatus: routingStatus={}", routingStatus);
        switch (routingStatus) {
            case 20:
            case 10:
            case 12:
            case 70:
                return true;
            default:
                return false;
        }
    }

    /**
     * Requires both the group's flow template library and an active account.
     */
    public static boolean canRecordMeet() {
        GroupObject group = CoreManager.getInstance().getUserManager().getGroup();
        return group.isFlowTemplateLibraryEnabled() && hasActiveAccount();
    }

    /**
     * Requires both a client group (chat workspace enabled) and an active account.
     */
    public static boolean isMeetAvailable() {
        if (!hasClientGroup()) {
            return false;
        }

        return hasActiveAccount();
    }

    /**
     * True for a bot user inside a group that hides the client dashboard.
     */
    public static boolean isCustomerLiveChat() {
        return MyProfileInteractorImpl.getInstance().getSettings().isBot() &&
                isGroupClient();
    }

    /**
     * Returns true when the request was rejected, after reporting one error to a non-null
     * callback. The checks run in order, so an unlinked user gets the not-linked error even if
     * live chat is also disabled. It is package-private, so other classes in this package can call
     * it.
     */
    static boolean rejectLiveChatIfNotAllowed(ResultCallback<Void> callback) {
        if (!MepClient.isLinked()) {
            Log.w(TAG, "openLiveChat: not logged in!");
            if (callback != null) {
                callback.onError(MeetErrorCode.MEPNotLinkedError.getCode(), MeetErrorCode.MEPNotLinkedError.getMessage());
            }
            return true;
        }

        // Admin enabled live chat capability
        if (!CoreManager.getInstance().getUserManager().getGroup().isAcdEnabled()) {
            Log.w(TAG, "openLiveChat: admin disabled live chat capability!");
            if (callback != null) {
                callback.onError(MeetErrorCode.MEPPermissionError.getCode(), MeetErrorCode.MEPPermissionError.getMessage());
            }
            return true;
        }

        // Only allow bot user to start live chat
        if (!MyProfileInteractorImpl.getInstance().getSettings().isBot()) {
            Log.w(TAG, "openLiveChat: only customer can start live chat!");
            if (callback != null) {
                callback.onError(MeetErrorCode.MEPPermissionError.getCode(), "Current user not allowed, only customer can open live chat.");
            }
            return true;
        }

        return false;
    }

    /**
     * A template that already has a binder id opens that binder. One without an id first has
     * LocalBoardUtils create the board from the template sequence, then opens the new id. Both
     * routes go through checkOfficeHourStatus, so callback gets one result: an error from
     * validation, the permission gate or board creation, or success once the chat is opened.
     */
    public static void openLiveChat(BinderTemplate binderTemplate, ResultCallback<Void> callback) {
        // Validate live chat
        if (binderTemplate == null) {
            Log.w(TAG, "openLiveChat: {}", "invalid channel");
            if (callback != null) {
                callback.onError(MeetErrorCode.MEPObjectNotFoundError.getCode(), "invalid channel");
            }
            return;
        }

        if (rejectLiveChatIfNotAllowed(callback)) {
            return;
        }

        if (!TextUtils.isEmpty(binderTemplate.getBinderId())) {
            final String id = binderTemplate.getBinderId();
            checkOfficeHourStatus(id, callback);
        } else {
            LocalBoardUtils.createAcdBoard(new Callback<String>() {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + ", message=" + message);
                    if (callback != null) {
                        // Board-creation errors pass through ErrorMapper and then mapErrorCode, so
                        // a mapped code of 1 reaches the caller as 103.
                        callback.onError(mapErrorCode(ErrorMapper.mapErrorCode(errorCode)), message);
                    }
                }

                @Override
                public void onSuccess(String r) {
                    checkOfficeHourStatus(r, callback);
                }
            }, "", binderTemplate.getSequence());
        }
    }

    /**
     * A failed read still opens the chat and leaves the stored status as it was. A successful read
     * stores the new status on the application state first.
     */
    private static void checkOfficeHourStatus(String id, ResultCallback<Void> callback) {
        final Runnable closeChatWindow = () -> {
            ClientInternal.closeChatWindow(id, callback);
        };

        // Make sure the office hour information is updated before opening the chat
        CoreManager.getInstance().getUserManager().readOfficeHourStatus(new Callback<Integer>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "readOfficeHourStatus: errorCode={}, message={}", errorCode, message);
                closeChatWindow.run();
            }

            @Override
            public void onSuccess(Integer r) {
                Log.d(TAG, "readOfficeHourStatus: success");
                ApplicationDelegate.getInstance().getState().setOfficeHourStatus(r);

                closeChatWindow.run();
            }
        });
    }

    /**
     * Opens binder id through MepClient.openChat with feed sequence 0 and no callback of its own.
     * It then reports success to callback without waiting on any result from that call.
     */
    private static void closeChatWindow(String id, ResultCallback callback) {
        // Go to the binder
        MepClient.openChat(id, 0L, null);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Queries the channel templates for the current user's binder description. If the user has at
     * least one visible relation, only a non-deleted template that is not limited to unassigned
     * clients counts. With no visible relation, any non-deleted template counts. Errors and a null
     * list leave the flag false. The flag is read right after queryItems returns, so it is true
     * only if onSuccess has already set it by then.
     */
    public static boolean hasActiveSrChannels() {
        final AtomicBoolean active = new AtomicBoolean(false);
        Callback<List<BinderTemplate>> callback = new Callback<List<BinderTemplate>>() {

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "retrieveSRChannels errorCode={},message={}", errorCode, message);
            }

            @Override
            public void onSuccess(List<BinderTemplate> templates) {
                if (templates != null) {
                    final List<UserRelation> relations = CoreManager.getInstance().getSyncManager().getMemberList();
                    // Hidden relations are removed from the list that getMemberList returned, so
                    // the emptiness test below counts visible relations only.
                    for (Iterator<UserRelation> iterator = relations.iterator(); iterator.hasNext(); ) {
                        UserRelation r = iterator.next();
                        if (r.isHidden()) {
                            iterator.remove();
                        }
                    }

                    if (!relations.isEmpty()) { // has active relation
                        Log.d(TAG, "retrieveSRChannels: assigned client");
                        for (BinderTemplate t : templates) {
                            if (!t.isDeleted() && !t.isUnassignedClientOnly()) {
                                active.set(true);
                                break;
                            }
                        }
                    } else {
                        Log.d(TAG, "retrieveSRChannels: unassigned client");
                        for (BinderTemplate t : templates) {
                            if (!t.isDeleted()) {
                                active.set(true);
                                break;
                            }
                        }
                    }
                }
            }
        };

        final SRChannelListInteractorImpl interactor = new SRChannelListInteractorImpl();
        interactor.queryItems(MyProfileInteractorImpl.getInstance().getBinderDescription(), callback);

        return active.get();
    }

    /**
     * Uses the account email as the account id.
     */
    public static String getCurrentAccountId() {
        return account2.AccountManager.getInstance().getEmail();
    }

    /**
     * Stores showWarning in the info bundle under show_no_feed_found_warning and delegates; the
     * overload repeats the login check.
     */
    public static void openChat(String chatId, long feedSequence, boolean showWarning, final ResultCallback<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, feedSequence);
        if (!checkLoggedIn(callback)) {
            return;
        }

        final Bundle info = new Bundle();
        info.putBoolean("show_no_feed_found_warning", showWarning);
        openChat(chatId, feedSequence, info, callback);
    }

    /**
     * After the login check, checkPermission gates the fetch. Its continuation fetches the binder
     * by id and hands it to OpenChatCallback, which decides whether and how to open it and reports
     * to callback. The runnable runs at once on the calling thread.
     */
    public static void openChat(String chatId, long feedSequence, Bundle info, final ResultCallback<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, feedSequence);
        if (!checkLoggedIn(callback)) {
            return;
        }

        final Runnable checkRunnable = () -> MyProfileInteractorImpl.getInstance().checkPermission((i) -> {
            InteractorFactory.getInstance().getBinderInteractor().fetchBinderById(chatId,
                    new OpenChatCallback(callback, feedSequence, info));
            return null;
        });

        checkRunnable.run();
    }

    /**
     * Joins without a password; a password-protected meet then fails through handleJoinMeetFailed.
     */
    public static void joinMeet(String meetId, ResultCallback<Void> callback) {
        joinMeetWithPassword(meetId, null, callback);
    }

    /**
     * Unlike the other entry points, bad state throws rather than reporting: an uninitialized SDK
     * raises IllegalStateException, and an empty meet id raises IllegalArgumentException. No login
     * check is made. If a meet is already in progress, the same id is brought to full screen and
     * reported as success, while a different id gets the another-meet error. Otherwise the join
     * goes through ConnectionHelper.ensureConnected; a failed connection reports a network error,
     * and cancellation reports an unknown error.
     */
    public static void joinMeetAnonymously(String mid, String userId, String fname, String lname, ResultCallback<Void> callback) {
        Log.d(TAG, "joinMeetAnonymously: meetID={}, username={}", mid, userId);
        if (!ApplicationDelegate.getInstance().isSdkInitialized()) {
            throw new IllegalStateException("Please call initialize() first!");
        }

        if (TextUtils.isEmpty(mid)) {
            throw new IllegalArgumentException("Meet ID is required!");
        }

        if (LiveMeetManager.isMeetInProgress()) {
            if (TextUtils.equals(LiveMeetManager.getInstance().getMeetId(), mid)) {
                Log.i(TAG, "joinMeetAnonymously: bring meeting window to front");
                MeetFloatingManager.getInstance().switchToFullScreen();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                Log.w(TAG, "joinMeetAnonymously: already in another meeting!");
                if (callback != null) {
                    MeetErrorCode error = MeetErrorCode.MEPAnotherMeetInProgressError;
                    callback.onError(error.getCode(), error.getMessage());
                }
            }
            return;
        }

        ConnectionHelper.ensureConnected(() -> sendJoinRequest(mid, userId, fname, lname, callback),
                new ConnectionHelper.ConnectionListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(boolean connected) {
                        if (!connected && callback != null) {
                            Log.i(TAG, "joinMeetAnonymously: timeout");
                            callback.onError(MeetErrorCode.MEPNetworkError.getCode(), MeetErrorCode.MEPNetworkError.getMessage());
                        }
                    }

                    @Override
                    public void onCancelled2() {
                        if (callback != null) {
                            Log.i(TAG, "joinMeetAnonymously: cancelled");
                            callback.onError(MeetErrorCode.MEPUnknownError.getCode(), MeetErrorCode.MEPUnknownError.getMessage());
                        }
                    }
                }, 100);
    }

    /**
     * Needs a linked user, and handles a meet already in progress as joinMeetAnonymously does.
     * Otherwise the meet binder is fetched to choose between starting and joining, and a fetch
     * error falls back to joining.
     */
    public static void joinMeetWithPassword(String mid, String password, ResultCallback<Void> callback) {
        Log.i(TAG, "joinMeet: meetID={}", mid);
        if (!checkLoggedIn(callback)) {
            return;
        }

        if (LiveMeetManager.isMeetInProgress()) {
            if (TextUtils.equals(LiveMeetManager.getInstance().getMeetId(), mid)) {
                Log.i(TAG, "joinMeet: bring meeting window to front");
                MeetFloatingManager.getInstance().switchToFullScreen();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                Log.w(TAG, "joinMeet: already in another meeting!");
                if (callback != null) {
                    MeetErrorCode error = MeetErrorCode.MEPAnotherMeetInProgressError;
                    callback.onError(error.getCode(), error.getMessage());
                }
            }
            return;
        }

        final Runnable requestJoinMeet = () -> requestJoinMeet(mid, password, callback);
        final Runnable startMeetByMeetId = () -> startMeetByMeetId(mid, callback);

        // Check the meet status first
        ResultCallback<UserBinder> c = new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder r) {
                Log.i(TAG, "queryMeetByMeetId: completed");
                // Joins when nothing was found, when the meet is already running, or when the
                // board item is not the current user. Only a meet that has not started and whose
                // board item isMyself is started. For example, r with isMeetStarted false and
                // isMyself true goes to startMeetByMeetId.
                if (r == null || r.isMeetStarted()) {
                    requestJoinMeet.run();
                } else if (!r.getBoardItem().isMyself()) {
                    requestJoinMeet.run();
                } else {
                    Log.i(TAG, "queryMeetByMeetId: start meet");
                    startMeetByMeetId.run();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "queryMeetByMeetId: errorCode={}, errorMsg={}", errorCode, message);
                requestJoinMeet.run();
            }
        };

        BinderFetcher.fetchBinder(mid, c);
    }

    /**
     * When site-name support is on and accountId is given, only that account is registered,
     * success is reported at once, and the response is only logged. When accountId is empty, every
     * stored account is registered and success is reported if at least one existed. The current
     * session is registered when accountId is empty and no stored account was updated, which
     * covers site-name support off or an empty account list. Only that path reports the server
     * result, through handleRegisterNotification.
     */
    public static void registerNotification(String accountId, String token, String notificationChannelId, String callChannelId, final String clickAction, final ResultCallback<Void> callback) {
        String restrictedPackageName = null;
        if (MepClient.application != null) {
            restrictedPackageName = MepClient.application.getPackageName();
        }

        final String extra = createFcmNotificationInfo(MepClient.application, notificationChannelId, callChannelId, clickAction);
        Log.i(TAG, "registerNotification: extra={}", extra);

        boolean hasMultiAccounts = false;
        if (AndroidUtils.isSiteNameEnabled(MepClient.application)) {
            if (!TextUtils.isEmpty(accountId)) {
                Log.d(TAG, "registerNotification: accountId={}", accountId);
                SdkManager.getSdk().registerAccountPush(accountId, token, null, extra, restrictedPackageName, (r, m) -> {
                    logRegisterResponse(r, m);
                });
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                Log.d(TAG, "registerNotification: update all accounts");
                hasMultiAccounts = updateDeviceTokenWithAccount(token, extra, restrictedPackageName);
                if (hasMultiAccounts && callback != null) {
                    callback.onSuccess(null);
                }
            }
        }

        Log.d(TAG, "registerNotification: hasMultiAccts={}", hasMultiAccounts);
        // Register current account
        if (!hasMultiAccounts && TextUtils.isEmpty(accountId)) {
            SdkManager.getSdk().registerPush(token, null, extra, restrictedPackageName, (r, m) -> {
                handleRegisterNotification(callback, r, m);
            });
        }
    }

    /**
     * Builds the push extra JSON, leaving out empty channel ids and a missing package name. For
     * example, channel msgs, an empty call channel and action OPEN give
     * {"restricted_package_name":pkg,"notification":{"click_action":"OPEN","android_channel_id":"msgs"}}.
     * A null clickAction leaves the key out, as org.json put does with null. On a JSON error, the
     * partly built object is returned.
     */
    static String createFcmNotificationInfo(Context context, String notificationChannelId, String callChannelId, String clickAction) {
        Log.i(TAG, "createFcmNotificationInfo: notificationChannelId={}, transactionChannelId={}, clickAction={}", notificationChannelId, callChannelId, clickAction);
        String restrictedPackageName = null;
        if (context != null) {
            restrictedPackageName = context.getPackageName();
        }

        final JSONObject object = new JSONObject();
        try {
            if (!TextUtils.isEmpty(restrictedPackageName)) {
                object.put("restricted_package_name", restrictedPackageName);
            }

            final JSONObject notificationInfo = new JSONObject();
            notificationInfo.put("click_action", clickAction);

            if (!TextUtils.isEmpty(notificationChannelId)) {
                notificationInfo.put("android_channel_id", notificationChannelId);
            }

            if (!TextUtils.isEmpty(callChannelId)) {
                notificationInfo.put("android_transaction_channel_id", callChannelId);
            }

            object.put("notification", notificationInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Registers the token for every stored account and logs each response. The result says only
     * whether any accounts exist, not whether any registration succeeded.
     */
    private static boolean updateDeviceTokenWithAccount(String dtoken, String extra, String restrictedPackageName) {
        final List<Account> mepAccounts = new AccountInteractorImpl().listAccounts();
        final boolean hasAccount = !mepAccounts.isEmpty();
        for (Account a : mepAccounts) {
            SdkManager.getSdk().registerAccountPush(a.getObjectId(), dtoken, null, extra, restrictedPackageName, (r, m) -> {
                logAccountUpdateResponse(r, m);
            });
        }

        return hasAccount;
    }

    private static void logAccountUpdateResponse(ApiResponse r, String m) {
        Log.d(TAG, "updateDTWithAccount: response={}", r);
    }

    private static void logRegisterResponse(ApiResponse r, String m) {
        Log.d(TAG, "updateDTWithAccount: response={}", r);
    }

    /**
     * Turns the registration response into one callback. A success status reports success;
     * anything else reports the server code, mapped through ErrorMapper and then mapErrorCode,
     * together with the server message.
     */
    private static void handleRegisterNotification(ResultCallback callback, ApiResponse res, String m) {
        if (res.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError(mapErrorCode(ErrorMapper.mapErrorCode(res.getErrorCode())), res.getErrorMessage());
            }
        }
    }

    /**
     * Builds one chat menu item per quick link from QuickLinksUtil, giving an empty list when
     * there are none. The item title takes the link's icon and the subtitle takes its name. Each
     * click lambda captures binderId and its own link.
     */
    public static ArrayList<ChatConfig.ChatMenuItem> getQuickLinksData(String binderId) {
        Log.d(TAG, "getQuickLinksData: chatId={}", binderId);
        final ArrayList<ChatConfig.ChatMenuItem> list = new ArrayList<>();
        final List<WebApp> applications = QuickLinksUtil.getQuickLinks(2);
        if (applications != null && !applications.isEmpty()) {
            for (WebApp app : applications) {
                final ChatConfig.ChatMenuItem item = new ChatConfig.ChatMenuItem();
                item.setTitle(app.getIcon());
                item.setSubtitle(app.getName());
                item.setClickListener((v) -> onQuickLinkClicked(binderId, app, v));
                list.add(item);
            }
        }

        return list;
    }

    /**
     * The action handler is looked up at click time, so one set after the menu was built still
     * receives clicks, and with none set the click is ignored. The folder and fragment come from
     * the view's tags under the quick-link tag ids and are null if those tags are unset.
     */
    private static void onQuickLinkClicked(String binderId, WebApp app, View v) {
        if (getActionHandler() != null) {
            Folder binder = (Folder) v.getTag(ViewIds.quickLinkBinderTag);
            Fragment f = (Fragment) v.getTag(ViewIds.quickLinkFragmentTag);
            getActionHandler().onAction(binderId, binder, app, f);
        }
    }

    /**
     * Uses the first profile tag keyed invitation_message. A missing tag, a null value, or a value
     * that is blank after trimming falls back to the default string resource, so a value of two
     * spaces yields the default.
     */
    public static String getInvitationMessage() {
        String invitation = null;
        final List<Tag> tags = MyProfileInteractorImpl.getInstance().getTags();
        if (tags != null) {
            for (Tag t : tags) {
                if ("invitation_message".equals(t.getKey())) {
                    invitation = t.getValue();
                    break;
                }
            }
        }

        if (invitation == null || TextUtils.isEmpty(invitation.trim())) {
            invitation = getApplication().getString(StringRes.defaultInvitationMessage);
        }

        return invitation;
    }

    /**
     * Only an Activity can start for a result, so any other context is ignored without notice. The
     * result comes back under request code 133.
     */
    private static void showMeetDetails(final Context context, final Bundle args) {
        if (context instanceof Activity) {
            final String fragment = MeetDetailsFragment.class.getName();
            UiUtils.startStackActivityForResultWithArg((Activity) context, 133,
                    Navigator.getActivityClass(8), fragment, args, "MeetDetails");
        }
    }

    /**
     * Anchors on the dedicated snackbar view when the layout has one, else on the content root. It
     * returns null when neither exists, so callers must check before showing.
     */
    public static Snackbar createMessageSnackbar(Activity activity) {
        View anchor = activity.findViewById(ViewIds.snackbarAnchor);
        if (anchor == null) {
            anchor = activity.findViewById(android.R.id.content);
        }

        if (anchor != null) {
            final String text = activity.getString(StringRes.snackbarText);
            return SnackbarUtils.makeSnackbar(activity, anchor, text, Snackbar.LENGTH_LONG, true);
        }

        return null;
    }

    /**
     * Expects MepClient.application to be set. ActivityStack registration comes first, so that
     * window switching can find live activities. Then the local receivers, the meet-details
     * handler, the recurrence UI host and the meeting event listener are installed.
     */
    public static void initialize() {
        ActivityStack.getInstance().register(getApplication());
        registerBroadcastReceivers();
        ApplicationDelegate.getInstance().setMeetDetailsHandler((c, args) -> {
            ClientInternal.showMeetDetails(c, args);
        });

        ApplicationDelegate.getInstance().setUiHost(new RecurrenceRuleProvider());

        registerMeetingCallbacks();
    }

    /**
     * With site-name support on, the timestamp is stored per account under the current email;
     * otherwise a single shared preference holds it.
     */
    public static void saveLastActiveTime(long timeStamp) {
        if (AndroidUtils.isSiteNameEnabled(MepClient.application)) {
            AccountManager.setLastActiveTimestamp(account2.AccountManager.getInstance().getEmail(), timeStamp);
        } else {
            PreferenceUtil.putPreference(MepClient.application, "last_active_timestamp", timeStamp);
        }
    }

    /**
     * Returns false when no user is linked, after reporting the not-linked error to a non-null
     * callback. Package-private for the callback classes in this package.
     */
    static boolean checkLoggedIn(ResultCallback<? extends Object> callback) {
        if (!MepClient.isLinked()) {
            Log.w(TAG, "MEPClient: not logged in!");
            if (callback != null) {
                callback.onError(MeetErrorCode.MEPNotLinkedError.getCode(), MeetErrorCode.MEPNotLinkedError.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * An audio-only meet opens the audio call screen, with the binder's board item as the peer.
     * Any other session, including one with no meet item, opens the default live meet view.
     * Success is reported after navigation has been started.
     */
    static void handleJoinMeetSuccess(MeetSession s, ResultCallback<Void> callback) {
        Log.d(TAG, "handleJoinMeetSuccess: ");

        // Create the meeting window
        final MeetItem mi = (MeetItem) s.getMeet();
        if (mi != null && mi.isAudioOnly()) {
            final Bundle args = new Bundle();
            args.putParcelable("call_peer_user", new UserContactAdapter(mi.getBinder().getBoardItem()));
            Navigator.navigateToAudioCall(MepClient.application, mi, args);
        } else {
            Navigator.openLiveMeetMode2Default(MepClient.application, null);
        }

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Translates join failures: 3 and 6 become the permission error and keep the server message, 7
     * becomes object not found, 11 meet ended and 12 incorrect password. Any other code, say 42,
     * passes through unchanged with its message. Nothing happens without a callback.
     */
    static void handleJoinMeetFailed(int errorCode, String errorMessage, ResultCallback<Void> callback) {
        Log.d(TAG, "handleJoinMeetFailed: ");

        if (callback == null) {
            return;
        }

        switch (errorCode) {
            case 3:
            case 6:
                callback.onError(MeetErrorCode.MEPPermissionError.getCode(), errorMessage);
                break;
            case 7:
                callback.onError(MeetErrorCode.MEPObjectNotFoundError.getCode(), MeetErrorCode.MEPObjectNotFoundError.getMessage());
                break;
            case 11:
                callback.onError(MeetErrorCode.MEPMeetEndedError.getCode(), MeetErrorCode.MEPMeetEndedError.getMessage());
                break;
            case 12:
                callback.onError(MeetErrorCode.MEPIncorrectMeetPasswordError.getCode(), MeetErrorCode.MEPIncorrectMeetPasswordError.getMessage());
                break;
            default:
                callback.onError(errorCode, errorMessage);
                break;
        }
    }

    /**
     * Packs the four arguments into JoinParams in order, as meetId, password, displayName and
     * accessToken, then runs JoinMeetPresenter with callback.
     */
    private static void sendJoinRequest(String mid, String userID, String fname, String lname, ResultCallback callback) {
        final JoinMeetPresenter.JoinParams params = new JoinMeetPresenter.JoinParams();
        params.meetId = mid;
        params.password = userID;
        params.displayName = fname;
        params.accessToken = lname;

        new JoinMeetPresenter(callback).execute(params);
    }

    /**
     * All three receivers use LocalBroadcastManager, so only broadcasts sent within this process
     * reach them. The invite receiver is created on each call; the other two are static fields.
     */
    private static void registerBroadcastReceivers() {
        final InviteReceiver inviteReceiver = new InviteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_INVITE);
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(inviteReceiver, filter);

        IntentFilter activeTimeFilter = new IntentFilter();
        activeTimeFilter.addAction(BroadcastActions.ACTION_UPDATE_ACTIVE_TIME);
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(activeTimeReceiver, activeTimeFilter);

        IntentFilter binderShareFilter = new IntentFilter();
        binderShareFilter.addAction(BroadcastActions.ACTION_OPEN_CHAT);
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(chatOpenReceiver, binderShareFilter);
    }

    /**
     * Stamps the current time as the last active time on each update broadcast.
     */
    private static BroadcastReceiver activeTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BroadcastActions.ACTION_UPDATE_ACTIVE_TIME.equals(action)) {
                saveLastActiveTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Rebuilds the user binder and folder from Parceler-wrapped extras; either one may be absent
     * and is then passed as null. The chat starts with the conversation fragment flagged for
     * removal.
     */
    private static BroadcastReceiver chatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BroadcastActions.ACTION_OPEN_CHAT.equals(action)) {
                UserBinderVO uvo = Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
                BinderFolderVO fvo = Parcels.unwrap(intent.getParcelableExtra("BinderFolderVO"));
                final Intent chatIntent = OpenChat.ChatActivity.getStartIntent(context, uvo != null ? uvo.toUserBinder() : null, fvo != null ? fvo.toBinderFolder() : null);
                chatIntent.putExtra("remove_conversation_fragment", true);
                context.startActivity(chatIntent);
            }
        }
    };

    /**
     * Installs one listener on FeatureConfigHolder that turns limit events into alert dialogs.
     * Start, stop, progress, timeout and user join or leave events are ignored.
     */
    private static void registerMeetingCallbacks() {
        final BaseMeetListener eventListener = new BaseMeetListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onProgress(final String resource, long max, long progress) {

            }

            @Override
            public void onRange(final long size, final long remaining) {
                // Appends remaining and then size: remaining 3 of size 10 shows (3/10) after the
                // message.
                MXAlertDialog.showDialogWithTitle(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.rangeAlertTitle), String.format("%s (%d/%d)", ApplicationDelegate.getStringById(StringRes.rangeAlertMessage), remaining, size), StringRes.alertButton, null);
            }

            @Override
            public void onTimeout(long remaining) {

            }

            @Override
            public void onTick(final long remaining) {
                // Divides remaining by 3,600,000 and floors the result to whole hours: 5,400,000
                // gives 1, and 7,200,000 gives 2.
                MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringWithArgs(StringRes.remainingHoursMessage, remaining / 3600000L), null);
            }

            @Override
            public void onMessage(final String message, final long limit) {
                // Fills the limit into the message string; the dialog has no title.
                MXAlertDialog.showDialogWithTitle(ApplicationDelegate.getContext(),
                        null,
                        ApplicationDelegate.getStringWithArgs(StringRes.limitMessage, limit),
                        StringRes.alertButton,
                        null);
            }

            @Override
            public void onBoardUsersLimitReached() {
                // Uses the fixed member-limit title and text; no count is shown.
                MXAlertDialog.showDialogWithTitle(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.member_limit_title), ApplicationDelegate.getStringById(StringRes.exceed_max_members), StringRes.alertButton, null);
            }

            @Override
            public void onUserJoined(String name, long limit) {

            }

            @Override
            public void onUserLeft(String name, long limit) {

            }
        };

        FeatureConfigHolder.setEventListener(eventListener);
    }

    /**
     * Receives a quick-link click with the chat id, the folder and fragment taken from view tags,
     * and the clicked web app.
     */
    public interface ChatActionHandler {
        void onAction(String chatId, Folder folder, WebApp webApp, Fragment fragment);
    }

    public interface UriCallback {
        void onUriAction(Activity activity, Uri uri);
    }

    public interface SimpleCallback {
        void onDone();
    }

    public interface IntCallback {
        void onResult(int value);
    }

    /**
     * Outcome of checkSwitchConditions. onAccountSelected continues the switch, including after a
     * failed meet leave; onCancel follows a declined confirmation.
     */
    public interface SwitchCallback {
        void onAccountSelected(Account account);

        void onCancel();
    }
}
