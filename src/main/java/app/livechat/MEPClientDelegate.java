/*
 * Acts as the app-wide chat client delegate: it holds the listener callbacks that chat and meet
 * screens fetch through getters, and static accessors reach the instance by casting
 * MepClient.getClientDelegate(). It also reacts to binder sync-state changes. Falling back to NONE
 * from a known state clears stored registration data, queues and live chats. Reaching ONLINE
 * pushes timezone, language and an internal-user tag to the profile, then flushes the offline
 * queue and subscribes to live chats. The constructor registers on the default EventBus so that
 * the two @Subscribe methods receive logout and meet events. Custom chat content is built only
 * after a user-binder lookup completes.
 */
package app.livechat;

import app.thirdparty.ThirdPartyCallback;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.chat.settings.ActionDispatcher;
import app.chat.settings.StringCallback;
import app.chatmodel.LiveChatInfo;
import app.chatmodel.LiveChatRequest;
import app.chatmodel.LiveChatUpdate;
import app.feed.CoreManager;
import app.feed.model.ActionResult;
import app.phone.format.LanguageSupport;
import app.resources.ChatCallbacks;
import app.resources.ClientInternal;
import app.resources.MepClient;
import app.util.OfflineQueue;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.TimeZoneUtil;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import chat.ChatInfo;

import usertag.UserTagPayload;

import rpc.BinderService;

import transaction.TransactionManager;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * userState is the only state the sync callbacks share; each transition is judged against the
 * value stored by the previous onSyncProgress call.
 */
public class MEPClientDelegate implements ChatCallbacks, BinderService.SyncListener {

    private static final String TAG = "MEPClientDelegate";

    private ChatCallbacks.CompletionListener upgradeRequestListener;
    private ChatCallbacks.CancelListener registrationListener;
    private listeners.Observer<String> meetEndedListener;
    private ChatCallbacks.StringFlagListener subscribeListener;

    private listeners.Callback<Void> onLogoutButtonListener;
    /**
     * Method reference to onCreateCustomChatContent; getChatContentHandler hands it out only while
     * customChatContentListener is set.
     */
    private ActionDispatcher chatContentHandler = this::onCreateCustomChatContent;
    private ChatCallbacks.ChatUpdateListener chatContentListener;
    private ChatCallbacks.ChatFilter meetLinkDetectedListener2;
    private listeners.Observer<Activity> meetLinkDetectedListener;
    private listeners.Subject<String> meetUrlListener;
    private listeners.Callback<Meet> viewMeetListener;
    private listeners.Callback<Meet> joinMeetListener;
    private listeners.Callback<Meet> editMeetListener;
    private listeners.Callback<LiveChatRequest> newChatButtonListener2;
    private listeners.Callback<Meet> meetListener;
    private listeners.Callback<Meet> meetEndListener;
    private listeners.Callback<MEPChat> meetEventListener;
    private listeners.Callback<String> addChatMemberListener;
    private listeners.Callback<ChatMember> removeChatMemberListener;
    private ChatCallbacks.ParticipantListener chatLeaveListener;
    private ChatCallbacks.UnreadCountListener chatMenuListener;
    private ChatCallbacks.UserAddedListener userBinderListener;
    private ChatCallbacks.UserRemovedListener chatActionListener;
    private ChatCallbacks.ProgressListener unreadCountListener;
    private ChatCallbacks.ChatActionListener customChatContentListener;

    private listeners.Callback<Void> closeButtonListener;
    private listeners.Callback<MEPChat> callButtonListener;
    private ChatCallbacks.ChatOpenListener chatOpenListener;
    private listeners.Callback<Void> newChatButtonListener;

    /**
     * Starts as null, so a first NONE report triggers no cleanup, while a first ONLINE report does
     * run the online setup.
     */
    private BinderService.SyncState userState;

    private listeners.Subject<LiveChatUpdate> liveChatListener;
    private listeners.Observer<List<LiveChatInfo>> liveChatsListener;
    private ThirdPartyCallback thirdPartyCallback;



