/*
 * Drives the ringing screen for a meet that belongs to one of several signed-in accounts. The
 * presenter holds the account id and the meet, and pushes the meet's topic to the CallView when
 * the view attaches. It keeps the view reference only between attachView and detachView. Declining
 * goes through sendDismissRsvp, which updates the meet through UserMeetsInteractor and tells the
 * view the call is canceled if the view is still attached. The static retrieveAndJoinMeet chains a
 * meet query into a join through LiveMeetManager and passes either failure on to its callback.
 */
package com.belrazo.mepsdk.account;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.call.presenter.CallPresenter;
import app.call.presenter.CallView;
import app.callback.ResultCallback;

/**
 * The multi-account ring screen's presenter: the ringing meet of one account. Declining sends
 * the meet's RSVP as the single-account ring screen does (20 for a call, 30 for a meet);
 * accepting looks the meet up by its key and joins it.
 */
public class MeetRingPresenterImpl implements CallPresenter {
    private static final String TAG = "MeetRingPresenterImpl";

    private final String accountId;
    private final Chat2 meet;
    private CallView view;

    public MeetRingPresenterImpl(String accountId, Chat2 meet) {
        this.accountId = accountId;
        this.meet = meet;
    }

    /** Looks the meet up by its key and joins it; the callback hears the join's result. */
    public static void retrieveAndJoinMeet(String accountId, String meetId, ResultCallback<Void> callback) {
        Log.d(TAG, "retrieveAndJoinMeet: accountId={}, meetId={}", accountId, meetId);
        // The binder found by the query feeds straight into joinScheduledMeet. The callback hears
        // the query's error, the join's error, or success with null.
        LiveMeetManager.getInstance().queryMeet(meetId, true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                LiveMeetManager.getInstance().joinScheduledMeet(binder, new LiveMeetManager.JoinCallback() {
                    @Override
                    public void onJoinSuccess(String id) {
                        // The joined meet's id is dropped; callers only learn that the join
                        // worked.
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onJoinFailed(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void attachView(CallView view) {
        this.view = view;
        // A meet with no topic leaves the view as it is. The topic is pushed only once, at attach
        // time.
        if (meet != null && !TextUtils.isEmpty(meet.getTopic())) {
            view.updateTopic(meet.getTopic());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onViewDetached() {
        // Same as detachView, so a view that goes away stops receiving the result of a pending
        // RSVP request.
        detachView();
    }

    @Override
    public boolean isDetailEnabled() {
        return false;
    }

    @Override
    public String getCallerDetail(User2 caller) {
        // Both caller lookups return null when there is no caller.
        return caller != null ? caller.getTitle() : null;
    }

    @Override
    public String getCallerExtraDetail(User2 caller) {
        return caller != null ? caller.getEmail() : null;
    }

    @Override
    public void sendDismissRsvp(String message, boolean cancelInvite) {
        Log.d(TAG, "sendDismissRsvp: accountId={}, message={}, cancelInvite={}", accountId, message, cancelInvite);
        // Without a meet there is nothing to answer, and the view is not told anything.
        if (meet == null) {
            return;
        }
        // message and cancelInvite are only logged. The request itself depends only on the meet's
        // object id and whether the meet carries the call tag.
        new UserMeetsInteractor().updateMemberPermission(meet.getObjectId(), meet.hasCallTag() ? 20 : 30, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The view may have detached while the request ran, so it is checked again here.
                if (view != null) {
                    view.onCallCanceled();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // An error is only logged; the view is neither dismissed nor told.
                Log.e(TAG, "sendDismissRsvp: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void dismissAndApply(boolean apply) {
        // With apply, the RSVP request starts and the view is dismissed at once, without waiting
        // for the request to finish.
        if (apply) {
            sendDismissRsvp(null, false);
        }
        if (view != null) {
            view.dismiss();
        }
    }
}
