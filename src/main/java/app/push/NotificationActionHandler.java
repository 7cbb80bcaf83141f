package app.push;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.CallLogInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import account2.AccountManager;
import app.ApplicationDelegate;
import app.BroadcastActions;
import app.feature.FeatureConfigHolder;
import app.feed.model.ActionResult;
import app.flags.FlagManager;
import app.meet.call.RingCallManager;
import app.resources.ChatFeature;
import app.resources.MepClient;
import app.resources.StringRes;
import app.callstate.CallStatus;
import app.binder.support.InteractorFactory;
import rpc.BinderService;

public class NotificationActionHandler {
    private static final String TAG = "c";
    /**
     * Counts offline retries for the pending meeting invite; it is reset by every new invite and
     * by a successful online check.
     */
    private static int pendingRetryCount = 0;

    /**
     * Returns true when a handler ran. It returns false for a null intent, null extras, a key
     * blocked by a feature flag, or an unrecognised key. Only the last case also sends the
     * unhandled broadcast.
     */
    public static boolean process(final Context context, Intent intent) {
        Log.d(TAG, "process(), intent: " + intent);
        if (intent == null) {
            Log.e(TAG, "process() invalid intent!");
            return false;
        }

        boolean isHandled = false;
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "process(), extras = " + bundle);
        if (bundle == null) {
            Log.e(TAG, "process(), extras = null");
            return false;
        }
        // A missing key gives null; every comparison below is literal.equals(locKey), so null
        // matches nothing and ends in the unhandled broadcast.
        String locKey = bundle.getString("action_loc_key");
        // Handle different push notifications
        //
        // Meets related notifications
        //
        if ("MIA".equals(locKey)) {
            handleMeetInvite(null, bundle);
            isHandled = true;
        } else if ("MVA".equals(locKey) || "MHA".equals(locKey)) {
            // A disabled feature returns false at once, skipping the unhandled broadcast that
            // unknown keys get.
            if (FlagManager.getInstance().isEnabled(ChatFeature.MEET_VIDEO_DISABLED)) {
                Log.d(TAG, "process(), should not have MVA");
                return false;
            }
            handleMeetVideo(context, bundle);
            isHandled = true;
        }
        // The if chains are independent, but each literal appears only once, so a single key runs
        // at most one handler.
        if ("ACA".equals(locKey)) {
            handleCallAction(context, bundle);
            isHandled = true;
        }

        //
        // Binder Invitation related notifications
        //
        if ("BIA".equals(locKey)) {
            if (FlagManager.getInstance().isEnabled(ChatFeature.BINDER_INVITE_DISABLED)) {
                Log.d(TAG, "process(), should not have BIA");
                return false;
            }
            handleBinderInvite(context, bundle);
            isHandled = true;
        } else if ("CIA".equals(locKey)) {
            if (FlagManager.getInstance().isEnabled(ChatFeature.CHAT_INVITE_DISABLED)) {
                Log.d(TAG, "process(), should not have CIA");
                return false;
            }
            handleCancelInvite(context, bundle);
            isHandled = true;
        }

        //
        // Todo related notifications
        //
        if ("TIA".equals(locKey)) {
            if (FlagManager.getInstance().isEnabled(ChatFeature.TODO_INVITE_DISABLED)) {
                Log.d(TAG, "process(), should not have TIA");
                return false;
            }
            handleTodoInvite(context, bundle);
            isHandled = true;
        }

        // BDA, and CLA further down, match a branch that does nothing, so isHandled stays false
        // and the bundle goes out as an unhandled broadcast.
        if ("BDA".equals(locKey)) {
            // BDA is not handled
        } else if ("CDA".equals(locKey)) {
            // CDA reuses the binder invite handler, which only checks that the board can be
            // fetched.
            handleBinderInvite(context, bundle);
            isHandled = true;
        }

        // BJA, BLA, BFA, BFDA, BMA, BNA, BAA, BEA, BCA, BVA, BPA - Open chat
        else if ("BJA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BLA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("CLA".equals(locKey)) {
            // CLA is not handled
        } else if ("BCA".equals(locKey) ||
                "BAA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BFA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BFDA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BPA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BVA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BMA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BNA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("BEA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        }

