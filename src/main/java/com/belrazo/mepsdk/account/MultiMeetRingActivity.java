/*
 * Runs the incoming-meet ringing screen for multiple accounts, deciding on accept whether to join
 * as the current account or to switch accounts first. The meet object and account id come from the
 * intent and are re-read on every new intent, and a presenter built from them handles declines and
 * dismissals. Accepting goes through ClientInternal.checkSwitchConditions: the current user joins
 * via startMeet, while another account is switched to and the join is queued on TaskQueue for a
 * later activity. Declining while unlinked moves to an account found by the base domain. The other
 * overrides answer the base class from the meet object and account.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.util2.ActivityTask;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.TaskQueue;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.callback.ResultCallback;
import app.feature.MeetFeatureConfig;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.meet.call.RingCallManager;
import app.resources.ClientInternal;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.call4.AbstractCallActivity;
import app.util2.StringUtils;

import java.util.List;

public class MultiMeetRingActivity extends AbstractCallActivity {
    private static final String TAG = "MultiMeetRingActivity";

    /**
     * Null until createMeetObject runs; it can still be null after that, which is why every
     * accessor below checks it.
     */
    private Chat2 meetObject;
    /**
     * Kept as a field, unlike the snackbar in switchToNextAccount, so onDestroy can dismiss it if
     * the switch callback has not yet arrived.
     */
    Snackbar pendingSnackbar;

    /**
     * Replaces any earlier presenter with one bound to the current intent's account id and meet
     * object; initialize receives null.
     */
    private void initPresenter() {
        String accountId = getAccountIdFromIntent();
        callSession = new MeetRingPresenterImpl(accountId, meetObject);
        callSession.initialize(null);
    }

    private String getAccountIdFromIntent() {
        if (getIntent() == null) {
            return null;
        }
        // Null when the extra is absent, and that null is passed on to the account lookups below.
        String accountId = getIntent().getStringExtra("account_id");
        return accountId;
    }

    /**
     * Used when declining while unlinked; each outcome ends with this screen dismissed.
     */
    private void switchToNextAccount() {
        Log.d(TAG, "switchToNextAccount: ");
        // The base domain comes from account2.AccountManager, while the lookup and the switch use
        // AccountManager.
        String baseDomain = account2.AccountManager.getInstance().getBaseDomain();
        Log.d(TAG, "switchToNextAccount: baseDomain={}", baseDomain);
        Account nextAccount = AccountManager.getInstance().findAccountByDomain(baseDomain);
        if (nextAccount != null) {
            // Progress snackbar, dismissed in every callback except onDeleted.
            Snackbar messageSnackbar = ClientInternal.createMessageSnackbar(this);
            messageSnackbar.show();
            // Every callback except onDeleted dismisses this screen; only onSwitched then shows
            // the default window.
            AccountManager.getInstance().switchToNextAccount(nextAccount, new AccountManager.AccountListener() {
                @Override
                public void onSwitched(Account from, Account to) {
                    Log.d(TAG, "onSwitched: show MEP window");
                    if (messageSnackbar != null && messageSnackbar.isShown()) {
                        messageSnackbar.dismiss();
                    }
                    dismiss();
                    ClientInternal.showDefaultWindow(MultiMeetRingActivity.this);
                }

                @Override
                public void onDeleted(Account account) {
                }

                @Override
                public void onLoggedOut(Account account) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (messageSnackbar != null && messageSnackbar.isShown()) {
                        messageSnackbar.dismiss();
                    }
                    dismiss();
                }

                @Override
                public void onError(int totalCount, String errorMessage) {
                    if (messageSnackbar != null && messageSnackbar.isShown()) {
                        messageSnackbar.dismiss();
                    }
                    dismiss();
                }
            });
        } else {
            // cannot find next account, dismiss this activity
            Log.d(TAG, "onDecline: invalid account");
            dismiss();
        }
    }

    /**
     * Joins the meet as whichever account is active now. When run from TaskQueue after a switch,
     * activity may be a different screen, so results are routed through dismissActivity.
     */
    final void startMeet(final Activity activity,
                         final boolean isCall, final String meetId) {
        // Falls back to the content root when the activity lacks the dedicated snackbar container.
        View snackbarContainer = activity.findViewById(ViewIds.Gv);
        if (snackbarContainer == null) {
            snackbarContainer = activity.findViewById(android.R.id.content);
        }
        final Snackbar snackbar = SnackbarUtils.makeSnackbar(activity, snackbarContainer, activity.getString(StringRes.ee),
                Snackbar.LENGTH_LONG, true);
        if (isCall) {
            // A call cannot be joined during a system phone call; the method returns before the
            // snackbar is shown.
            if (AndroidUtils.isPhoneInUse(activity)) {
                Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getStringById(StringRes.Is), null);
                return;
            }
            snackbar.show();
            LiveMeetManager.getInstance().queryMeet(meetId, true, new Callback<UserBinder>() {
                @Override
                public void onSuccess(final UserBinder binder) {
                    Log.d(TAG, "retrieveMeetBinder: success");
                    // When openBinder handles the binder, the join and the dismissal below are
                    // skipped.
                    MeetUtils.removeBinder(binder);
                    if (BinderLauncher.openBinder(binder, activity)) {
                        return;
                    }
                    LiveMeetManager.acceptToJoinCall(activity, binder, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            dismissActivity(activity);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            dismissActivity(activity);
                            UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.Xd);
                        }
                    });
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", errorCode, message);
                    dismissActivity(activity);
                    UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.Xd);
                }
            });
        } else {
            snackbar.show();
            // Non-call meets apply the meet flags, passing the file-access setting, before joining
            // by account id and meet id.
            boolean fileAccess = MeetFeatureConfig.isFileAccessAllowed();
            LiveMeetManager.getInstance().applyMeetFlags(true, fileAccess);
            MeetRingPresenterImpl.retrieveAndJoinMeet(getAccountIdFromIntent(), meetId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    navigateToMeet(activity);
                    dismissActivity(activity);
                }

                @Override
                public void onError(int errorCode, String someErrorString) {
                    dismissActivity(activity);
                    UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.Xd);
                }
            });
        }
    }

    private void switchAccount(Account account) {
        // Both guards return before any snackbar is shown or account is changed.
        if (meetObject == null) {
            Log.w(TAG, "switchAccount: invalid meet object!");
            return;
        }

        if (account == null) {
            Log.w(TAG, "switchAccount: invalid account object!");
            return;
        }

        // Captured before the switch, so the queued task uses these values even if a later intent
        // replaces meetObject.
        final boolean isCall = meetObject.hasCallTag();
        final String meetId = meetObject.getMeetKey();
        Log.d(TAG, "switchAccount: isCall={}, meetId={}", isCall, meetId);
        pendingSnackbar = ClientInternal.createMessageSnackbar(this);
        pendingSnackbar.show();
        AccountManager.getInstance().switchAccount(account, false, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "switchAccount: success");
                // The join runs later in an activity supplied by TaskQueue, because this activity
                // finishes right after.
                TaskQueue.getInstance().addTask(new ActivityTask() {
                    @Override
                    public void run(Activity activity) {
                        startMeet(activity, isCall, meetId);
                    }
                });
                // The second argument is false on Android 9 (API 28) and later and true before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ClientInternal.showMainWindowInternal(MultiMeetRingActivity.this, false, false);
                } else {
                    ClientInternal.showMainWindowInternal(MultiMeetRingActivity.this, true, false);
                }
                if (pendingSnackbar != null && pendingSnackbar.isShown()) {
                    pendingSnackbar.dismiss();
                }
                finish();
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (pendingSnackbar != null && pendingSnackbar.isShown()) {
                    pendingSnackbar.dismiss();
                }
                // 408: the session of the target account has timed out
                if (errorCode == 408) {
                    showSessionExpired(MultiMeetRingActivity.this, account.getUserId());
                } else {
                    // finishOnDismiss is passed as the alert's listener and finishes this activity
                    // when it is invoked.
                    AndroidUtils.showLogoutAlert(MultiMeetRingActivity.this, (di, i1) -> finishOnDismiss(di, i1));
                }
            }

            private void finishOnDismiss(DialogInterface di, int i) {
                finish();
            }
        });
    }

    /**
     * Only a ringing screen is dismissed; any other activity passed to startMeet is left open.
     */
    private static void dismissActivity(Activity activity) {
        if (activity instanceof MultiMeetRingActivity) {
            ((MultiMeetRingActivity) activity).dismiss();
        }
    }

    private void createMeetObject() {
        if (getIntent() != null) {
            // Parcels.unwrap turns the parceled extra back into a MeetBinderObjectVO, which is
            // then converted to the meet object.
            MeetBinderObjectVO vo = Parcels.unwrap(getIntent().getParcelableExtra("MeetBinderObjectVO"));
            meetObject = vo.toMeetBinderObject();
        } else {
            Log.e(TAG, "createMeetObj: invalid intent!");
        }
        // Runs even when the intent is null, so the last ring call is set to whatever meetObject
        // holds, possibly null.
        RingCallManager.getInstance().setLastRingCall(meetObject);
    }

    @Override
    protected void joinMeet(View view) {
        if (meetObject == null) {
            Log.w(TAG, "onAccept: invalid meet object!");
            return;
        }

        AccountInteractorImpl accountInteractor = new AccountInteractorImpl();
        // Found by the intent's account id; it may be null and is handed to checkSwitchConditions
        // as is.
        Account pendingAccount = accountInteractor.findAccountByName(getAccountIdFromIntent());
        ClientInternal.checkSwitchConditions(this, pendingAccount, new ClientInternal.SwitchCallback() {
            @Override
            public void onAccountSelected(Account account) {
                final boolean isCall = meetObject.hasCallTag();
                final String meetId = meetObject.getMeetKey();

                // Three outcomes: the current user joins now unless its session has timed out,
                // another account triggers a switch first, and null only logs.
                if ((account != null) && account.isCurrentUser()) {
                    Log.d(TAG, "onContinue: current user");
                    if (AccountManager.isSessionTimedOut(account.getDomain())) {
                        Log.d(TAG, "onContinue: session timeout");
                        showSessionExpired(MultiMeetRingActivity.this, account.getUserId());
                    } else {
                        startMeet(MultiMeetRingActivity.this, isCall, meetId);
                    }
                } else if (account != null) {
                    Log.d(TAG, "onContinue: switching to another account...");
                    switchAccount(account);
                } else {
                    Log.w(TAG, "onContinue: invalid account!");
                }
            }

            // Cancelling does nothing here, so the ringing screen stays as it is.
            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void checkOneOneChat(final Callback<Boolean> callback) {
        // Every path answers through onSuccess; the answer is true only for a call whose peer
        // binder is found.
        if ((meetObject == null) || !meetObject.hasCallTag()) {
            if (callback != null) {
                callback.onSuccess(Boolean.FALSE);
            }
            return;
        }
        List<BoardUser> members = meetObject.getMembers();
        // A one-to-one call has exactly two members, and the buddy is the one that is not myself:
        // members {self, A} give A, while three members give null.
        final BoardUser buddy = (members != null && members.size() == 2) ?
                members.stream().filter(user -> !user.isMyself()).findFirst().orElse(null) : null;
        if (buddy != null) {
            // The peer binder is requested with the buddy's user id and the permission level
            // ConversationManager reports for that buddy.
            CoreManager.getInstance().getSessionManager().getPeerBinder(buddy.getUserId(),
                    ConversationManager.getPermissionLevel(buddy), new Callback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            // A null binder counts as no one-to-one chat, as does any lookup
                            // error.
                            if (binder != null) {
                                if (callback != null) {
                                    callback.onSuccess(Boolean.TRUE);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onSuccess(Boolean.FALSE);
                                }
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            if (callback != null) {
                                callback.onSuccess(Boolean.FALSE);
                            }
                        }
                    });
        } else {
            if (callback != null) {
                callback.onSuccess(Boolean.FALSE);
            }
        }
    }

    @Override
    protected String getMeetTopic() {
        if (meetObject != null) {
            return meetObject.getTopic();
        } else {
            return null;
        }
    }

    @Override
    protected void showNotice(String cause, boolean cancelInvite) {
        // Relies on callSession, which initPresenter sets in onCreate and onNewIntent.
        callSession.sendDismissRsvp(cause, cancelInvite);
    }

    @Override
    protected String getMeetId() {
        if (meetObject != null) {
            return meetObject.getMeetKey();
        } else {
            return null;
        }
    }

    @Override
    protected void startCall(View view) {
        // Three decline paths: linked with the account not logged out dismisses through the
        // presenter with true; linked with the intent's account logged out only closes; unlinked
        // dismisses with false and then tries the next account.
        if (MepClient.isLinked()) {
            if (!isWaiting()) {
                if (callSession != null) {
                    callSession.dismissAndApply(true);
                }
            } else {
                Log.d(TAG, "onDecline: user logged out");
                dismiss();
            }
        } else {
            Log.d(TAG, "onDecline: current user is logged out");
            if (callSession != null) {
                callSession.dismissAndApply(false);
            }
            switchToNextAccount();
        }
    }

    @Override
    protected BoardUser getBinder() {
        if (meetObject != null) {
            return meetObject.getOwner();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isBusy() {
        // Busy means the ring targets an account other than the current user; a missing id or an
        // unknown account counts as not busy.
        String accountId = getAccountIdFromIntent();
        if (StringUtils.isNullOrEmpty(accountId)) {
            return false;
        }
        AccountInteractorImpl interactor = new AccountInteractorImpl();
        Account account = interactor.findAccountByName(accountId);
        if (account != null) {
            return !account.isCurrentUser();
        } else {
            return false;
        }
    }

    protected boolean isWaiting() {
        // True only when the intent's account exists and has status LOGGED_OUT; startCall branches
        // on it.
        AccountInteractorImpl interactor = new AccountInteractorImpl();
        Account account = interactor.findAccountByName(getAccountIdFromIntent());
        return (account != null) && (account.getStatus() == Account.AccountStatus.LOGGED_OUT);
    }

    @Override
    protected boolean isMeeting() {
        // A call with 2 members is not a meeting, a call with 3 is, and a meet without the call
        // tag always is.
        return (meetObject != null) && (!meetObject.hasCallTag() || (meetObject.getMemberCount() > 2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The meet object and presenter are built before super.onCreate, so both are in place when
        // the base class starts; attachView comes after it.
        createMeetObject();
        initPresenter();
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ringer ui for multi-accounts");
        callSession.attachView(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Dismissed here so a pending switch snackbar does not stay on screen after this activity
        // is gone, then cleared so later null checks skip it.
        if (pendingSnackbar != null && pendingSnackbar.isShown()) {
            pendingSnackbar.dismiss();
            pendingSnackbar = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so createMeetObject and getAccountIdFromIntent read the new
        // intent, and the presenter is rebuilt for it.
        super.setIntent(intent);
        createMeetObject();
        initPresenter();
        super.onNewIntent(intent);
        callSession.attachView(this);
    }

    @Override
    protected boolean canReplyToCaller() {
        if (meetObject == null) {
            return false;
        }
        // Only a call with the setting on is restricted: exactly two members, and
        // the other one must be known to the sync status. Everything else may join.
        if (meetObject.hasCallTag() &&
                MyProfileInteractorImpl.getInstance().getSettings().isEnabled()) {
            // Members {self, A} return true when A has a relation in the sync status; without one,
            // or with three members, the result is false.
            List<BoardUser> members = meetObject.getMembers();
            return (members != null && members.size() == 2) && members.stream().anyMatch(user -> !user.isMyself()
                    && CoreManager.getInstance().getSyncStatus().findRelationByUserId(user.getUserId()) != null);
        } else {
            return true;
        }
    }
}
