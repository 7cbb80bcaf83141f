/*
 * Defines the callbacks ChangePasswordPresenterImpl uses to report loading, errors, verification
 * and success back to the activity.
 */
package com.belrazo.mepsdk.profile.password;

import app.ui.BaseView;

interface ChangePasswordView extends BaseView {
    void showError(int errorCode, String errorMsg);
    void showVerification(String account, boolean isPhoneNumber, boolean autoSend);
    void onSuccess();
    void onVerifyPasswordResult(boolean result, String pwd);
}
