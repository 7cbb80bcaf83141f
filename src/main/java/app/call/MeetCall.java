/*
 * Ties a one-to-one call record to a live meet session: it writes call-log status changes as the
 * call moves through hangup, timeout, roster departure and reconnection, and can turn the call
 * into a regular meet. The constructor registers on MeetEventBus and prepares a BinderInteractor2.
 * The roster, audio and connection events that arrive then drive the status updates and the
 * upgrade path. The interactor is shared by the upgrade steps and released after they run.
 * destroy() undoes the bus registration and drops the listener. The static helpers write a
 * CallRecord's status to its call log and find or create a private chat with a peer.
 */
package app.call;

import android.os.Handler;
import android.text.TextUtils;

import app.binder.support.InteractorFactory;


import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.call.CallRecordHelper;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;
import app.callback.ResultCallback;
import app.callstate.CallStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetCall extends BaseCall {

    private static final String TAG = "b";
    /**
     * Every instance method checks this for null before use; getPeer and getStatus fall back to
     * the base peer or to null.
     */
    private CallRecord call;
    private final CallLog callLog;
    /**
     * The no-argument Handler binds to the looper of the thread that built this object, and
     * onTimeout posts its work there.
     */
    private Handler handler = new Handler();
    /**
     * Guards unregistration so a repeated destroy() does not unregister from the bus twice.
     */
    private boolean registered = false;
    private Call.Listener listener;
    /**
     * Becomes null once released, so every use checks for null first.
     */
    private BinderInteractor2 meetInteractor;

    /**
     * The host also starts the base class timer, which later lands in onTimeout.
     */
    public MeetCall(CallRecord callRecord, MeetSession meetSession) {
        super(meetSession);
        this.call = callRecord;
        this.callLog = CallRecordHelper.getCallLog(this.call);
        MeetEventBus.register(this);
        registered = true;
        meetInteractor = new BinderInteractor2();
        // Loads the account named by LiveMeetManager's shared document name into the interactor
        // before any later createTags or updateBinderMembers call is made on it.
        meetInteractor.addListeners(null, null);
        meetInteractor.loadAccount(LiveMeetManager.getInstance().getSharedDocumentName(), null);
        if (LiveMeetManager.getInstance().isHost()) {
            startTimer();
        }
    }

    public CallRecord getCall() {
        return call;
    }

    @Override
    public com.belrazo.sdk.common.model.User getPeer() {
        return call != null ? call.resolveUser() : super.getPeer();
    }

    @Override
    public void accept(ResultCallback<Void> resultListener) {

    }

    @Override
    public void sendDtmfCode(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        LiveMeetManager.getInstance().sendDtmfCode(code);
    }

    @Override
    public Meet getMeet() {
        return session != null ? session.getMeet() : null;
    }

    @Override
    public void setListener(Call.Listener listener) {
        this.listener = listener;
    }

    @Override
    public CallStatus getStatus() {
        return call != null ? call.getStatus() : null;
    }

    @Override
    public void hangup(ResultCallback<String> resultCallback) {
        Log.i(TAG, "hangup() called with listener = {}", resultCallback);
        // On this path resultCallback is never invoked and hangingUp stays unset.
        if (call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }

        // Inherited flag, set before any status write or base hangup runs.
        hangingUp = true;

        // The status is read once. The host maps CONNECTED to ENDED and INITIALIZED, RINGING or
        // CONNECTING to CANCELED; any other state is left unchanged, and the host then runs
        // super.hangup as well, which leaves or ends the session.
        CallStatus oldState = call.getStatus();
        Log.i(TAG, "hangup: old state={}", oldState);

        if (LiveMeetManager.getInstance().isHost()) {
            //Host will directly change the state if the call is valid

            if (oldState == CallStatus.CONNECTED) {
                setCallStatus(call, CallStatus.ENDED, null);
            }

            if (oldState == CallStatus.INITIALIZED || oldState == CallStatus.RINGING || oldState == CallStatus.CONNECTING) {
                setCallStatus(call, CallStatus.CANCELED, null);
            }
            super.hangup(resultCallback);
        } else {
            //Not host, will only update the state if it's currently connected, then do the normal hangup.

            if (oldState == CallStatus.CONNECTED && isJoined()) {
                setCallStatus(call, CallStatus.ENDED, null);
            }

            super.hangup(resultCallback);
        }
    }

    @Override
    protected void destroy() {
        // The base teardown runs first. Clearing listener then stops later session callbacks from
        // reaching it, and the unregister happens only once because of the registered flag.
        super.destroy();
        listener = null;
        releaseMeetInteractor();
        if (registered) {
            MeetEventBus.unregister(this);
            registered = false;
        }
    }

    /**
     * Call log helper methods
     */
    public static void updateCallLog(CallRecord callRecord, CallStatus newStatus, String title, String desc, Callback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);

        CallLog log = callRecord != null ? CallRecordHelper.getCallLog(callRecord) : null;
        if (log == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
            return;
        }

        InteractorFactory.getInstance().getUserInteractor().updateCallLog(log, newStatus.getValue(), title, desc, callback);
    }

    /**
     * Update the call status to call log services
     */
    public static void setCallStatus(CallRecord callRecord, CallStatus newStatus, Callback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);

        CallLog log = callRecord != null ? CallRecordHelper.getCallLog(callRecord) : null;
        if (log == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
            return;
        }

        InteractorFactory.getInstance().getUserInteractor().updateCallLog(log, newStatus.getValue(), callback);
    }

    /**
     * Reports a bad peer through onError3 with 404. Otherwise it lists existing chats for the
     * built invitee set, returns the first match, or creates a chat when create is true.
     */
    public static void findPrivateChat(User peer, boolean create, Callback<UserBinder> callback) {
        if (peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError3(404, "invalid peer user");
            }
            return;
        }
        UserBinderInteractor binderInteractor = new UserBindersInteractorImpl();
        String myUserId = MyProfileInteractorImpl.getInstance().getSettings().getUserId();
        InviteesVO inviteesVO = new InviteesVO();

        List<String> users = new ArrayList<>();

        // The caller's own user id is included only when settings supply a non-empty one.
        if (!TextUtils.isEmpty(myUserId)) {
            users.add(myUserId);
        }

        // Only UserContactAdapter peers fill the invitee object; for any other User type nothing
        // is set on it before listInvitees.
        if (peer instanceof UserContactAdapter) {
            String peerUserId = ((UserContactAdapter) peer).getBinder().getUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                users.add(peerUserId);
                // The user id list, which may also hold the caller's own id, is attached only on
                // this branch.
                inviteesVO.setUserIds(users);
            } else {
                // Falls back first to the unique id keyed by org id, for example unique id u1 in
                // org o1 gives {o1: [u1]}, and then to the email. Neither fallback carries the
                // caller's own id.
                if (!TextUtils.isEmpty(peer.getUniqueId())) {
                    Map<String, List<String>> orgIds = new HashMap<>();
                    List<String> idList = new ArrayList();
                    idList.add(peer.getUniqueId());
                    orgIds.put(peer.getOrgId(), idList);
                    Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIds);
                    inviteesVO.setCrossOrgUniqueIds(orgIds);
                } else if (!TextUtils.isEmpty(peer.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(peer.getEmail());
                    inviteesVO.setEmails(emails);
                }
            }
        }

        binderInteractor.listInvitees(inviteesVO, new Callback<List<UserBinder>>() {
            @Override
            public void onError3(int errorCode, String msg) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, msg);
                if (callback != null) {
                    callback.onError3(errorCode, msg);
                }
            }

            @Override
            public void onSuccess(List<UserBinder> userBinders) {
                if (userBinders == null || userBinders.isEmpty()) {
                    //Create private chat first.
                    if (create) {
                        binderInteractor.createBinder2(inviteesVO, false, new Callback<UserBinder>() {
                            @Override
                            public void onError3(int errorCode, String msg) {
                                // A failed create reaches the caller as onSuccess(null), the same
                                // result as when create is false.
                                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, msg);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onSuccess(UserBinder userBinder) {
                                if (callback != null) {
                                    callback.onSuccess(userBinder);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        // When several chats match, the first one in the returned list is used.
                        callback.onSuccess(userBinders.get(0));
                    }
                }
            }
        });
    }

    /**
     * Adds the call's user id to the meet's members through meetInteractor. It does nothing when
     * there is no call, the id is empty or the interactor has already been released, and the
     * result is only logged.
     */
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if (call != null) {
            String peerUserId = call.getUserId();
            Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
            if (!TextUtils.isEmpty(peerUserId) && meetInteractor != null) {
                meetInteractor.updateBinderMembers(Arrays.asList(peerUserId), null, null, null, null, 200, null, false, false, true, new Callback<Void>() {
                    @Override
                    public void onError3(int errorCode, String msg) {
                        Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, msg);
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "invitePeerToMeet: onCompleted");
                    }
                });
            }
        }
    }

    @Override
    protected void onTimeout() {
        // Posted to handler, so the status check runs on the looper thread the call was built on.
        handler.post(() -> {
            if (session == null || call == null) {
                return;
            }

            Log.w(TAG, "startTimer: timeout, the call will be auto ended");

            CallStatus oldState = call.getStatus();

            // A call still ringing becomes NO_ANSWER and one never past INITIALIZED becomes
            // FAILED; connected or finished calls keep their state.
            if (oldState == CallStatus.RINGING) {
                setCallStatus(call, CallStatus.NO_ANSWER, null);
            } else if (oldState == CallStatus.INITIALIZED) {
                setCallStatus(call, CallStatus.FAILED, null);
            } else {
                Log.w(TAG, "startTimer: {} is ignoring", oldState);
            }
        });
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.DataEvent event) {
        // Only these two codes change the video flag; any other code is ignored.
        switch (event.getCode()) {
            case 1794: {
                LiveMeetManager.getInstance().setVideoFlagDeprecated(true);
                break;
            }
            case 1795: {
                LiveMeetManager.getInstance().setVideoFlagDeprecated(false);
                break;
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.BinderEvent event) {
        switch (event.getCode()) {
            // roster joined
            case 1025: {
                // Upgrades when the roster passes two people, for example total 3, or when someone
                // other than me is still waiting to respond and there are more than two invitees.
                int total = getRosterCount();
                boolean isWaiting = !event.binder.isMyself() &&
                        event.binder.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
                if (total > 2 || (isWaiting && getInviteeCount() > 2)) {
                    switchToMeet();
                    onUpgradedToMeet();
                }
                break;
            }
            case 1027: {
                //onRosterLeft
                onRosterLeft();
                break;
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent event) {
        // Handed to the base class handleEvent unchanged.
        handleEvent(event);
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.QuadEvent event) {
        // Only logged; no state changes here.
        final int what = event.getCode();
        Log.d(TAG, "onSubscribeEvent: id = {}", what);
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");
        // The listener is notified before destroy(), because destroy() sets it to null.
        if (listener != null) {
            listener.onEnded(null);
        }
        destroy();
    }

    @Override
    public void onConnectionStateChanged(MeetSession.ConnectionState state) {
        // The base handling runs first; a timeout and a failure both report onReconnectFailed, and
        // any other state is not passed on.
        super.onConnectionStateChanged(state);
        switch (state) {
            case RECONNECTED: {
                if (listener != null) {
                    listener.onReconnected(this);
                }
                break;
            }
            case RECONNECTING: {
                if (listener != null) {
                    listener.onReconnecting(this);
                }
                break;
            }
            case RECONNECT_TIMEOUT:
            case RECONNECT_FAILED: {
                if (listener != null) {
                    listener.onReconnectFailed(this);
                }
                break;
            }
        }
    }

    @Override
    protected void onUpgradedToMeet() {
        // The host's invite must come before the release, because invitePeerToMeet needs a
        // non-null meetInteractor.
        super.onUpgradedToMeet();
        if (LiveMeetManager.getInstance().isHost()) {
            invitePeerToMeet();
        }
        releaseMeetInteractor();
    }

    @Override
    protected boolean onRosterLeft() {
        // Writes ENDED only when the base class reports that the roster member left and the call
        // was CONNECTED.
        boolean isLeft = super.onRosterLeft();
        if (isLeft && call != null) {
            CallStatus oldState = call.getStatus();
            Log.i(TAG, "onRosterLeft: old state={}", oldState);
            if (oldState == CallStatus.CONNECTED) {
                setCallStatus(call, CallStatus.ENDED, null);
            }
        }
        return isLeft;
    }

    @Override
    public void convertToMeet() {
        super.convertToMeet();
        switchCall();
    }

    private void switchCall() {
        Log.i(TAG, "switchCall: switching");
        // Meet settings must load first. On error only a log is written and the interactor is
        // kept; on success it runs the same tag, invite and release sequence as the roster-driven
        // upgrade.
        LiveMeetManager.getInstance().loadMeetSettings(new Callback<Void>() {
            @Override
            public void onError3(int errorCode, String msg) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, msg);
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "switchCallToMeet: completed");
                switchToMeet();
                if (LiveMeetManager.getInstance().isHost()) {
                    invitePeerToMeet();
                }
                releaseMeetInteractor();
            }
        });
    }

    /**
     * Clears the call flag on the meet so it is treated as a regular meet.
     */
    private void switchToMeet() {
        // After release this does nothing, so the tag is written only while the interactor is
        // still held.
        if (meetInteractor != null) {
            Map<String, String> conf = new HashMap<>();
            conf.put("API_MXCallFlag", Boolean.FALSE.toString());
            meetInteractor.createTags(conf, new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String msg) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, msg);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "switchToMeet: completed");
                    // A second release is harmless because releaseMeetInteractor checks for null
                    // first.
                    releaseMeetInteractor();
                }
            });
        }
    }

    private void releaseMeetInteractor() {
        // cleanup is called once before the field is cleared, so repeated calls from the several
        // release points do nothing.
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }
    }
}
