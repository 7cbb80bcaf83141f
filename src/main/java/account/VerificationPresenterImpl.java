/*
 * Sends a verification code over a channel chosen from which of email and phone the caller filled
 * in, showing a loading state until one shared callback reports success or an error code to the
 * attached view. The channel flags come from the current user's group, and account details come
 * from the profile interactor. Both interactors are assigned only in attachView, so it must run
 * before sendVerificationCode or getAccountInfo.
 */
package account;

import android.text.TextUtils;

import app.binder.support.InteractorFactory;
import app.feed.CoreManager;
import app.ui.BasePresenter;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.TermsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

public class VerificationPresenterImpl extends BasePresenter<VerificationView, Void>
        implements VerificationPresenter {
    private TermsInteractor verificationInteractor;
    private BinderSettingsInteractor accountInteractor;

    @Override
    public boolean canUsePhone() {
        return CoreManager.getInstance().getUserManager().getGroup().isPhoneNumberPrimarySignUp();
    }

    @Override
    public boolean canUseEmail() {
        return CoreManager.getInstance().getUserManager().getGroup().isPhoneNumberSignUpEnabled();
    }

    @Override
    public void attachView(VerificationView view) {
        super.attachView(view);
        this.accountInteractor = MyProfileInteractorImpl.getInstance();
        this.verificationInteractor = InteractorFactory.getInstance().getTermsInteractor();
    }

    @Override
    public void sendVerificationCode(final String email, final String phone) {
        if (null != view) {
            this.view.showLoading();
        }
        // Phone is used only when email is empty and phone is not. If both are filled, email wins,
        // and if both are empty the email path runs with the empty value.
        final boolean isPhoneNumber = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);

        Callback<Void> typeCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FPPresenter", "fetchVerificationCode() onCompleted");
                if (VerificationPresenterImpl.this.view != null) {
                    view.hideLoading();
                    // Reports whichever address was actually used, with the second argument true
                    // only for the phone path.
                    view.onVerificationCodeSent(isPhoneNumber ? phone : email, isPhoneNumber);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("FPPresenter", "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (VerificationPresenterImpl.this.view != null) {
                    view.hideLoading();
                    view.showVerificationError(errorCode);
                }
            }
        };
        // Both branches pass the same callback, so success and error handling is identical for
        // email and phone.
        if (isPhoneNumber) {
            verificationInteractor.sendPhoneVerificationCode(null, null, phone, null, 2, typeCallback);
        } else {
            verificationInteractor.sendEmailVerificationCode(null, null, email, null, 2, typeCallback);
        }
    }

    @Override
    public Member getAccountInfo() {
        // Returns the settings held by the profile interactor singleton assigned in attachView.
        return accountInteractor.getSettings();
    }

}
