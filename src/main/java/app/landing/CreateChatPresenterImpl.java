/*
 * Gets a user binder by the given name, then invites the chosen contacts into it if they convert
 * to a non-empty invitee set, and reports the outcome to an attached view. The flow is two nested
 * callbacks. A successful fetchBinder leads either to inviteMembers2 or straight to
 * onGroupCreated, and any failure ends in forwardError. The view field is shared by all callbacks
 * and may be cleared by detachView at any time, so every view call is guarded by a null check.
 * initialize must run before createGroupChat, because the interactor is only set there.
 */
package app.landing;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.InviteesConverter;
import com.belrazo.util.Log;

import java.util.List;

import app.binder.support.InteractorFactory;

public class CreateChatPresenterImpl implements CreateChatPresenter {

    /**
     * Null whenever no view is attached; callbacks that finish after detachView leave their
     * results unreported.
     */
    private CreateChatView view;
    private UserBinderInteractor interactor;

    /**
     * Drops the error silently when no view is attached, so late callbacks never touch a detached
     * view.
     */
    private void forwardError(int errorCode, String message) {
        if (view != null) {
            view.showError(errorCode, message);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void initialize(Void unused) {
        interactor = InteractorFactory.getInstance().getBinderInteractor();
    }

    @Override
    public void createGroupChat(String name, final List<ContactInfo> invitees) {

        interactor.fetchBinder(
                name,
                new Callback<UserBinder>() {
                    @Override
                    public void onSuccess(final UserBinder binder) {
                        Log.d("CreateChatPresenterImpl", "createGroupChat: success");

                        // The conversion runs only after the binder is obtained; a null or empty
                        // result skips inviting altogether.
                        InviteesVO inviteesVO = InviteesConverter.toInvitees(invitees);
                        if (inviteesVO != null && !inviteesVO.isEmpty()) {
                            // The fixed arguments are passed unchanged on every call; the view
                            // hears of success only after the invite completes.
                            interactor.inviteMembers2(
                                    binder,
                                    inviteesVO,
                                    200,
                                    null,
                                    false,
                                    false,
                                    new Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void data) {
                                            Log.v(
                                                    "CreateChatPresenterImpl",
                                                    "inviteMembers() onCompleted");
                                            if (view != null) {
                                                view.onGroupCreated(binder);
                                            }
                                        }

                                        @Override
                                        public void onError3(int errorCode, String message) {
                                            Log.e(
                                                    "CreateChatPresenterImpl",
                                                    "inviteMembers() onError, errorCode={}, "
                                                            + "message={}",
                                                    errorCode,
                                                    message);

                                            // On invite failure the binder just obtained is left
                                            // with no callback, so the result of leaving is not
                                            // observed, and then the error is forwarded.
                                            interactor.leaveBinder(binder, null);

                                            forwardError(errorCode, message);
                                        }
                                    });
                        } else {
                            // With no one to invite, the progress indicator is hidden here and the
                            // binder is reported as the created group.
                            if (view != null) {
                                view.hideProgress();
                                view.onGroupCreated(binder);
                            }
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(
                                "CreateChatPresenterImpl",
                                "createGroupChat: onError() called with: errorCode = {}, message"
                                        + " = {}",
                                errorCode,
                                message);
                        forwardError(errorCode, message);
                    }
                });
    }

    @Override
    public void attachView(CreateChatView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {}
}