        if ("PA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("PDA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("PCA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        } else if ("PAA".equals(locKey)) {
            openChat(context, bundle);
            isHandled = true;
        }

        // FRMA and TRMA open the todo feed, the other todo actions open the binder
        if ("TCRA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("FRMA".equals(locKey)) {
            openTodoFeed(context, bundle);
            isHandled = true;
        } else if ("TATA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("TRMA".equals(locKey)) {
            openTodoFeed(context, bundle);
            isHandled = true;
        } else if ("TRPA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("TDDA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("TDLA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("TCPA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("TUPA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("TCMA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        } else if ("TASA".equals(locKey)) {
            openTodo(context, bundle);
            isHandled = true;
        }


        // GIA is never handled here
        if ("GIA".equals(locKey)) {
            // GIA matches no handler above, so isHandled is already false; the assignment makes
            // explicit that GIA always reaches the unhandled broadcast.
            isHandled = false;
        }

        if ("PMA".equals(locKey)) {
            postEventMessage(context, bundle);
            isHandled = true;
        }

        if ("TRAA".equals(locKey)) {
            openTransactionDetails(context, bundle);
            isHandled = true;
        }

        if ("TRSA".equals(locKey)) {
            openTransactionDetails(context, bundle);
            isHandled = true;
        }

        if ("TRUA".equals(locKey)) {
            openTransactionDetails(context, bundle);
            isHandled = true;
        }

        if (!isHandled) {
            Log.i(TAG, "process: action_loc_key={} not handled", locKey);
            // Broadcast the unhandled push action
            Intent broadcastIntent = new Intent(BroadcastActions.UNHANDLED_ACTION);
            // All original extras, including action_loc_key, are copied so receivers can tell
            // which push was left unhandled.
            broadcastIntent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
        return isHandled;
    }

    /**
     * Carries the invite fields as Message.obj so a delayed retry can join the same meeting later.
     */
    private static class MeetNotificationData {
        String sessionKey;
        String userId;
        boolean fromNormalMia;

        @Override
        public String toString() {
            return "MeetNotificationData{" +
                    "sessionKey='" + sessionKey + '\'' +
                    ", userId='" + userId + '\'' +
                    ", isFromNormalMIA='" + fromNormalMia + '\'' +
                    '}';
        }
    }

    /**
     * A new invite first resets the retry counter and removes queued retry messages, so an earlier
     * pending invite is superseded. The intent is always null from process, which matters only for
     * the session-timeout branch in joinMeet.
     */
    private static void handleMeetInvite(Intent intent, Bundle bundle) {
        Log.d(TAG, "onMIA(), " + bundle);
        pendingRetryCount = 0;
        retryHandler.removeMessages(1);
        final String sessionKey = bundle.getString("session_key");
        final String userId = bundle.getString("user_id");
        // If the invite is for the meeting already live, the floating window is left instead of
        // ringing again. When session_key is absent and no meeting is live, both values are null
        // and Objects.equals also takes this branch.
        if (Objects.equals(sessionKey, LiveMeetManager.getInstance().getMeetId())) {
            UiUtils.exitFloatingWindow();
            return;
        }
        
        final MeetNotificationData data = new MeetNotificationData();
        data.sessionKey = sessionKey;
        data.userId = userId;
        data.fromNormalMia = bundle.getBoolean("fromNormalMIA", false);
        if (SdkManager.getSdk().getSyncState() == BinderService.SyncState.OFFLINE) {
            // Offline: the connection is dropped and the join is deferred to RetryHandler, whose
            // first check runs 3000 ms later.
            SdkManager.getSdk().disconnect();
            // Retry joining once the sync state is online
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = data;
            retryHandler.sendMessageDelayed(msg, 3000);
        } else {
            // The intent is null when coming from process. It is only used on the session-timeout
            // path.
            joinMeet(intent, data);
        }
    }

    /**
     * Chooses how to find the meeting before ringing. With site names enabled, the meeting binder
     * is looked up by the inviting account's user id. Otherwise the invite must carry the last
     * signed-in user id, and the meeting is then queried as a linked client or anonymously under
     * the owner's name. An empty user id, or one that does not match, does nothing on either path.
     */
    private static void joinMeet(Intent intent, MeetNotificationData data) {
        Log.d(TAG, "joinMeet data={}", data);
        if (AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext())) {
            if (!TextUtils.isEmpty(data.userId)) {
                Log.d(TAG, "joinMeet: meet from another account");
                LiveMeetManager.getInstance().retrieveMeetBinderByAccount(
                        data.userId, data.sessionKey, new Callback<Chat2>() {
                            @Override
                            public void onCompleted(Chat2 binder) {
                                // Rings only for a binder that was found and whose isOpen() is
                                // false; anything else is logged as an ended meeting.
                                if (binder != null && !binder.isOpen()) {
                                    RingCallManager rcm = RingCallManager.getInstance();
                                    rcm.startRing(binder, data.userId, false, data.fromNormalMia);
                                } else {
                                    Log.w(TAG, "joinMeet: meet is ended!");
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, message);
                                UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.meet_join_failed);
                            }
                        });
            }
        } else {
            if (!TextUtils.isEmpty(data.userId) && TextUtils.equals(data.userId, ApplicationDelegate.getLastUserId())) {
                Log.d(TAG, "joinMeet: meet from current account");
                if (MepClient.isLinked()) {
                    LiveMeetManager.getInstance().queryMeet(data.sessionKey, true,
                            new Callback<UserBinder>() {
                                @Override
                                public void onCompleted(UserBinder result) {
                                    Log.i(TAG, "retrieveMeetBinder(), meet={}", result);
                                    // The result is dereferenced without a null check, and ringing
                                    // is skipped once the meeting has ended.
                                    if (!result.isMeetEnded()) {
                                        RingCallManager.getInstance().startRingWithUser(result, data.userId, false);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, message);
                                    UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.meet_join_failed);
                                }
                            });
                } else {
                    MyProfileInteractorImpl.getInstance().loadOwnerName(new Callback<String>() {
                        @Override
                        public void onCompleted(String ownerName) {
                            InteractorFactory.getInstance().getBinderInteractor().queryMeetAnonymous(
                                    data.sessionKey, ownerName, null, new Callback<UserBinder>() {
                                        @Override
                                        public void onCompleted(UserBinder result) {
                                            Log.d(TAG, "queryMeetAnonymous(), meet={}", result);
                                            if (!result.isMeetEnded()) {
                                                RingCallManager.getInstance().startRingWithUser(result, data.userId, false);
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            Log.e(TAG, "queryMeetAnonymous(), errorCode={}, message={}", errorCode, message);
                                            // After an anonymous query fails, a timed-out session
                                            // for the account's email triggers the forced session
                                            // check with the passed intent. Every other failure
                                            // gets a toast.
                                            if (com.belrazo.mepsdk.account.AccountManager.isSessionTimedOut(AccountManager.getInstance().getEmail())) {
                                                MepUiUtil.sendForceCheckingSessionTimeout(intent);
                                            } else {
                                                UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.meet_join_failed);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "getAnonymousUser(), errorCode={}, message={}", errorCode, message);
                            UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.meet_join_failed);
                        }
                    });
                }
            }
        }
    }

    /**
     * Bound to the main looper, so retries and the joins they start run on the UI thread.
     */
    private static Handler retryHandler = new RetryHandler(Looper.getMainLooper());

    private static class RetryHandler extends Handler {
        RetryHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (SdkManager.getSdk().getSyncState() == BinderService.SyncState.ONLINE) {
                    pendingRetryCount = 0;
                    retryHandler.removeMessages(1);
                    MeetNotificationData data = (MeetNotificationData) msg.obj;
                    joinMeet(null, data);
                } else {
                    pendingRetryCount++;
                    if (pendingRetryCount <= 10) {
                        // A copy is sent because the looper recycles the handled message after
                        // dispatch.
                        retryHandler.sendMessageDelayed(Message.obtain(msg), 3000);
                    } else {
                        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.meet_join_failed);
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

    private static void handleMeetVideo(Context context, Bundle bundle) {
        Log.d(TAG, "onMVA(), " + bundle);
        TextUtils.isEmpty(bundle.getString("board_id"));
    }

    private static void handleCancelInvite(Context context, Bundle bundle) {
    }

    /**
     * Reads the request JSON as object.user.call_logs[0].call_id and subscribes to the user's call
     * logs. The incoming-call screen opens only if the matching log is still ringing. org.json's
     * getJSONObject and getJSONArray throw JSONException on missing keys, and that exception is
     * caught and printed, so a malformed request does nothing.
     */
    private static void handleCallAction(final Context context, Bundle bundle) {
        if (bundle == null) {
            Log.w(TAG, "onACA: no extras");
            return;
        }

        String request = bundle.getString("request");
        Log.i(TAG, "onACA: request={}", request);

        if (!TextUtils.isEmpty(request)) {
            try {
                JSONObject obj = new JSONObject(request).getJSONObject("object");
                if (obj != null) {
                    JSONObject uObj = obj.getJSONObject("user");
                    if (uObj != null) {
                        JSONArray logArray = uObj.getJSONArray("call_logs");
                        if (logArray != null && logArray.length() > 0) {
                            JSONObject log = logArray.getJSONObject(0);
                            if (log != null) {
                                final String callId = log.getString("call_id");
                                CallLogInteractor callLogInteractor = InteractorFactory.getInstance().getUserInteractor();
                                if (callLogInteractor != null) {
                                    callLogInteractor.subscribeCallLogs(new Callback<List<CallLog>>() {
                                        @Override
                                        public void onCompleted(List<CallLog> logs) {
                                            if (logs != null) {
                                                for (CallLog log : logs) {
                                                    if (Objects.equals(callId, log.getCallId())) {
                                                        CallRecord callRecord = new CallRecord(log);
                                                        if (callRecord.getStatus() == CallStatus.RINGING) {
                                                            Navigator.navigateToIncomingCall(context, callRecord, null);
                                                        }
                                                        // The first log with the same call id ends the
                                                        // search, whether or not it is ringing.
                                                        return;
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            Log.e(TAG, "onACA: errorCode={}, message={}", errorCode, message);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the invited board and shows the binder-unavailable alert when the fetch errors or
     * yields null; a found binder leads to nothing further here.
     */
    private static void handleBinderInvite(final Context context, Bundle bundle) {
        Log.d(TAG, "onBIA(), " + bundle);
        final String boardId = bundle.getString("board_id");
        BinderUtil.fetchBinder(boardId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (userBinder == null) {
                    MXAlertDialog.showAlert(context, context.getResources().getString(StringRes.binder_unavailable), StringRes.alert_button, null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                MXAlertDialog.showAlert(context, context.getResources().getString(StringRes.binder_unavailable), StringRes.alert_button, null);
            }
        });
    }

    private static void handleTodoInvite(Context context, Bundle bundle) {
        Log.d(TAG, "onTIA(), " + bundle);
    }

    /**
     * Requires board_id in the extras and opens that binder without extra data, so no feed
     * position is passed on.
     */
    private static void openChat(Context context, Bundle extras) {
        Log.d(TAG, "openChat(), " + extras);
        String boardId = extras.getString("board_id");
        if (TextUtils.isEmpty(boardId)) {
            Log.e(TAG, "openChat(), binder id is empty");
            return;
        }

        FeatureConfigHolder.getSearchConfig();
        Log.w(TAG, "openChat(), callback listener is null!");
        openBinder(context, boardId, null);
    }

    private static void openTodo(Context context, Bundle extras) {
        Log.d(TAG, "openTodo(), extras = " + extras);
        final String boardId = extras.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {
            openBinder(context, boardId, null);
        } else {
            Log.e(TAG, "openTodo, boardId = " + boardId);
        }
    }

    /**
     * Each call uses a fresh BinderInteractor2. The listener is registered before loadAccount, so
     * the first callback is not missed. Every outcome dismisses the progress shown just before
     * loading and clears the listeners, so each call handles at most one result. Only
     * onOfflineChanged broadcasts BINDER_OPENED, with the loaded binder wrapped as "UserBinderVO".
     */
    private static void openBinder(final Context context, final String boardId, final Bundle extras) {
        if (context == null)
            return;

        final BinderInteractor interactor = new BinderInteractor2();
        interactor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onOfflineChanged(boolean isOffline) {
                ProgressHelper.dismiss2();
                UserBinderVO model = new UserBinderVO();
                model.copyFrom(interactor.getUserBinder());
                Intent intent = new Intent(BroadcastActions.BINDER_OPENED);
                intent.putExtra("UserBinderVO", Parcels.wrap(model));
                if (extras != null) {
                    // Merges caller extras such as "type" and "feed_sequence" into the broadcast
                    // so receivers can scroll to a feed.
                    intent.putExtras(extras);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                if (interactor != null) {
                    interactor.clearListeners();
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMsg) {
                ProgressHelper.dismiss2();
                if (interactor != null) {
                    interactor.clearListeners();
                }
            }

            @Override
            public void onRequestWarning(int warnCode, String warnMsg) {
                ProgressHelper.dismiss2();
                if (interactor != null) {
                    interactor.clearListeners();
                }
            }
        });

        ProgressHelper.showSimple(context);
        interactor.loadAccount(boardId, null);
    }

    private static void openTodoFeed(Context context, Bundle extras) {
        Log.d(TAG, "openTodo(), extras = " + extras);
        String boardId = extras.getString("board_id");
        String requestStr = extras.getString("request");
        String actionKey = extras.getString("action_loc_key");
        if (TextUtils.isEmpty(requestStr)) {
            Log.e(TAG, "openTodo, request is empty");
            return;
        }
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(requestStr);
            JSONObject object = jsonObject.getJSONObject("object");
            JSONObject board = object.getJSONObject("board");
            long feedSequence = 0;
            if (actionKey.equals("TRMA")) {
                JSONArray todos = board.getJSONArray("todos");
                JSONObject bToDo = todos.getJSONObject(0);
                feedSequence = bToDo.optLong("sequence");
                bundle.putString("type", "todo");
            } else {
                JSONArray flows = board.getJSONArray("flows");
                JSONObject bToDo = flows.getJSONObject(0);
                feedSequence = bToDo.optLong("sequence");
                bundle.putString("type", "flow");
            }
            if (!TextUtils.isEmpty(boardId)) {
                bundle.putLong("feed_sequence", feedSequence);
                openBinder(context, boardId, bundle);
            } else {
                Log.e(TAG, "openTodo, boardId = " + boardId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses object.board from the request and takes the board id from its "id" field, unlike
     * openTodoFeed. The feed sequence starts at -1 and is used only when a "feeds" array exists;
     * then it is feeds[0].sequence, or 0 if that field is absent. The binder is opened with type
     * "feed" and that sequence.
     */
    private static void openTransactionDetails(Context context, Bundle bundle) {
        if (bundle == null) {
            Log.w(TAG, "openTransactionDetails: no extras");
            return;
        }

        String request = bundle.getString("request");
        Log.i(TAG, "openTransactionDetails: request={}", request);

        if (!TextUtils.isEmpty(request)) {
            try {
                JSONObject obj = new JSONObject(request).getJSONObject("object");
                if (obj != null) {
                    JSONObject bObj = obj.getJSONObject("board");
                    if (bObj != null) {
                        long feedSequence = -1L;
                        JSONArray feedArray = bObj.optJSONArray("feeds");
                        if (feedArray != null) {
                            // An empty "feeds" array makes getJSONObject(0) throw, so nothing
                            // opens; a missing array keeps the sequence at -1.
                            JSONObject feed = feedArray.getJSONObject(0);
                            feedSequence = feed.optLong("sequence");
                        }
                        String boardId = bObj.optString("id");
                        if (!TextUtils.isEmpty(boardId)) {
                            Bundle extras = new Bundle();
                            extras.putString("type", "feed");
                            extras.putLong("feed_sequence", feedSequence);
                            openBinder(context, boardId, extras);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the push to EventBus subscribers as an ActionResult built with the code 199. It
     * carries all extras and uses the session_key as its tag.
     */
    private static void postEventMessage(Context context, Bundle extras) {
        ActionResult result = new ActionResult(199);
        result.setExtras(extras);
        result.setTag(extras.getString("session_key"));
        org.greenrobot.eventbus.EventBus.getDefault().post(result);
    }

}
