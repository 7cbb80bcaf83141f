/*
 * Drives a password-reset screen by sending each request to the terms interactor and passing each
 * asynchronous result back to the view, if one is still attached. Both reset paths call
 * showLoading before the request and hideLoading on either outcome, then report success or an
 * error through a callback specific to that path. fetchGroup turns a server address into a group
 * object, or falls back to the current user's group when no address is given. attachView must run
 * before the reset and rule methods, because it is the only place that assigns the interactor they
 * use.
 */
package account;

import app.binder.support.InteractorFactory;
import app.feed.CoreManager;
import app.ui.BasePresenter;

import apimodel.ResponseData;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.TermsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

public class ResetPasswordPresenterImpl extends BasePresenter<ResetPasswordView, Void>
        implements ResetPasswordPresenter {
    /**
     * Stays null until attachView runs; resetPasswordWithCode, resetPasswordWithVerification and
     * fetchPasswordRule dereference it without a check.
     */
    private TermsInteractor accountInteractor;

    @Override
    public void fetchGroup(String server) {
        // A null, empty or whitespace-only server, for example "  ", which trims to length 0,
        // shows the current group without any network call.
        if (server == null || server.trim().length() == 0) {
            // use the current default server
            if (view != null) {
                view.showGroup(CoreManager.getInstance().getUserManager().getGroup());
            }
            return;
        }

        if (!server.startsWith("http")) {
            server = "https://" + server;
        }
        CoreManager.getInstance().getUserManager().retrieveGroupByDomain(server, new Callback<GroupObject>() {
            @Override
            public void onSuccess(GroupObject groupObject) {
                if (view != null) {
                    view.showGroup(groupObject);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    // A failed lookup sends null to the view, so showGroup must accept null as the
                    // failure signal.
                    view.showGroup(null);
                }
            }
        });
    }

    @Override
    public void resetPasswordWithCode(final String id, final String t, String q) {
        Log.d("SetNPPresenter", "resetP()");
        if (null != view) {
            this.view.showLoading();
        }
        // Each callback checks view again because the view may have been detached while the
        // request was in flight.
        accountInteractor.resetPassword(id, t, q, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideLoading();
                    view.onPasswordResetSuccess();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideLoading();
                    // Errors on this path go to onResetPasswordError, so the view can tell them
                    // apart from failures of the verification path.
                    view.onResetPasswordError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void resetPasswordWithVerification(String id, String account, boolean isPhoneNumber, String verificationCode, String password) {
        Log.d("SetNPPresenter", "resetP(), account={}, isPhoneNum={}",
                account, isPhoneNumber);
        if (null != view) {
            this.view.showLoading();
        }
        accountInteractor.resetPasswordVerified(id, account, isPhoneNumber, verificationCode, password, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideLoading();
                    view.onPasswordResetSuccess();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideLoading();
                    // Errors on this path go to onResetVerificationError instead of
                    // onResetPasswordError.
                    view.onResetVerificationError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void attachView(ResetPasswordView view) {
        super.attachView(view);
        this.accountInteractor = InteractorFactory.getInstance().getTermsInteractor();
    }

    @Override
    public void fetchPasswordRule(String ruleId) {
        // The view gets nothing on failure, and a null rule on success is dropped, so the screen
        // keeps whatever rule it showed before.
        accountInteractor.fetchPasswordRule(ruleId, new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData rule) {
                if (rule != null && view != null) {
                    view.showPasswordRule(rule);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("SetNPPresenter", "getPasswordRule, errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }
}
