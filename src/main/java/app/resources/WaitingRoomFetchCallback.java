/*
 * Handles the waiting-room roster delivered for a meeting the current user is not a member of, and
 * routes by that user's entry as found by MeetUtils.findOwner. The meet id, email and display name
 * come from the MeetQueryCallback that created it, and results go to that callback's
 * ResultCallback. A pending entry opens WaitingRoomActivity, a blocked one fails with code 3, and
 * an approved one completes with the binder; fetch errors are mapped through ErrorMapper.
 */
package app.resources;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.join.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import app.binder.support.ErrorMapper;

import com.belrazo.binder.model.ApprovalStatus;

import java.util.List;

class WaitingRoomFetchCallback implements Callback<List<SessionRoster>> {
    final BinderInteractor binderInteractor;
    final UserBinder binder;
    final MeetQueryCallback queryCallback;

    WaitingRoomFetchCallback(MeetQueryCallback queryCallback, BinderInteractor binderInteractor, UserBinder binder) {
        this.queryCallback = queryCallback;
        this.binderInteractor = binderInteractor;
        this.binder = binder;
    }

    @Override
    public void onSuccess(List<SessionRoster> list) {
        SessionRoster myRoster = MeetUtils.findOwner(list);
        Log.d(MepClient.TAG, "fetchWaitingRoomUsers() onComplete, myRoster={}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);
        // The join data is built before branching because both the waiting-room screen and the
        // create path need it.
        JoinMeetingData data = new JoinMeetingData(this.queryCallback.meetId);
        data.setEmail(this.queryCallback.email);
        data.setDisplayName(this.queryCallback.displayName);
        // No roster entry yet: the user is added through createWaitingRoomUser, and
        // WaitingRoomCreateCallback then opens the waiting room.
        if (myRoster == null) {
            this.binderInteractor.createWaitingRoomUser(this.binder.getBoardId(), this.queryCallback.displayName, this.queryCallback.email, new WaitingRoomCreateCallback(this, data));
        } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.pending) {
            // Pending users go straight to the waiting room, and the access-check callback gets no
            // result from this path.
            this.binderInteractor.clearListeners();
            WaitingRoomActivity.start(MepClient.application, data, this.binder);
        } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.blocked) {
            Log.e(MepClient.TAG, "Remove by host");
            this.binderInteractor.clearListeners();
            if (this.queryCallback.callback != null) {
                this.queryCallback.callback.onError(3, "Remove by host");
            }
        } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.approved) {
            // Approved users finish the access check with the binder, so the caller proceeds as it
            // would for an invited member.
            this.binderInteractor.clearListeners();
            if (this.queryCallback.callback != null) {
                this.queryCallback.callback.onCompleted(this.binder);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(MepClient.TAG, "fetchWaitingRoomUsers() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
        this.binderInteractor.clearListeners();
        int code = ErrorMapper.mapErrorCode(errorCode);
        String message = ErrorMapper.getErrorMessage(code);
        if (this.queryCallback.callback != null) {
            this.queryCallback.callback.onError(code, message);
        }
    }
}
