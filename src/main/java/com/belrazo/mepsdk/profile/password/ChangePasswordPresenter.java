/*
 * Defines the presenter's three operations, checking the current password, fetching password rules
 * and changing the password, with results returned through ChangePasswordView.
 */
package com.belrazo.mepsdk.profile.password;

import app.ui.Presenter;

import apimodel.ResponseData;

import com.belrazo.binder.model.interactor.Callback;

interface ChangePasswordPresenter extends Presenter<ChangePasswordView, Void> {
    void changePassword(String currentPwd, String password);
    void getPasswordRule(Callback<ResponseData> responseDataCallback);
    void verifyPassword(String pwd);
}
