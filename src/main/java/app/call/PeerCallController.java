/*
 * Runs a one-to-one call on top of a meet session and its binder. It picks the peer, invites them
 * when hosting, and turns binder member changes, roster events and timer timeouts into CallStatus
 * changes reported through callListener. The constructor registers on MeetEventBus and attaches a
 * BinderInteractor listener that watches the peer's member status for decline code 20. For the
 * host of an unscheduled binder, startCall chains a binder-member update into a meet invitation.
 * onSessionEnded reports the final state, and release() drops the interactor and the bus
 * subscription, which the subscribed flag keeps from happening twice.
 */
package app.call;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.meet.MeetParticipantItem;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import app.callback.ResultCallback;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.feature.MeetFeatureConfig;
import app.feed.model.ResultFlags;
import app.callstate.CallStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PeerCallController extends BaseCall {
    private static final String LOG_TAG = "a";

    /**
     * Built with the no-arg constructor, so it is bound to the looper of the thread that creates
     * the controller; onTimeout uses it to run handleTimeOut on that thread.
     */
    private Handler handler = new Handler();

    private final UserBinder binder;
    /**
     * Fallback peer, possibly null; getPeer prefers the base class's peer, and the member reload
     * after a binder invitation can replace this one.
     */
    private User peer;
    /**
     * Set to null by releaseInteractor once the call becomes a meet or is released, so
     * switchToMeet and releaseInteractor check it before use.
     */
    private BinderInteractor binderInteractor;

    private final Meet meet;
    /**
     * True from registration in the constructor until release unregisters, so a repeated release
     * does not unregister twice.
     */
    private boolean subscribed;
    /**
     * Stays null for a host until a roster event sets it; a joining side starts at CONNECTING.
     * onSessionEnded treats null like an active call and reports ENDED.
     */
    private CallStatus callState;

    public PeerCallController(User peer, Meet meet, MeetSession session) {
        super(session);
        this.meet = meet;
        MeetEventBus.register(this);
        subscribed = true;
        // The cast requires meet to be a MeetItem; any other Meet throws ClassCastException here.
        binder = ((MeetItem) meet).getBinder();
        // Without a given peer, the first board member who is not the current user becomes the
        // peer. If every member is the current user, peer stays null, and a host's startCall on an
        // unscheduled binder then reports "invalid peer".
        if (peer == null) {
            List<BoardUser> members = binder.getInnerBoard().getMembers();
            // find the first member other than myself as the peer
            for (BoardUser member : members) {
                if (!member.isMyself()) {
                    peer = new UserContactAdapter(member);
                    break;
                }
            }
        }
        this.peer = peer;
        binderInteractor = new BinderInteractor2();
        binderInteractor.addListeners(new BinderInteractor.EmptyBinderListener() {

            @Override
            public void onItemsLoaded(List<BoardUser> members) {
                // Only the host watches for a decline, and only while fewer than two users have
                // joined and the call is active; once the peer joins, member updates are ignored.
                if (LiveMeetManager.getInstance().isHost()) {
                    if (getJoinedUserCount() < 2 && isActive()) {
                        // check if the peer declined the call
                        for (BoardUser member : members) {
                            if (!member.isMyself()) {
                                int aosm = member.getAosm();
                                if (aosm == 20) {
                                    // declined
                                    Log.d(LOG_TAG, "Peer AOSM updated to DECLINED");
                                    handleUserDeclined();
                                }
                                // Only the first member who is not the current user is examined,
                                // whether or not their code matched, since a one-to-one binder has
                                // one peer.
                                break;
                            }
                        }
                    }
                }
            }


            @Override
            public void onItemsUpdated(List<BoardUser> members) {
                // Same decline check as onItemsLoaded, applied to incremental member updates.
                if (LiveMeetManager.getInstance().isHost()) {
                    // While the host is waiting with fewer than two joined users and an active
                    // call, a member update is a decline only when the peer's AOSM is DECLINED.
                    if (getJoinedUserCount() < 2 && isActive()) {
                        for (BoardUser member : members) {
                            if (!member.isMyself()) {
                                if (member.getAosm() == 20) {
                                    Log.d(LOG_TAG, "Peer AOSM updated to DECLINED");
                                    handleUserDeclined();
                                }
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onBinderClosed() {
                // The host asks for the peer's RSVP status by user ID and hands it to
                // checkRsvpStatus; a missing map entry or an error is only logged or ignored.
                if (LiveMeetManager.getInstance().isHost()) {
                    if (PeerCallController.this.peer != null) {
                        // Assumes the peer is a UserContactAdapter; any other User type throws
                        // ClassCastException.
                        final String userId = ((UserContactAdapter) PeerCallController.this.peer).getBinder().getUserId();
                        Log.d(LOG_TAG, "onBinderRSVPUpdated: userId={}", userId);
                        binderInteractor.retrieveMembersRSVPStatus(binder, Arrays.asList(userId), false, new Callback<Map<String, Integer>>() {
                            @Override
                            public void onSuccess(Map<String, Integer> o) {
                                Log.d(LOG_TAG, "retrieveMembersRSVPStatus: {}", o);
                                Integer rsvpStatus = o.get(userId);
                                if (rsvpStatus != null) {
                                    checkRsvpStatus(rsvpStatus);
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String errorMsg) {
                                Log.e(LOG_TAG, "retrieveMembersRSVPStatus: errorCode={}, message={}", errorCode, errorMsg);
                            }
                        });
                    }
                }
            }

            @Override
            public void onSyncStarted() {
                // Re-derives CONNECTED from the current session participants before pending binder
                // items are loaded.
                checkPeerJoined();
                // load pending items
                binderInteractor.loadPendingItems(null);
            }

            @Override
            public void onOfflineChanged(boolean offline) {
                checkPeerJoined();
                if (offline) {
                    // load pending items
                    binderInteractor.loadPendingItems(null);
                }
            }

        }, null);

        binderInteractor.loadUserBinder(binder, null);
        // Only the host starts the timer. A joining side begins at CONNECTING, which roster event
        // 1026 requires before it moves to CONNECTED.
        if (LiveMeetManager.getInstance().isHost()) {
            startTimer(); // start timer when it's host
        } else {
            callState = CallStatus.CONNECTING;
        }
    }

    @Override
    public User getPeer() {
        // A peer known to the base class wins; the field is used only when that returns null.
        User user = super.getPeer();
        return user != null ? user : peer;
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    public void startCall(final ResultCallback<Void> callback) {
        // Invitations go out only when the host's binder has a scheduled start time of 0. A
        // joiner, a scheduled binder or a null binder completes the callback at once with null.
        if (LiveMeetManager.getInstance().isHost()) {
            if (binder != null && binder.getScheduledStartTime() == 0L) {
                sendBinderInvitation(peer, callback);
            } else {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    private void checkRsvpStatus(int rsvpStatus) {
        Log.d(LOG_TAG, "checkRSVPStatus: rsvpStatus={}", rsvpStatus);
        // Uses the same decline code 20 as the member listener; any other RSVP value is only
        // logged.
        if (rsvpStatus == 20) {
            // declined
            handleUserDeclined();
        }
    }

    /**
     * Invites the peer to the binder, then sends the meet invitation.
     */
    private void sendBinderInvitation(final User user, final ResultCallback<Void> callback) {
        Log.d(LOG_TAG, "sendBinderInvitation: peer={}", user);
        // A null peer fails the callback with code 2 and sends neither invitation.
        if (user == null) {
            Log.w(LOG_TAG, "sendBinderInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        final User2 peerUser = ((UserContactAdapter) user).getBinder();
        List<String> emails = null;
        List<String> userIds = null;
        List<Map<String, Object>> orgs = new ArrayList<>();
        List<String> uniqueIds = new ArrayList<>();

        // The peer is addressed by user ID, else by email, else by unique ID. The unique ID goes
        // to uniqueIds when the peer's org equals the current user's group; otherwise it is
        // wrapped per org. Example: no ID, no email, org "o2" versus own group "o1" gives orgs =
        // [{org_id: o2, unique_ids: [uid]}], with emails and userIds left null.
        if (!TextUtils.isEmpty(peerUser.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(peerUser.getUserId());
        } else if (!TextUtils.isEmpty(peerUser.getEmail())) {
            emails = new ArrayList<>();
            emails.add(peerUser.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getSettings().getUserGroupId(), user.getOrgId())) {
                // add to unique id list
                uniqueIds.add(user.getUniqueId());
            } else {
                // add to org list
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", user.getOrgId());
                List<String> uids = new ArrayList<>();
                uids.add(user.getUniqueId());
                org.put("unique_ids", uids);

                orgs.add(org);
            }
        }

        // Both outcomes go on to sendMeetInvitation, so a failed binder member update still lets
        // the meet invitation reach the peer.
        binderInteractor.updateBinderMembers(emails, userIds, uniqueIds, null, orgs, 200, null, true, false, true, new Callback<Void>() {
            @Override
            public void onSuccess(Void o) {
                Log.d(LOG_TAG, "sendBinderInvitation: onCompleted");
                // update peer info after invitation sent
                binderInteractor.loadBinderItems(new Callback<List<BoardUser>>() {
                    @Override
                    public void onSuccess(List<BoardUser> boardUsers) {
                        // Reads the current peer field, not the user parameter. A peer invited
                        // only by email or unique ID has no user ID yet, so it is replaced by the
                        // first other member, and onRsvp lookups in onBinderClosed can then use
                        // that member's user ID.
                        User2 peerUser = ((UserContactAdapter) peer).getBinder();
                        if (boardUsers != null && TextUtils.isEmpty(peerUser.getUserId())) {
                            // find the first member other than myself as the peer
                            for (BoardUser member : boardUsers) {
                                if (!member.isMyself()) {
                                    peer = new UserContactAdapter(member);
                                    if (callListener != null) {
                                        callListener.onPeerUpdated();
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError3(int i, String s) {

                    }
                });
                sendMeetInvitation(user, callback);
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "sendBinderInvitation: errorCode={}, message={}", errorCode, errorMsg);
                // On failure the error is only logged; the callback result comes solely from the
                // meet invitation.
                sendMeetInvitation(user, callback);
            }
        });
    }

    /**
     * Send meet invitation.
     */
    private void sendMeetInvitation(final User user, final ResultCallback<Void> callback) {
        Log.d(LOG_TAG, "sendMeetInvitation: peer={}", user);
        if (user == null) {
            Log.w(LOG_TAG, "sendMeetInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        // Same user ID, email, unique ID precedence as sendBinderInvitation, but orgs here maps
        // each org ID straight to its unique-ID list. Example: org "o2" gives {o2: [uid]}.
        final User2 peerUser = ((UserContactAdapter) user).getBinder();

        List<String> emails = null;
        List<String> userIds = null;
        Map<String, List<String>> orgs = new HashMap<>();
        List<String> uniqueIds = new ArrayList<>();

        if (!TextUtils.isEmpty(peerUser.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(peerUser.getUserId());
        } else if (!TextUtils.isEmpty(peerUser.getEmail())) {
            emails = new ArrayList<>();
            emails.add(peerUser.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getSettings().getUserGroupId(), user.getOrgId())) {
                // add to unique id list
                uniqueIds.add(user.getUniqueId());
            } else {
                // add to org list
                List<String> uids = new ArrayList<>();
                uids.add(user.getUniqueId());
                orgs.put(user.getOrgId(), uids);
            }
        }

        // The caller's callback receives null on completion, or the MeetError's code and message
        // on failure.
        LiveMeetManager.getInstance().inviteToMeet2(null, emails, userIds, uniqueIds, null, orgs, null, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void o) {
                Log.i(LOG_TAG, "sendMeetInvitation: completed");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(LOG_TAG, "sendMeetInvitation: error={}", error);
                if (callback != null) {
                    callback.onError(error.getErrorCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Looks only at the first participant that has a roster and is not the current user. It sets
     * CONNECTED when that participant is in the VoIP channel or a telephony session; otherwise it
     * leaves callState unchanged. Participants without a roster are skipped.
     */
    private void checkPeerJoined() {
        if (meetSession == null) {
            Log.w(LOG_TAG, "checkPeerJoined: no meet session");
            return;
        }

        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant participant : participants) {
                SessionRoster roster = ((MeetParticipantItem) participant).getParticipant();
                if (roster == null) {
                    continue;
                }
                if (!roster.isMyself()) {
                    boolean voipJoined = roster.isInVoipChannel();
                    boolean telJoined = roster.isInTelephonySession();

                    Log.i(LOG_TAG, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", voipJoined, telJoined);
                    if (!voipJoined && !telJoined) {
                        break;
                    }

                    callState = CallStatus.CONNECTED;
                    if (callListener != null) {
                        callListener.onCallStateChanged(callState);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public CallStatus getCallState() {
        return callState;
    }

    @Override
    public void endCall(ResultCallback<String> callback) {
        // A host hanging up before a second user joins reports CANCELED before the base class ends
        // the call.
        if (LiveMeetManager.getInstance().isHost() && getJoinedUserCount() < 2) {
            callState = CallStatus.CANCELED;
            if (callListener != null) {
                callListener.onCallStateChanged(callState);
            }
        }
        super.endCall(callback);
    }

    @Override
    public void convertToMeet() {
        super.convertToMeet();
        // After the base conversion, the call flag tag is cleared on the binder.
        switchToMeet();
    }

    @Override
    protected void release() {
        super.release();
        // Cleared after the base release, so a later getCallState returns null.
        callState = null;
        releaseInteractor();
        if (subscribed) {
            MeetEventBus.unregister(this);
            subscribed = false;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.BinderEvent event) {
        // Codes 1025, 1026 and 1027 are dispatched below; any other code is ignored.
        int code = event.getCode();
        switch (code) {
            case 1025: {
                final int count = getJoinedUserCount();
                Log.d(LOG_TAG, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", count, event.binder);
                // Moves to CONNECTING only when exactly two users have joined and the entering
                // roster is another user who has JOINED. The user-ID comparison also excludes the
                // current user's other devices.
                if (callListener != null && !event.binder.isMyself() &&
                        event.binder.getInviteResponse() == SessionRoster.InviteResponse.JOINED
                        && count == 2 && !TextUtils.equals(event.binder.getUserId(), MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                    callState = CallStatus.CONNECTING;
                    callListener.onCallStateChanged(callState);
                }
                boolean isPSTNUser = !event.binder.isMyself() && event.binder.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
                // Example: two joined plus a third roster entry still waiting for response gives
                // isPSTNUser true and getRosterCount() 3, so the call converts; three joined users
                // convert regardless.
                if (count > 2 || (isPSTNUser && getRosterCount() > 2)) {
                    // switch to a meet call once more than two users are involved
                    switchToMeet();
                    onConvertedToMeet();
                }
            }
            break;
            case 1026: {
                SessionRoster roster = event.binder;
                boolean voipJoined = roster.isInVoipChannel();
                boolean telJoined = roster.isInTelephonySession();
                // Requires CONNECTING, so a host whose state is still null or a call already
                // CONNECTED is left as is; the first update that shows the peer in VoIP or
                // telephony sets CONNECTED.
                if (callListener != null && !roster.isMyself() &&
                        callState == CallStatus.CONNECTING && (voipJoined || telJoined)
                        && !TextUtils.equals(roster.getUserId(), MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                    Log.d(LOG_TAG, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}", voipJoined, telJoined, callState, roster);
                    callState = CallStatus.CONNECTED;
                    callListener.onCallStateChanged(callState);
                }
            }
            break;
            case 1027: {
                // A roster leaving is handled entirely by the base class.
                onRosterLeft();
            }
            break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent event) {
        // Events of this type are forwarded unchanged to the base class's handleEvent.
        handleEvent(event);
    }

    @Override
    protected void onConvertedToMeet() {
        super.onConvertedToMeet();
        // A converted call no longer tracks the binder. Running releaseInteractor again later, as
        // switchToMeet's success callback may do, is harmless because of its null check.
        releaseInteractor();
    }

    @Override
    public void onSessionEnded() {
        Log.i(LOG_TAG, "onSessionEnded: mCallState={}", callState);
        // Null, CONNECTED and CONNECTING become ENDED, while DECLINED, CANCELED and NO_ANSWER keep
        // their final value.
        if (callState == null || callState == CallStatus.CONNECTED || callState == CallStatus.CONNECTING) {
            callState = CallStatus.ENDED;
        }
        if (callListener != null) {
            // NO_ANSWER is not reported again because handleTimeOut already reported it;
            // onCallEnded still fires.
            if (callState != CallStatus.NO_ANSWER) {
                callListener.onCallStateChanged(callState);
            }
            callListener.onCallEnded(this);
        }
        // Released only after the listener has been notified, since release resets callState to
        // null.
        release();
    }

    private void handleTimeOut() {
        // Acts only while fewer than two users have joined and the call is active, so a timeout
        // after the peer joins does nothing.
        if (getJoinedUserCount() < 2 && isActive()) {
            Log.i(LOG_TAG, "onTimeOut: no answer");
            callState = CallStatus.NO_ANSWER;
            if (callListener != null) {
                callListener.onCallStateChanged(callState);
            }
            // When the host has files to save and recording is enabled, the event with code 5001
            // goes to the default EventBus and the call is left running instead of ended here.
            if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isRecordingEnabled()) {
                ResultFlags action = ResultFlags.createWithCode(5001);
                EventBus.getDefault().post(action);
                return;
            }
            // Calls the base endCall directly; this class's endCall would overwrite NO_ANSWER with
            // CANCELED, because the host still has fewer than two joined users.
            super.endCall(null);
        }
    }

    @Override
    protected void onTimeout() {
        // Defers the work onto the handler's thread rather than running it on the thread that
        // delivered the timeout.
        handler.post(() -> handleTimeOut());
    }

    /**
     * Reached from both member listeners and from checkRsvpStatus. It reports DECLINED, then
     * either posts the 5001 event or ends through the base endCall, so CANCELED does not replace
     * DECLINED.
     */
    private void handleUserDeclined() {
        Log.d(LOG_TAG, "handleUserDeclined: ");
        callState = CallStatus.DECLINED;
        if (callListener != null) {
            callListener.onCallStateChanged(callState);
        }
        Log.i(LOG_TAG, "onBinderMembersDeleted: declined by peer");
        if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isRecordingEnabled()) {
            ResultFlags action = ResultFlags.createWithCode(5001);
            EventBus.getDefault().post(action);
            return;
        }
        super.endCall(null);
    }

    /**
     * Handles a change of the session's connection state.
     *
     * @param status
     */
    @Override
    public void onConnectionStateChanged(MeetSession.ConnectionState status) {
        super.onConnectionStateChanged(status);
        // After a reconnect, the participant list is checked again so a peer who joined meanwhile
        // moves the state to CONNECTED.
        if (status == MeetSession.ConnectionState.RECONNECTED) {
            // check peer state
            checkPeerJoined();
        }
    }

    /**
     * Sending telephony DTMF codes is not supported; always throws.
     *
     * @param code telephony DTMF code
     */
    @Override
    public void sendDTMF(char code) {
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    /**
     * Writes the tag API_MXCallFlag as "false" on the binder and releases the interactor only on
     * success; on error the interactor is kept. If the interactor is already released, this does
     * nothing.
     */
    private void switchToMeet() {
        if (binderInteractor != null) {
            Map<String, String> callFlagOffMap = new HashMap<>();
            callFlagOffMap.put("API_MXCallFlag", Boolean.FALSE.toString());
            binderInteractor.createTags(callFlagOffMap, new Callback<Void>() {
                @Override
                public void onSuccess(Void o) {
                    Log.i(LOG_TAG, "switchToMeet: completed");
                    releaseInteractor();
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "switchToMeet: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Cleans up the interactor and nulls it, making later calls no-ops.
     */
    private void releaseInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }
}
