/*
 * Decides whether the current user may enter a queried meeting and reports the outcome to a
 * ResultCallback. Members pass at once. Otherwise a waiting room hands off to
 * WaitingRoomFetchCallback, which reads this object's fields, and a password-protected meeting
 * needs a matching passcode when an account is linked. A failed query with code 60040 instead
 * registers the user as a waiting-room user and then reruns the whole access check through
 * MepClient.checkMeetingAccess.
 */
package app.resources;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.util.Log;

import app.binder.support.ErrorMapper;
import app.binder.support.InteractorFactory;
import app.callback.ResultCallback;
import app.feed.CoreManager;

class MeetQueryCallback implements Callback<UserBinder> {
    final ResultCallback callback;
    final String displayName;
    final String email;
    final String meetId;
    final String password;

    MeetQueryCallback(ResultCallback callback, String meetId, String email, String displayName, String password) {
        this.callback = callback;
        this.meetId = meetId;
        this.email = email;
        this.displayName = displayName;
        this.password = password;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        // Branch order sets precedence: membership wins over the waiting room, which wins over the
        // password check, and a binder with none of these flags is passed through unchanged.
        boolean isInvited = MeetUtils.isCurrentUserMember(userBinder);
        boolean isWaitingListEnabled = userBinder.isWaitingRoomEnabled();
        boolean isPasswordProtected = userBinder.isPasswordProtected();
        Log.d(MepClient.TAG, "queryMeetingWithSessionCode() onCompleted, invited={}, isWaitingListEnabled={}, isPasswordProtected={}", Boolean.valueOf(isInvited), Boolean.valueOf(isWaitingListEnabled), Boolean.valueOf(isPasswordProtected));
        if (isInvited) {
            if (this.callback != null) {
                this.callback.onCompleted(userBinder);
            }
        } else if (isWaitingListEnabled) {
            // A fresh member interactor subscribes to the waiting-room roster of the inner board;
            // WaitingRoomFetchCallback routes on the user's roster entry and clears this
            // interactor's listeners on the outcomes it handles.
            BinderInteractor binderInteractor = InteractorFactory.getInstance().createMemberInteractor();
            binderInteractor.subscribeWaitingRoomUsers(userBinder.getInnerBoard().getObjectId(), new WaitingRoomFetchCallback(this, binderInteractor, userBinder));
        } else if (isPasswordProtected) {
            // When no account is linked the comparison is skipped and the binder is passed on
            // below.
            if (MepClient.isLinked()) {
                String password = userBinder.getPassword();
                if (TextUtils.isEmpty(password)) {
                    // An empty binder password falls back to the account's default meeting
                    // password, so the caller's passcode is compared against that instead.
                    password = CoreManager.getInstance().getUserManager().getSyncManager().getMeetingDefaultPassword();
                }
                // An empty caller passcode fails even when the expected value is also empty,
                // because the isEmpty test comes first; e.g. expected "abc" with passcode "abd"
                // fails with code 12 and no binder is returned.
                if (TextUtils.isEmpty(this.password) || !TextUtils.equals(this.password, password)) {
                    Log.e(MepClient.TAG, "Admin user password is incorrect");
                    if (this.callback != null) {
                        this.callback.onError(12, "Incorrect meet password");
                        return;
                    }
                    return;
                }
            }
            if (this.callback != null) {
                this.callback.onCompleted(userBinder);
            }
        } else if (this.callback != null) {
            this.callback.onCompleted(userBinder);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(MepClient.TAG, "queryMeetingWithSessionCode: errorCode={}, errorMsg={}", Integer.valueOf(errorCode), errorMessage);
        // Code 60040 is not reported as an error: the user is added as a waiting-room user by
        // session code, and on success the access check starts again from the query.
        if (errorCode == 60040) {
            BinderInteractor binderInteractor = InteractorFactory.getInstance().createMemberInteractor();
            binderInteractor.createWaitingRoomUserWithSessionCode(this.meetId, this.displayName, this.email, new Callback<Void>() {
                @Override
                public void onError(final int errPrep, final String errMsg) {
                    Log.e(MepClient.TAG, "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(errPrep), errMsg);
                    // Listeners on the temporary member interactor are cleared on both outcomes
                    // before anything is reported.
                    binderInteractor.clearListeners();
                    // The message is looked up from the mapped code, so the caller gets the mapped
                    // pair rather than the server's text.
                    int code = ErrorMapper.mapErrorCode(errPrep);
                    String message = ErrorMapper.getErrorMessage(code);
                    if (MeetQueryCallback.this.callback != null) {
                        MeetQueryCallback.this.callback.onError(code, message);
                    }
                }

                @Override
                public void onSuccess(Void obj) {
                    Log.d(MepClient.TAG, "createWaitingRoomUser() onComplete");
                    binderInteractor.clearListeners();
                    // The rerun keeps the original callback, so the caller sees only the result of
                    // the second check, which builds a new MeetQueryCallback of its own.
                    MepClient.checkMeetingAccess(MeetQueryCallback.this.meetId, MeetQueryCallback.this.displayName, MeetQueryCallback.this.email, MeetQueryCallback.this.password, MeetQueryCallback.this.callback);
                }
            });
            return;
        }
        // Any other failure is reported with the mapped code and its mapped message; the original
        // message is only logged.
        int ce = ErrorMapper.mapErrorCode(errorCode);
        String em = ErrorMapper.getErrorMessage(ce);
        if (this.callback != null) {
            this.callback.onError(ce, em);
        }
    }
}
