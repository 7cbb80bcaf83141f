/*
 * Runs the screen for an incoming meet or call ring: it rebuilds a UserBinder from the launching
 * intent, builds a MeetCallPresenter bound to it, and answers the AbstractCallActivity hooks with
 * data drawn from that binder. The join action goes through joinMeet, which first asks to leave a
 * meet already in progress. It then reaches startOrJoinCall, which hands the join to a
 * MeetRingController or MeetJoinListener held in SharedCache if one is there, and otherwise opens
 * the binder, joins the call directly, or asks the presenter to check the meet session. The
 * presenter reports back through the MeetCallView callbacks, which open a binder or chat, join, or
 * close the ring. createMeetObj runs before initMeetController, both run before super.onCreate,
 * and attachView runs after it.
 */
package com.belrazo.binder.ui.meet.ring;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.MeetRingPresenterImpl;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import controller.MeetRingController;

import java.util.List;

import app.ApplicationDelegate;
import app.binder.support.SharedCache;
import app.feature.MeetFeatureConfig;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.meet.call.MeetCallPresenter;
import app.meet.call.MeetCallView;
import app.meet.call.MeetRingPresenter;
import app.meet.call.RingCallManager;
import join.MeetJoinListener;
import app.resources.StringRes;
import org.parceler.Parcels;
import app.call4.AbstractCallActivity;

public class MeetRingActivity extends AbstractCallActivity implements MeetCallView {
    /**
     * The ringing binder, rebuilt from the intent's UserBinderVO extra. It stays null when that
     * extra unwraps to null, and most hooks then return a neutral value.
     */
    @Nullable
    private UserBinder userBinder;
    /** The signed-in user the presenter reports on attach. */
    private String userId;
    /**
     * Created in initMeetController only when userBinder is non-null, so it stays null when the
     * activity finishes early for a missing binder.
     */
    private MeetRingPresenter presenter;

    /**
     * Handles the confirm dialog raised while a meet is already in progress. The positive button
     * leaves that meet behind a progress spinner and then continues to startOrJoinCall, whether
     * leaving succeeds or fails; any other button finishes the ring screen.
     */
    private void onSwitchAccountDialogClick(View anchor, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProgressHelper.showSimple(this);
            LiveMeetManager.getInstance().leaveMeetSafely(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    ProgressHelper.dismiss2();
                    startOrJoinCall(anchor);
                }

                @Override
                public void onCompleted(Void param) {
                    ProgressHelper.dismiss2();
                    startOrJoinCall(anchor);
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Takes the first route that applies: a cached MeetRingController, then a cached
     * MeetJoinListener, then opening the binder through BinderLauncher. Past those, a flagged call
     * is joined directly unless the phone is busy with a system call, while any other ring sets
     * the meet flags and asks the presenter to check the meet session key.
     */
    final void startOrJoinCall(@Nullable View anchor) {
        MeetRingController controller = (MeetRingController) SharedCache.getInstance().get(null, "MeetRingController");
        if (controller != null) {
            if (controller.getJoinListener() != null) {
                controller.getJoinListener().onJoin(anchor, new MeetItem(userBinder));
                super.finish();
            }
            // A cached controller ends the routing even when it has no join listener, and then
            // nothing else happens.
            return;
        }
        MeetJoinListener joinCallback = (MeetJoinListener) SharedCache.getInstance().get(null, "MeetJoinListener");
        if (joinCallback != null) {
            Log.i("MeetRingActivity", "Click join button: notify callback");
            // Unlike the controller route, this route passes no anchor view.
            joinCallback.onJoin(null, new MeetItem(userBinder));
            super.finish();
            return;
        }
        ApplicationDelegate.getInstance().getProxyHelper();
        MeetUtils.removeBinder(userBinder);
        // A true result means the launcher took over, so nothing further runs here.
        if (BinderLauncher.openBinder(userBinder, this)) {
            return;
        }
        if (userBinder.isCallFlagged()) {
            // A call cannot start during a system phone call; the alert finishes the ring screen
            // once it is accepted.
            if (AndroidUtils.isPhoneInUse(this)) {
                Log.w("MeetRingActivity", "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.phone_call_in_progress), new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onAccept() {
                        finish();
                    }
                });
                return;
            }
            // The call is joined directly, and the ring screen closes without waiting for a
            // result.
            LiveMeetManager.acceptToJoinCall(this, userBinder, null);
            finish();
        } else {
            // File access inside the meet follows the feature config; the flags are applied before
            // the presenter checks the session.
            boolean MeetFileAllowed = MeetFeatureConfig.isFileAccessAllowed();
            LiveMeetManager.getInstance().applyMeetFlags(true, MeetFileAllowed);
            if (presenter != null) {
                presenter.checkJoinMeet(userBinder.getMeetSessionKey());
            }
        }
    }

    /**
     * Unwraps the Parceler-wrapped UserBinderVO extra into userBinder and records it as the last
     * ring call. A null unwrapped value logs and returns before setLastRingCall. A null intent
     * logs but still records whatever userBinder already held.
     */
    private void createMeetObj() {
        if (getIntent() != null) {
            Parcelable wrapped = getIntent().getParcelableExtra("UserBinderVO");
            UserBinderVO userBinderVO = Parcels.unwrap(wrapped);
            if (userBinderVO == null) {
                Log.e("MeetRingActivity", "createMeetObj: UserBinderVO is null!");
                return;
            }
            userBinder = userBinderVO.toUserBinder();
        } else {
            Log.e("MeetRingActivity", "createMeetObj: invalid intent!");
        }
        RingCallManager.getInstance().setLastRingCall(userBinder);
    }

