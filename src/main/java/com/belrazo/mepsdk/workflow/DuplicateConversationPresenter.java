/*
 * Renames an existing binder and then invites the chosen contacts into it, reporting the outcome
 * to an attached DuplicateConversationView. findDuplicate starts the chain, and a successful
 * rename hands the renamed binder to createConversation. createConversation either invites the
 * members and waits for the result, or reports the binder ready at once when there is nobody to
 * invite. initialize must run before findDuplicate because it creates the interactor, which
 * cleanup clears again. The view is held only between attachView and detachView, and every
 * callback checks it before use.
 */
package com.belrazo.mepsdk.workflow;

import android.text.TextUtils;

import app.ui.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.InviteesConverter;
import com.belrazo.util.Log;

import java.util.List;

public class DuplicateConversationPresenter implements Presenter<DuplicateConversationView, Void> {
    private UserBinderInteractor interactor;
    private DuplicateConversationView view;

    public void initialize(Void aVoid) {
        interactor = new UserBindersInteractorImpl();
    }

    public void attachView(DuplicateConversationView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.reset();
            interactor = null;
        }
    }

    /**
     * Does nothing, and calls no view method, when initialize has not run, cleanup has run, the
     * binder is null or the name is null or empty.
     */
    public void findDuplicate(UserBinder binder, String name, List<ContactInfo> invitees) {
        if (interactor != null && binder != null && !TextUtils.isEmpty(name)) {
            interactor.renameBinder(binder, name, new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    createConversation(binder, invitees);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", errorCode, errorMessage);
                    if (view != null) {
                        view.showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * A null or empty converted invitee set counts as nobody to invite, so the binder is reported
     * ready without any invite call.
     */
    private void createConversation(UserBinder binder, List<ContactInfo> invitees) {
        InviteesVO inviteesVO = InviteesConverter.toInvitees(invitees);
        if (inviteesVO != null && !inviteesVO.isEmpty()) {
            // try invite users to the binder
            interactor.inviteMembers2(binder, inviteesVO,
                    200,
                    null,
                    false,
                    false,
                    new Callback<Void>() {
                        @Override
                        public void onSuccess(Void var) {
                            if (view != null) {
                                view.onConversationReady(binder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", errorCode, errorMessage);
                            if (view != null) {
                                interactor.leaveBinder(binder, null);
                                view.showError(errorCode, errorMessage);
                            }
                        }
                    });
            return;
        }

        if (view != null) {
            view.onConversationReady(binder);
        }
    }
}