    /**
     * Ignores intents with any other action; an intent without the count extra forwards 0. Nothing
     * is forwarded while unreadCountListener is null.
     */
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                if (unreadCountListener != null) {
                    int unreadCount = intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0);
                    unreadCountListener.onProgress(unreadCount);
                }
            }
        }
    };

    public MEPClientDelegate() {
        // EventBus throws when the same subscriber registers twice, so the check lets a second
        // construction path run without failing.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The static accessors cast the global client delegate to this class. Any other delegate type
     * throws ClassCastException, and a null delegate throws NullPointerException.
     */
    public static listeners.Callback<Meet> getMeetListener() {
        return ((MEPClientDelegate) MepClient.getClientDelegate()).meetListener;
    }

    public static listeners.Callback<Meet> getMeetEndListener() {
        return ((MEPClientDelegate) MepClient.getClientDelegate()).meetEndListener;
    }

    /**
     * Looks up the user binder for the binder's object id, then decides in the runnable. If a user
     * binder was found, the listener gets a ChatWrapper around it. If none was found but the
     * binder is temporary, the listener gets the binder itself. Otherwise stringCallback receives
     * null. When no listener is set, stringCallback is never called, so callers should fetch this
     * handler only through getChatContentHandler.
     */
    private void onCreateCustomChatContent(BinderEntity binder, ChatInfo chatInfo, StringCallback stringCallback) {
        if (this.customChatContentListener != null) {
            // The reference carries the lookup result from BinderLoadCallback into the lambda; it
            // stays null when the query fails or finds nothing.
            AtomicReference<UserBinder> userBinderHolder = new AtomicReference<>(null);
            Runnable createCustomContentRunnable = () -> {
                UserBinder userBinder = userBinderHolder.get();
                if (userBinder != null) {
                    Log.i("Geotagging", "onCreateCustomChatContent: it's user board");
                    this.customChatContentListener.onChatAction(new ChatWrapper(new ChatImpl(userBinder)), chatInfo, stringCallback);
                } else {
                    if (binder.isTemp()) {
                        Log.i("Geotagging", "onCreateCustomChatContent: it's temp board");
                        this.customChatContentListener.onChatAction(new ChatWrapper(new ChatImpl(binder)), chatInfo, stringCallback);
                    } else {
                        Log.i("Geotagging", "onCreateCustomChatContent: no user board, bypass it.");
                        stringCallback.onResult(null);
                    }
                }
            };
            // BinderLoadCallback runs the runnable on both success and error, so every lookup that
            // completes reaches one of the three branches above.
            CoreManager.getInstance().getSessionManager().queryUserBinder(binder.getObjectId(), new BinderLoadCallback(this, userBinderHolder, createCustomContentRunnable));
        } else {
            Log.d("Geotagging", "onCreateCustomChatContent: no custom chat content listener");
        }
    }

    public static ChatCallbacks.ChatUpdateListener getChatUpdateListener() {
        // Returns null when no chat update listener is set.
        ChatCallbacks.ChatUpdateListener listener = ((MEPClientDelegate) MepClient.getClientDelegate()).chatContentListener;
        if (listener != null) {
            return listener;
        } else {
            return null;
        }
    }

    public static ActionDispatcher getChatContentHandler() {
        MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
        // This mirrors the listener check inside onCreateCustomChatContent, so a non-null handler
        // always has a listener to deliver to.
        if (delegate.customChatContentListener != null) {
            return delegate.chatContentHandler;
        } else {
            return null;
        }
    }

    public static ThirdPartyCallback getThirdPartyCallback() {
        return ((MEPClientDelegate) MepClient.getClientDelegate()).thirdPartyCallback;
    }

    public static listeners.Subject<LiveChatUpdate> getLiveChatListener() {
        return ((MEPClientDelegate) MepClient.getClientDelegate()).liveChatListener;
    }

    public listeners.Callback<String> getAddChatMemberListener() {
        // The {} placeholder in the log format is filled with the listener argument.
        Log.d(TAG, "getAddChatMemberListener: listener={}", this.addChatMemberListener);
        return this.addChatMemberListener;
    }

    public ChatCallbacks.ChatFilter getAddContentListener() {
        return this.meetLinkDetectedListener2;
    }

    public listeners.Callback<MEPChat> getCallButtonListener() {
        Log.d(TAG, "getCallButtonListener: listener={}", this.callButtonListener);
        return this.callButtonListener;
    }

    public ChatCallbacks.UserRemovedListener getChatActionListener() {
        return this.chatActionListener;
    }

    public ChatCallbacks.ChatOpenListener getChatOpenListener() {
        Log.d(TAG, "getChatOpenListener: listener={}", this.chatOpenListener);
        return this.chatOpenListener;
    }

    public listeners.Callback<MEPChat> getChatSelectedListener() {
        return this.meetEventListener;
    }

    public listeners.Callback<Void> getCloseButtonListener() {
        Log.d(TAG, "getCloseButtonListener: listener={}", this.closeButtonListener);
        return this.closeButtonListener;
    }

    public listeners.Callback<Meet> getEditMeetListener() {
        Log.d(TAG, "getEditMeetListener: listener={}", this.editMeetListener);
        return this.editMeetListener;
    }

    public listeners.Callback<LiveChatRequest> getMeetEventListener() {
        return this.newChatButtonListener2;
    }

    public ChatCallbacks.ParticipantListener getChatMenuListener() {
        return this.chatLeaveListener;
    }

    public listeners.Callback<ChatMember> getRemoveChatMemberListener() {
        Log.d(TAG, "getRemoveChatMemberListener: listener={}", this.removeChatMemberListener);
        return this.removeChatMemberListener;
    }

    public ChatCallbacks.UnreadCountListener getResendInvitationListener() {
        Log.i(TAG, "getResendInvitationListener: listener={}", this.chatMenuListener);
        return this.chatMenuListener;
    }

    public ChatCallbacks.UserAddedListener getUserBinderListener() {
        return this.userBinderListener;
    }

    public ChatCallbacks.CompletionListener getUpgradeRequestListener() {
        Log.d(TAG, "getUpgradeRequestListener: listener={}", this.upgradeRequestListener);
        return this.upgradeRequestListener;
    }

    public listeners.Callback<Void> getOnLogoutButtonListener() {
        Log.d(TAG, "getOnLogoutButtonListener: listener={}", this.onLogoutButtonListener);
        return this.onLogoutButtonListener;
    }

    public listeners.Callback<Meet> getViewMeetListener() {
        Log.d(TAG, "getViewMeetListener: listener={}", this.viewMeetListener);
        return this.viewMeetListener;
    }

    public listeners.Callback<Meet> getJoinMeetListener() {
        Log.d(TAG, "getJoinMeetListener: listener={}", this.joinMeetListener);
        return this.joinMeetListener;
    }

    public listeners.Subject<String> getMeetUrlListener() {
        return this.meetUrlListener;
    }

    @Override
    public void setOnTransactionButtonListener(listeners.Callback<TransactionData> callback) {
        Log.i(TAG, "setOnTransactionButtonListener: listener={}", callback);
        // The callback is not kept in this class; it goes straight to the TransactionManager
        // singleton, which owns it from then on.
        TransactionManager.getInstance().setOnTransactionButtonListener(callback);
    }

    public listeners.Observer<List<LiveChatInfo>> getLiveChatsListener() {
        return liveChatsListener;
    }

    @Override
    public void setOnMeetEndedListener(listeners.Observer<String> callback) {
        Log.i(TAG, "setOnMeetEndedListener: listener={}", callback);
        // Registration with MeetEventBus follows the listener: a non-null callback registers this
        // delegate and null unregisters it, so clearing the listener also stops those deliveries.
        this.meetEndedListener = callback;
        if(callback != null) {
            MeetEventBus.register(this);
        } else {
            MeetEventBus.unregister(this);
        }
    }

    public listeners.Observer<Activity> getMeetLinkDetectedListener() {
        Log.d(TAG, "getMeetLinkDetectedListener: listener={}", this.meetLinkDetectedListener);
        return this.meetLinkDetectedListener;
    }

    public listeners.Callback<Void> getNewChatButtonListener() {
        Log.d(TAG, "getNewChatButtonListener: listener={}", this.newChatButtonListener);
        return this.newChatButtonListener;
    }

    @Override
    public void onSyncProgress(BinderService.SyncState state, int i) {
        Log.d(TAG, "onSyncProgress(), state={}, detailCode={}, currentState={}", state, Integer.valueOf(i), this.userState);
        ClientInternal.getNoOpProvider();
        if (state == BinderService.SyncState.NONE
                && this.userState != null && this.userState != BinderService.SyncState.NONE) {
            // Cleanup drops the stored register_uri preference, notifies the registration listener
            // and the global int callback with the detail code, resets the last active time to 0,
            // empties the offline queue and cleans up live chats.
            PreferenceUtil.removePreference(ApplicationDelegate.getContext(),"register_uri");
            if (registrationListener != null) {
                registrationListener.onCancelled();
            }
            if (ClientInternal.getIntCallback() != null) {
                ClientInternal.getIntCallback().onResult(i);
            }
            ClientInternal.saveLastActiveTime(0L);
            OfflineQueue.getInstance().clear();
            LiveChatManager.getInstance().cleanup();
        } else if (userState != BinderService.SyncState.ONLINE && state == BinderService.SyncState.ONLINE) {

            //save timezone id.
            String tmpTimeZoneId = TimeZone.getDefault().getID();
            // The default device zone ID is resolved asynchronously. An empty or null resolved ID
            // leaves the profile unchanged, and an error is only logged.
            TimeZoneUtil.resolveZoneIdAsync(tmpTimeZoneId, new Callback<String>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "initAndConvertTimezoneId errorCode={},message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(String timeZoneId) {
                    if (TextUtils.isEmpty(timeZoneId)) {
                        return;
                    }
                    MyProfileInteractorImpl.getInstance().updateTimezone(timeZoneId, null);
                }
            });

            //init user language
            User2 user = MyProfileInteractorImpl.getInstance().getSettings();
            // The device language is written only when the profile has none and LanguageSupport
            // accepts it, so a language chosen by the user is never overwritten here.
            if (!user.hasLanguage()) {
                String curLanguage = LanguageSupport.getLanguage();
                if (LanguageSupport.isSupported(curLanguage)) {
                    MyProfileInteractorImpl.getInstance().updateLanguage(curLanguage, null);
                } else {
                    Log.i(TAG, "Not supported language:{}", curLanguage);
                }
            }
            // Internal users end up with an Internal_User_Get_Started tag whose payload has
            // getStarted set to true.
            if(user.isInternal()) {
                //init user labels
                Tag tag = MyProfileInteractorImpl.getInstance().getTag("Internal_User_Get_Started");
                if (tag == null) {
                    UserTagPayload payload = new UserTagPayload();
                    payload.setGetStarted(true);
                    Log.d(TAG, "create user tag \"Internal_User_Get_Started\"");
                    // No tag exists yet, so renameTag is called with the tag name and a fresh
                    // payload serialized to JSON.
                    MyProfileInteractorImpl.getInstance().renameTag("Internal_User_Get_Started", payload.toJson().toString(), null);
                } else {
                    UserTagPayload payload = UserTagPayload.fromJson(tag.getValue());
                    // A value that fromJson cannot turn into a payload falls back to an empty
                    // payload, which is then marked as started.
                    if (payload == null) {
                        payload = new UserTagPayload();
                    }
                    // The null check comes first because isGetStarted returns a Boolean, and
                    // unboxing null would throw. The tag is rewritten only when the flag is
                    // missing or false, so later ONLINE transitions leave it alone.
                    if (payload.isGetStarted() == null || !payload.isGetStarted()) {

                        payload.setGetStarted(true);

                        Log.d(TAG, "update user tag \"Internal_User_Get_Started\"");
                        MyProfileInteractorImpl.getInstance().attachTag(tag, payload.toJson().toString(), null);
                    }

                }
            }

            // After the profile updates are issued, the current account is refreshed, queued
            // offline work is flushed, and live chats are subscribed.
            AccountManager.getInstance().updateCurrentAccount();

            OfflineQueue.getInstance().flush();

            LiveChatManager.getInstance().subscribe();
        }
        Log.d(TAG, "onUserStateChanged(), end");
        // Stored last so that both branches above compare against the previous state, not the
        // incoming one.
        this.userState = state;
    }

    @Subscribe
    public void onLogoutEvent(ActionResult result) {
        // Only result code 170 finishes the other activities, with null passed through as the
        // argument.
        if (result.getCode() == 170) {
            CommonUtils.finishOtherActivities(null);
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent result) {
        // Only code 257 is handled. meetEndedListener takes precedence, and subscribeListener is
        // used only when no meet-ended listener is set. The flag is true only for a Boolean true;
        // null or any other type gives false. The first value is cast to String, so a value of
        // another type throws ClassCastException.
        if (result.getCode() == 257) {
            if (meetEndedListener != null) {
                meetEndedListener.onChanged((String)result.first);
            } else if(subscribeListener != null) {
                Object flag = result.second;
                subscribeListener.onStringFlagChanged((String)result.first, flag instanceof Boolean && (Boolean) flag);
            }
        }
    }

    private esign.WillSubmitESignListener<String> willSubmitESignListener;

    public esign.WillSubmitESignListener<String> getWillSubmitESignListener() {
        return this.willSubmitESignListener;
    }
}
