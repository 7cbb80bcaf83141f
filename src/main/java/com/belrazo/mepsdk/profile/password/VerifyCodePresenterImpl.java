/*
 * Implements the verification-code presenter on top of the TermsInteractor: it requests codes,
 * verifies a typed code and looks up organizations, reporting each outcome to the attached
 * AccountSetupView. Instances come only from newByEmail or newByPhone, so one of email and phone
 * is always null. Phone mode holds only when email is empty and phone is not. Every request first
 * shows progress on the view. Each callback then hides progress and drives the view's resend and
 * error state, checking view for null before using it.
 */
package com.belrazo.mepsdk.profile.password;

import android.text.TextUtils;

import account.AccountSetupPresenter;
import account.AccountSetupView;
import app.ui.BasePresenter;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.interactor.TermsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;

import java.util.List;

final class VerifyCodePresenterImpl extends BasePresenter<AccountSetupView, Void> implements AccountSetupPresenter
{
    private final static String TAG = "h";

    private final String email;
    private final String phone;
    private final String qrToken;
    private final TermsInteractor groupService;

    private boolean phoneMode = false;
    private String domain;


    private VerifyCodePresenterImpl(String domain, String email, String phone, String qrToken)
    {
        groupService = InteractorFactory.getInstance().getTermsInteractor();

        this.domain = domain;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;

        // Backs isRegistrationEnabled, which the fragment uses to choose the account slot, the
        // phone formatting and the countdown.
        phoneMode = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);
    }

    static VerifyCodePresenterImpl newByEmail(String domain, String email, String qrToken)
    {

        return new VerifyCodePresenterImpl(domain, email, null, qrToken);
    }

    static VerifyCodePresenterImpl newByPhone(String domain, String phone, String qrToken)
    {

        return new VerifyCodePresenterImpl(domain, null, phone, qrToken);
    }

    @Override
    public void cleanup()
    {
        super.cleanup();
    }

    @Override
    public void createAccount(String domain, String emailAddress, String phoneNumber)
    {
        if (view != null) {
            view.showProgress();
        }

        // Requests a code without the stored qrToken. On success the view clears the code and
        // restarts its resend timer, and on failure it shows a dialog and restores the resend
        // button.
        groupService.fetchGlobalVerificationCode(domain, emailAddress, phoneNumber, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid)
            {
                Log.d(TAG, "fetchGlobalVerificationCode() onComplete");
                if (view != null) {
                    // The local copy shadows the field, so the rest of the block uses one
                    // reference.
                    AccountSetupView view = VerifyCodePresenterImpl.this.view;
                    view.hideProgress();
                    view.hideLoading();
                    view.onAccountSetupDone();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg)
            {
                Log.e(TAG, "fetchGlobalVerificationCode() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    AccountSetupView view = VerifyCodePresenterImpl.this.view;
                    view.hideProgress();

                    // Code 3000 gets its own dialog through goToNextStep, and any other code goes
                    // to showErrorCode.
                    if (errorCode == 3000) {
                        view.goToNextStep();
                    } else {
                        view.showErrorCode(errorCode);
                    }

                    // Runs after the dialog so that, whatever the error, the typed code is cleared
                    // and resend becomes available.
                    view.hideLoading();
                    view.onRegistrationFailed();
                }
            }
        });
    }

    @Override
    public void attachView(AccountSetupView view)
    {
        super.attachView(view);
    }

    @Override
    public void detachView()
    {
        super.detachView();
    }

    @Override
    public void checkAccount(final String code)
    {
        if (view != null) {
            view.showProgress();
        }

        // Success hands the code and member to the view. On failure, showTermsDialog re-enables
        // input first. Codes 400 and 2070 then show inline messages, while 3000 and all other
        // codes show a dialog and put the code view in its error state through showLoading.
        Callback<BizGroupMember> callback = new Callback<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember member)
            {
                Log.d(TAG, "verifyCode() onCompleted, member={}", member);

                if (view != null) {
                    AccountSetupView view = VerifyCodePresenterImpl.this.view;
                    view.hideProgress();
                    view.showMemberInfo(code, member);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg)
            {
                Log.w(TAG, "verifyCode() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view == null) {
                    return;
                }

                AccountSetupView view = VerifyCodePresenterImpl.this.view;
                view.hideProgress();
                view.showTermsDialog();

                if (errorCode == 400) {
                    view.onAccountCreated();
                } else if (errorCode == 2070) {
                    view.showPasswordHint();
                } else if (errorCode == 3000) {
                    view.goToNextStep();
                    view.showLoading();
                } else {
                    view.showErrorCode(errorCode);
                    view.showLoading();
                }
            }
        };

        //Check with the interactor
        if (!TextUtils.isEmpty(email)) {
            // Email takes precedence, and when neither is set no request is sent. The domain sent
            // is the one given at construction, not a caller's value.
            groupService.verifyCodeByEmail(domain, null, email, code, callback);
        } else if (!TextUtils.isEmpty(phone)) {
            groupService.verifyCodeByPhone(domain, null, phone, code, callback);
        }
    }

    @Override
    public void setCountryCode(int nationallyMode)
    {
        if (view != null) {
            view.showProgress();
        }

        // Handles results the same way as createAccount, but the request carries the stored
        // qrToken and the caller's nationallyMode, for example 2 when the fragment's action is
        // 100.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid)
            {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.hideLoading();
                view.onAccountSetupDone();
            }

            @Override
            public void onError3(int errorCode, String errorMsg)
            {
                if (view == null) {
                    return;
                }
                AccountSetupView view = VerifyCodePresenterImpl.this.view;
                view.hideProgress();

                if (errorCode == 3000) {
                    view.goToNextStep();
                } else {
                    view.showErrorCode(errorCode);
                }

                view.hideLoading();
                view.onRegistrationFailed();
            }
        };

        //Check with the interactor
        if (!TextUtils.isEmpty(email)) {
            groupService.requestVerificationCodeByEmail(domain, null, email, qrToken, nationallyMode, callback);
        } else if (!TextUtils.isEmpty(phone)) {
            groupService.requestVerificationCodeByPhone(domain, null, phone, qrToken, nationallyMode, callback);
        }

    }

    @Override
    public boolean isRegistrationEnabled()
    {
        // True only for presenters created by newByPhone with a non-empty phone.
        return phoneMode;
    }

    @Override
    public void registerAccount(String domain, String email, String phone, String code, String appId)
    {
        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber(), domain={}, code={}, appId={}", domain, code, appId);
        if (view != null) {
            view.showProgress();
        }

        //Check with the interactor
        groupService.lookUpOrgsByEmailOrPhoneNumber(domain, email, phone, code, appId, new Callback<List<String>>() {
            @Override
            public void onSuccess(List<String> orgs)
            {
                // The organization list goes to showCountries, which locks the screen for 1.5
                // seconds before passing the list on.
                Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber() onCompleted");
                if (view != null) {
                    AccountSetupView view = VerifyCodePresenterImpl.this.view;
                    view.hideProgress();
                    view.showCountries(orgs);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg)
            {
                Log.e(TAG, "lookUpOrgsByEmailOrPhoneNumber() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view == null) {
                    return;
                }
                AccountSetupView view = VerifyCodePresenterImpl.this.view;
                view.hideProgress();
                view.showTermsDialog();

                // Uses the same error mapping as checkAccount: 400 and 2070 shown inline, and 3000
                // and all other codes shown as dialogs followed by the error state.
                if (errorCode == 400) {
                    view.onAccountCreated();
                } else if (errorCode == 2070) {
                    view.showPasswordHint();
                } else if (errorCode == 3000) {
                    view.goToNextStep();
                    view.showLoading();
                } else {
                    view.showErrorCode(errorCode);
                    view.showLoading();
                }
            }
        });
    }
}
