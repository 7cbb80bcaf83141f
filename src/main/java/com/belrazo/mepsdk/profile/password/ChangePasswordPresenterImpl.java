/*
 * Runs password operations for a ChangePasswordView through the profile interactor singleton and a
 * terms interactor fetched on first use. Callbacks arrive asynchronously, so each one checks that
 * a view is still attached; after detachView clears it, results are dropped. Verification reports
 * true or false along with the password it was given, and a change reports success or the error
 * code and message. Password rules go straight to the caller's callback without touching the view.
 */
package com.belrazo.mepsdk.profile.password;

import app.binder.support.InteractorFactory;

import apimodel.ResponseData;

import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.TermsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {
    private static final String TAG = "d";

    /**
     * Null before attachView and after detachView.
     */
    private ChangePasswordView view;
    private TermsInteractor ruleInteractor;

    @Override
    public void initialize(Void extra) {

    }

    @Override
    public void attachView(ChangePasswordView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void changePassword(String currentPwd, String password) {
        // Needs an attached view, since showLoading is called without a null check.
        view.showLoading();
        BinderSettingsInteractor interactor = MyProfileInteractorImpl.getInstance();
        if (interactor != null) {
            // updateLabel sends CHANGE_PASSWORD with the current password first and the new one second.
            interactor.updateLabel(currentPwd, password, new Callback<Void>() {
                @Override
                public void onSuccess(Void item) {
                    if (view != null) {
                        view.hideLoading();
                        view.onSuccess();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e(TAG, "changePassword: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideLoading();
                        view.showError(errorCode, errorMsg);
                    }
                }
            });
        } else {
            // Without an interactor the loading state is cleared and no result is reported.
            view.hideLoading();
        }
    }

    @Override
    public void getPasswordRule(Callback<ResponseData> callback) {
        if (ruleInteractor == null) {
            // Fetched once and then reused for later rule requests.
            ruleInteractor = InteractorFactory.getInstance().getTermsInteractor();
        }
        ruleInteractor.getPasswordRule(null, callback);
    }


    @Override
    public void verifyPassword(String pwd) {
        BinderSettingsInteractor interactor = MyProfileInteractorImpl.getInstance();
        if (interactor != null) {
            // Success reports true and any error reports false, each echoing pwd so the activity
            // can pass it on. Without an interactor nothing is reported.
            interactor.removeMember(pwd, new Callback<Void>() {
                @Override
                public void onSuccess(Void item) {
                    if (view != null) {
                        view.onVerifyPasswordResult(true, pwd);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e(TAG, "verify password: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.onVerifyPasswordResult(false, pwd);
                    }
                }
            });
        }
    }
}
