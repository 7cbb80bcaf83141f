/*
 * Drives a contact edit screen through three independent server requests: storing a tag value,
 * confirming with a code, and requesting a verification code by phone or email. Each operation
 * shows progress on the view. Its callback then hides progress and either finishes, shows an error
 * or, after a code request, prompts for the code. Every callback checks that a view is still
 * attached, because detachView and cleanup clear it while requests may still be running.
 */
package app.profile;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.TermsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;

public final class VerificationPresenterImpl implements ContactEditPresenter {
    private static final String TAG = "d";
    private final TermsInteractor verificationService;
    private final BinderSettingsInteractor profileService;
    private ContactEditView view;

    public VerificationPresenterImpl() {
        verificationService = InteractorFactory.getInstance().getTermsInteractor();
        profileService = MyProfileInteractorImpl.getInstance();
    }
    @Override
    public void attachView(ContactEditView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }

    @Override
    public void saveChange(String type, String value) {
        if (view != null) {
            view.showProgress();
        }
        if (profileService != null) {
            // Success closes the screen with a result, and failure passes the server's code to
            // showError.
            profileService.updateTag(type, value, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.finishWithResult();
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void verifyChange(String type, String code) {
        if (view != null) {
            view.showProgress();
        }
        if (profileService != null) {
            // Same result handling as saveChange, but the type and code go to updateOwner.
            profileService.updateOwner(type, code, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.finishWithResult();
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void requestChange(String email, String phone) {
        if (view != null) {
            view.showProgress();
        }
        // Phone is used only when the email is empty and the phone is not. An empty email with a
        // phone set asks by phone, while a filled email, or both values empty, goes to email.
        boolean phoneRequest = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void var) {
                Log.d(TAG, "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    // The prompt gets whichever value the code was requested for, plus a flag
                    // saying whether it was a phone number.
                    view.showPasswordPrompt(phoneRequest ? phone : email, phoneRequest);
                }

            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    // Failed code requests use showAlert, not the showError used by the other two
                    // operations.
                    view.showAlert(errorCode);
                }
            }
        };
        // Both branches share the same callback, so the success and failure handling above applies
        // to either channel.
        if (phoneRequest) {
            verificationService.requestPhoneVerificationCode(null, null,
                                  phone, null, 2,
                                  callback);
        } else {
            verificationService.requestEmailVerificationCode(null, null, email, null, 2,
                                callback);

        }
    }
}
