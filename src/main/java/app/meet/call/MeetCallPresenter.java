/*
 * Drives the ring screen for a meet. bindMeet stores the meet binder, subscribes to its session
 * status and observes the user's binder list, and those callbacks either pass joins and ends to
 * the attached MeetCallView or dismiss it. attachView starts a 30-second timer that dismisses the
 * view unless detachView or release removes it first. ringUser updates the meet board's member
 * permission, picks an invitee among the participants, then uses an existing board, a relation
 * channel or a newly created board, either handing it to the view or sending the message there.
 * Every asynchronous callback checks view for null because detachView can clear it while requests
 * are still pending.
 */
package app.meet.call;

import android.os.Handler;
import android.text.TextUtils;

import app.callback.ResultCallback;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.livechat.MEPClientDelegate;
import app.util.LocalBoardUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetStatusInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.RelationInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import app.feature.MeetFeatureConfig;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fills three roles at once: the ring presenter, the session-status listener registered in
 * bindMeet, and the binder-list observer registered there too.
 */
public class MeetCallPresenter implements MeetRingPresenter, MeetStatusInteractor.MeetStatusListener, UserBinderInteractor.BinderObserver {
    private static final String TAG = "b";
    private MeetCallView view;
    /**
     * Set by bindMeet. ringUser does nothing while it is null, and dismissMeet only logs a warning
     * in that case.
     */
    private UserBinder meetBinder;
    /**
     * Binder listing created in bindMeet. Its onBindersAdded callback is how the presenter sees
     * the meet binder appear; release resets it.
     */
    private UserBinderInteractor meetStateMonitor;
    /**
     * Status subscription keyed by the meet session key. checkJoinMeet unsubscribes it before
     * loading a covered board, and release unsubscribes it again.
     */
    private MeetStatusInteractor meetSession;

    /**
     * A no-argument Handler binds to the constructing thread's Looper, so this presenter must be
     * created on a thread that has one. It runs only the timeout posted by attachView.
     */
    private Handler handler = new Handler();
    private Runnable timeoutTask = null;
    private BinderInteractor participantTracker;

    /**
     * Sends a meet invitation for the board, passing jwt through unchanged; ringUser supplies its
     * message string here. Success is reported to the view and an error dismisses it.
     */
    private void joinMeetBinder(final UserBinder binder, final String jwt) {
        MeetUtils.sendMeetInvitation(binder.getBoardId(), jwt, null, new ResultCallback<Void>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.dismiss();
                }
            }