    /**
     * Without a binder the activity finishes at once and no presenter is made. Otherwise a fresh
     * MeetCallPresenter is bound to the binder, and callSession is built on a Chat2 for the
     * binder's board id.
     */
    private void initMeetController() {
        if (userBinder == null) {
            Log.d("MeetRingActivity", "meet userBoard is null");
            finish();
            return;
        }
        presenter = new MeetCallPresenter();
        presenter.bindMeet(userBinder);
        callSession = new MeetRingPresenterImpl(null, new Chat2(userBinder.getBoardId()));
    }

    /**
     * Entry point for the join action. A null binder makes it a no-op. With a meet already in
     * progress, the user first confirms leaving it; otherwise the join goes ahead at once.
     */
    @Override
    protected void joinMeet(View anchor) {
        if (userBinder == null) {
            return;
        }
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i("MeetRingActivity", "safeSwitchAccount: meet existing");
            CommonUtils.showConfirmDialog(this, (dialog, which) -> onSwitchAccountDialogClick(anchor, dialog, which));
        } else {
            startOrJoinCall(anchor);
        }
    }

    /**
     * Answers true only for a flagged call with exactly two participants, where the participant
     * who is not myself has a first binder that loads as non-null. Every other case answers false,
     * including a load error. A null callback simply receives nothing.
     */
    @Override
    protected void checkOneOneChat(Callback<Boolean> callback) {
        if (userBinder != null && userBinder.isCallFlagged()) {
            BoardUser boardUser = null;
            List<BoardUser> l = userBinder.getParticipants();
            // Only a two-person list counts as one-on-one. With three or more, boardUser stays
            // null and the answer is false.
            if (l != null && l.size() == 2) {
                for (BoardUser item : l) {
                    if (!item.isMyself()) {
                        boardUser = item;
                        break;
                    }
                }
            }

            if (boardUser != null) {
                CoreManager.getInstance().getSessionManager().loadFirstBinder(boardUser.getUserId(), ConversationManager.getPermissionLevel(boardUser), new Callback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder userBinder) {
                        if (userBinder != null) {
                            if (callback != null) {
                                callback.onSuccess(true);
                            }
                        } else if (callback != null) {
                            callback.onSuccess(false);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (callback != null) {
                            callback.onSuccess(false);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onSuccess(false);
            }
        } else if (callback != null) {
            callback.onSuccess(false);
        }
    }

    @Override
    protected String getMeetTopic() {
        return userBinder != null ? userBinder.getDisplayName() : null;
    }

    @Override
    protected void showNotice(String msg, boolean alignCenter) {
        presenter.ringUser(msg, alignCenter);
    }

    @Override
    protected String getMeetId() {
        return userBinder != null ? userBinder.getMeetSessionKey() : null;
    }

    /**
     * True for a ring that is not a flagged call, or when the profile setting is off. For a
     * flagged call with the setting on, it needs exactly two participants and a sync-status
     * relation with the one who is not myself; for example, two participants where the peer has no
     * relation gives false.
     */
    @Override
    protected boolean canReplyToCaller() {
        if (userBinder == null) {
            return false;
        }
        // 1-on-1 call with the setting enabled: joining needs a binder with the other participant
        if (userBinder.isCallFlagged() && MyProfileInteractorImpl.getInstance().getSettings().isEnabled()) {
            List<BoardUser> l = userBinder.getParticipants();
            if (l != null && l.size() == 2) {
                for (BoardUser item : l) {
                    if (!item.isMyself()
                            && CoreManager.getInstance().getSyncStatus().findRelationByUserId(item.getUserId()) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean isBusy() {
        return false;
    }

    /**
     * Starting a call here only dismisses the meet through the presenter, passing true; with no
     * presenter it does nothing.
     */
    @Override
    protected void startCall(View anchor) {
        if (presenter != null) {
            presenter.dismissMeet(true);
        }
    }

    @Nullable
    @Override
    protected BoardUser getBinder() {
        return userBinder != null ? userBinder.getBoardItem() : null;
    }

    /**
     * A ring counts as a meeting when it is not a flagged call or when the binder has more than
     * two members. For example, a flagged call with 3 members is a meeting, and one with 2 is not.
     */
    @Override
    protected boolean isMeeting() {
        return userBinder != null && (!userBinder.isCallFlagged() || userBinder.getTotalMembers() > 2);
    }

    /**
     * Binder and presenter are built before super.onCreate. If the binder is missing, finish has
     * already been called and presenter stays null, so no view is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        createMeetObj();
        initMeetController();
        super.onCreate(savedInstanceState);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The stored intent is replaced first, because createMeetObj reads getIntent.
        super.setIntent(intent);
        // Rebuilding gives the new ring a fresh binder and presenter in place of the old ones.
        createMeetObj();
        initMeetController();
        super.onNewIntent(intent);
        presenter.attachView(this);
    }

    /** The quick-reply message went out to the meet's binder: the ring ends. */
    @Override
    public void onJoinSuccess() {
        close();
    }

    /** The caller's binder is ready for the quick reply: it opens in place of the ring. */
    @Override
    public void onBinderReady(UserBinder binder) {
        openBinder(binder);
        close();
    }

    /** The 1:1 channel with the caller is ready for the quick reply: it opens in place of the ring. */
    @Override
    public void onChannelReady(UserRelation relation) {
        navigateToChat(relation);
        close();
    }

    /**
     * Hands off to the no-argument joinMeet, not to the anchor-taking override in this class;
     * onJoinAllowed does the same.
     */
    @Override
    public void onMeetJoined() {
        joinMeet();
    }

    @Override
    public void onMeetEnded() {
        close();
    }

    /** The locked meet binder let this user in: the meet opens. */
    @Override
    public void onJoinAllowed(BinderEntity binder) {
        joinMeet();
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