            @Override
            public void onCompleted(Void binder) {
                if (view != null) {
                    view.onJoinSuccess();
                }
            }
        });
    }

    /**
     * Confirms the relation with a fresh relation interactor, which yields a chat binder ID, then
     * forwards the message into that chat. The view is dismissed on any error and also after a
     * successful forward, so the ring screen closes once the text is sent.
     */
    private void createChannelAndForward(final UserRelation relation, final String message) {
        final RelationInteractor inviteeChannelInteractor = new UserRelationInteractorImpl();
        inviteeChannelInteractor.init(SdkManager.getSdk(), null);
        inviteeChannelInteractor.confirmRelation(relation, false, new Callback<String>() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.dismiss();
                }
            }

            @Override
            public void onSuccess(String binderID) {
                Log.i(TAG, "createBelrazoChannel: chatID={}", binderID);
                // The forward needs a binder ID to address the chat, so an empty ID skips it and
                // this callback leaves the view alone.
                if (!TextUtils.isEmpty(binderID)) {
                    BinderEntity binderEntity = new BinderEntity();
                    binderEntity.setObjectId(binderID);
                    // The interactor is tied to the new chat through addItemsListener before the
                    // forward, and chat events are routed to the shared handler from
                    // MEPClientDelegate.
                    com.belrazo.binder.model.interactor.BinderItemInteractor binderItemInteractor = new BinderFeedsInteractor();
                    binderItemInteractor.addItemsListener(binderEntity, null);
                    binderItemInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
                    binderItemInteractor.forwardTextMessage(message, null, null, null, null, new Callback<Void>() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMsg);
                            if (view != null) {
                                view.dismiss();
                            }
                        }

                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(TAG, "forwardTextMessage: success");
                            if (view != null) {
                                view.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Last fallback in ringUser, used when the invitee has neither an existing board nor a
     * relation. With joinMeet set, it creates a local board and hands it to the view. Otherwise it
     * builds an invitee list from the invitee's user ID, or from the email if there is no ID, adds
     * the current user, creates a binder from that list and forwards the message into it.
     */
    private void inviteParticipant(final String message, final boolean joinMeet, final User2 inviteeBoardUser) {
        if (joinMeet) {
            LocalBoardUtils.createLocalBoard(inviteeBoardUser, false, true, new Callback<String>() {
                @Override
                public void onSuccess(String binderId) {
                    if (view != null) {
                        UserBinder binder = new UserBinder();
                        binder.setBoardId(binderId);
                        view.onBinderReady(binder);
                    }
                }

                @Override
                public void onError(int errCode, String errMes) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        } else {
            InviteesVO invitee = new InviteesVO();
            String email = inviteeBoardUser.getEmail();
            String userID = inviteeBoardUser.getUserId();
            // The user ID wins over the email: a user who has both is invited by ID only, so the
            // email list stays null and the ID branch below handles the self check.
            if (!TextUtils.isEmpty(userID)) {
                invitee.setUserIds(new ArrayList<>());
                invitee.getUserIds().add(userID);
            } else if (!TextUtils.isEmpty(email)) {
                invitee.setEmails(new ArrayList<>());
                invitee.getEmails().add(email);
            }

            // add my self
            BinderSettingsInteractor interactor = MyProfileInteractorImpl.getInstance();
            // The current user's email and ID both come from profile settings; which of the two is
            // added depends on which list the invitee went into.
            String currentEmail = interactor.getSettings().getEmail();
            String currentUserId = interactor.getSettings().getUserId();
            List<String> inviteeEmailList = invitee.getEmails();
            // For an email invitee, the current email is appended unless it is already there, so
            // ringing oneself does not list the address twice. Example: invitee E1 with current
            // user E2 gives [E1, E2]; invitee E2 stays [E2].
            if (inviteeEmailList != null && !inviteeEmailList.isEmpty()) {
                boolean haveMyself = false;
                Iterator<String> iterator = inviteeEmailList.iterator();
                while (iterator.hasNext()) {
                    String inviteeEmail = iterator.next();
                    if (inviteeEmail.equals(currentEmail)) {
                        haveMyself = true;
                        break;
                    }
                }
                if (!haveMyself) {
                    inviteeEmailList.add(currentEmail);
                }
            } else {
                // Otherwise the invitee was added by user ID, and the same duplicate check runs
                // against the current user ID.
                List<String> userIds = invitee.getUserIds();
                boolean haveMyself = false;
                Iterator<String> iterator = userIds.iterator();
                while (iterator.hasNext()) {
                    String userId = iterator.next();
                    if (userId.equals(currentUserId)) {
                        haveMyself = true;
                        break;
                    }
                }

                if (!haveMyself) {
                    userIds.add(currentUserId);
                }
            }

            final UserBindersInteractorImpl interactor2 = new UserBindersInteractorImpl();
            interactor2.createBinder2(invitee, false, new Callback<UserBinder>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.dismiss();
                    }
                }

                @Override
                public void onSuccess(UserBinder binder) {
                    // Only a non-empty message is forwarded. With a null or empty message, this
                    // success callback neither forwards nor touches the view.
                    if (message != null && !TextUtils.isEmpty(message)) {
                        com.belrazo.binder.model.interactor.BinderItemInteractor binderItemInteractor = new BinderFeedsInteractor();
                        BinderEntity binderEntity = new BinderEntity();
                        binderEntity.setObjectId(binder.getBoardId());
                        binderItemInteractor.addItemsListener(binderEntity, null);
                        binderItemInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
                        binderItemInteractor.forwardTextMessage(message, null, null, null, null, new Callback<Void>() {
                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMsg);
                                if (view != null) {
                                    view.dismiss();
                                }
                            }

                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(TAG, "forwardTextMessage: success");
                                if (view != null) {
                                    view.dismiss();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The invitee declined, so the ring screen closes.
     */
    @Override
    public void onUserDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onRsvpStatusUpdated(int newStatus) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", newStatus);
        handleRsvpStatus(newStatus);
    }

    /**
     * Only the status values 10, 20 and 30 close the view, and every other value is ignored.
     * Example: newStatus 20 dismisses, while 40 does nothing.
     */
    private void handleRsvpStatus(int newStatus) {
        switch (newStatus) {
            case 10:
            case 20:
            case 30:
                if (view != null) {
                    view.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Join and end events go straight to the view instead of dismissing it, so the view decides
     * what to show next.
     */
    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    /**
     * Only status 20 closes the view; any other not-joined status keeps the ring screen up.
     */
    @Override
    public void onUserNotJoined(int status, long userId) {
        Log.d(TAG, "onUserNotJoin: rsvpStatus={}", status);
        if (status == 20) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    /**
     * Closes the view when the added list contains the meet binder itself, matched with
     * UserBinder.equals. bFound can only become true while a view is attached, because the loop
     * checks view first, so the dismiss after the loop runs on a non-null view.
     */
    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        // A null list is ignored.
        if (binders == null) return;
        //make sure current meet has been removed
        boolean bFound = false;
        for (UserBinder binder : binders) {
            Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, meetBinder);
            if (view != null && binder != null && binder.equals(meetBinder)) {
                bFound = true;
                break;
            }
        }
        if (bFound) {
            view.dismiss();
        }
    }

    /**
     * Changed and loaded lists are not acted on; only additions are checked for the meet binder.
     */
    @Override
    public void onBindersChanged(List<UserBinder> binders) {
    }

    @Override
    public void onBindersLoaded(List<UserBinder> binders) {
    }

    /**
     * Must run before ringUser, checkJoinMeet or dismissMeet can act on the meet. The presenter
     * subscribes to session status as its listener, and it is added as an observer before
     * listBinders is called so that callbacks from that listing can reach onBindersAdded.
     */
    @Override
    public void bindMeet(UserBinder meetBinder) {
        this.meetBinder = meetBinder;

        meetSession = new MeetStatusInteractorImpl();
        meetSession.init(meetBinder.getMeetSessionKey(), this);
        meetSession.subscribe();

        meetStateMonitor = new UserBindersInteractorImpl();
        meetStateMonitor.addListener(this);
        meetStateMonitor.listBinders(false, null);
    }

    /**
     * Stores the view and gives it the current user's ID. It then posts a 30 * 1000 ms timeout
     * that dismisses the view unless detachView or release removes it before it fires.
     */
    @Override
    public void attachView( MeetCallView view) {
        this.view = view;
        view.setUserId(CoreManager.getInstance().getUserManager().getCurrentUser().getUserId());

        timeoutTask = () -> dismissView();
        handler.postDelayed(timeoutTask, 30 * 1000);
    }

    private void dismissView() {
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * The view is cleared first so that late callbacks skip it. Then every pending callback and
     * message on the handler is dropped, including the timeout. Subscriptions stay active until
     * release.
     */
    @Override
    public void detachView() {

        view = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each teardown step is guarded by a null check and nulls its field afterwards, so a second
     * call to release does nothing.
     */
    @Override
    public void release() {
        if (meetSession != null) {
            meetSession.unsubscribe();
            meetSession = null;
        }

        if (meetStateMonitor != null) {
            meetStateMonitor.reset();
            meetStateMonitor = null;
        }

        if (handler != null) {
            // Removes only the timeout runnable before the handler and the task are dropped.
            handler.removeCallbacks(timeoutTask);
            handler = null;
            timeoutTask = null;
        }

        if (participantTracker != null) {
            participantTracker.cleanup();
            participantTracker = null;
        }
    }

    /**
     * Does nothing without a bound meet. The meet board's member permission is updated first, and
     * only on success is the invitee chosen: the first participant who is not the current user and
     * has limited access. findUserBoard then looks for an existing board with that user, and the
     * runnable uses that board, then a relation channel, then a new invite, in that order.
     */
    @Override
    public void ringUser(final String message, final boolean joinMeet) {
        final BinderInteractor4 updateMemberPermissionHandler = new UserMeetsInteractor();
        if (meetBinder != null) {
            // The call flag selects the permission value sent at the end of this method: 20 when
            // flagged, 30 otherwise, the same as in dismissMeet.
            boolean is1on1 = meetBinder.isCallFlagged();
            Callback updateCallback = new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    final List<BoardUser> participants = meetBinder.getParticipants();
                    // A final holder lets the lambda and the callback below read the participant
                    // found in the loop, since Java captures only effectively final locals.
                    AtomicReference<BoardUser> inviteeBoardUser = new AtomicReference<>();
                    for (BoardUser participant : participants) {
                        if (!participant.isMyself() && participant.isLimitedAccess()) {
                            inviteeBoardUser.set(participant);
                            break;
                        }
                    }

                    // No qualifying participant means no one to ring, so the method returns
                    // without touching the view.
                    if (inviteeBoardUser.get() == null) {
                        return;
                    }

                    // Set by findUserBoard's success callback before the runnable runs. It stays
                    // null on error, which sends the runnable to the relation or invite branches.
                    AtomicReference<UserBinder> boardRef = new AtomicReference<>();
                    Runnable runnable = () -> {
                        BoardUser boardUser = inviteeBoardUser.get();
                        UserRelation relation = null;
                        // A relation is looked up only when the current user's internal flag
                        // differs from the invitee's. If both are internal or both are external,
                        // relation stays null.
                        if(MyProfileInteractorImpl.getInstance().getSettings().isInternal() != boardUser.isInternal()) {
                            // Get relation info
                            relation = CoreManager.getInstance().getSyncStatus().getRelation(boardUser.getUserId());
                        }

                        UserBinder userBinder = boardRef.get();
                        // Example of the branch order: with a board found and joinMeet true, the
                        // board goes to the view; with joinMeet false, the message goes to
                        // joinMeetBinder as its jwt argument.
                        if (userBinder != null) {
                            if (joinMeet) {
                                if (view != null) {
                                    view.onBinderReady(userBinder);
                                }
                            } else {
                                joinMeetBinder(userBinder, message);
                            }
                        } else if (relation != null) {
                            if (joinMeet) {
                                if (view != null) {
                                    view.onChannelReady(relation);
                                }
                            } else {
                                // forward it to the channel
                                MeetCallPresenter.this.createChannelAndForward(relation, message);
                            }
                        } else {
                            MeetCallPresenter.this.inviteParticipant(message, joinMeet, boardUser);
                        }
                    };
                    // Check whether board exists
                    CoreManager.getInstance().getSessionManager().findUserBoard(inviteeBoardUser.get().getUserId(), ConversationManager.getPermissionLevel(inviteeBoardUser.get()), new Callback<UserBinder>() {
                        // Both outcomes run the same runnable, and an error is treated the same as
                        // finding no existing board.
                        @Override
                        public void onSuccess(UserBinder binder) {
                            boardRef.set(binder);
                            runnable.run();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            runnable.run();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.dismiss();
                    }
                }
            };

            // The invitee lookup waits for this update's success callback; a failed update
            // dismisses the view instead.
            if (is1on1) {
                updateMemberPermissionHandler.updateMemberPermission(meetBinder.getBoardId(), 20, updateCallback);
            } else {
                updateMemberPermissionHandler.updateMemberPermission(meetBinder.getBoardId(), 30, updateCallback);
            }
        }
    }

    /**
     * When the meet's inner board has a cover, status updates are unsubscribed and the board at
     * path is loaded. Only a locked board reaches onJoinAllowed, and a load failure is only
     * logged. Without a cover, startMeet joins directly.
     */
    @Override
    public void checkJoinMeet(String path) {
        if (meetBinder != null && meetBinder.getInnerBoard().hasCover()) {
            meetSession.unsubscribe();
            MyProfileInteractorImpl.getInstance().loadBinderInfo(path, new Callback<BinderEntity>() {
                @Override
                public void onSuccess(BinderEntity binder) {
                    // A null or unlocked binder leaves the view as it is.
                    if (binder != null && binder.isLocked()) {
                        if (view != null) {
                            view.onJoinAllowed(binder);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        } else {
            startMeet();
        }
    }

    /**
     * Joins the scheduled meet through the shared LiveMeetManager. Success tells the view, a
     * failure is only logged, and join-state changes are ignored.
     */
    private void startMeet() {
        LiveMeetManager.getInstance().joinScheduledMeet(meetBinder, new LiveMeetManager.JoinCallback() {

            @Override
            public void onJoinSuccess(String meetBinderId) {
                Log.i(TAG, "onMeetJoined: meetId={}", meetBinderId);
                if (view != null) {
                    view.onMeetJoined();
                }
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "onMeetJoinFailed: errCode={}, errMsg={}", errCode, errMsg);
            }

            @Override
            public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {
            }
        });
    }

    /**
     * The result depends only on the meet feature switch.
     */
    @Override
    public boolean isJoinAllowed() {
        return MeetFeatureConfig.isMeetEnabled();
    }

    /**
     * Adds to the feature switch a check that rejects users whom MepUiUtil marks as
     * external-restricted.
     */
    @Override
    public boolean canShowMeet(User2 user) {
        return MeetFeatureConfig.isMeetEnabled() && !MepUiUtil.isExternalRestricted(user);
    }

    @Override
    public boolean isInviteeCallable(User2 user) {
        return MepUiUtil.needsSessionCheck(user);
    }

    /**
     * Updates the member permission the same way ringUser does, 20 for a call-flagged meet and 30
     * otherwise, and only logs the result. Without a meet binder it just warns. The view is
     * dismissed only when close is true, and this happens right away without waiting for the
     * update.
     */
    @Override
    public void dismissMeet(boolean close) {
        Log.d(TAG, "dismiss: closeImmediately={}", close);
        BinderInteractor4 updateMemberPermissionHandler = new UserMeetsInteractor();
        if (meetBinder != null && meetBinder.isCallFlagged()) {
            // 1 on 1 meet
            Log.d(TAG, "dismiss: 1 on 1 call");
            updateMemberPermissionHandler.updateMemberPermission(meetBinder.getBoardId(), 20, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "dismiss: completed");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        } else if (meetBinder != null) {
            // normal meet
            Log.d(TAG, "dismiss: normal meet");
            updateMemberPermissionHandler.updateMemberPermission(meetBinder.getBoardId(), 30, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "dismiss: completed");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        } else {
            Log.w(TAG, "dismiss: invalid meet!");
        }

        if (view != null && close) {
            view.dismiss();
        }
    }

}
