package account;

import app.ui.BaseView;

import apimodel.ResponseData;

import com.belrazo.binder.model.entity.GroupObject;

/**
 * Reset errors arrive through two callbacks, one for each reset path.
 */
public interface ResetPasswordView extends BaseView {
    void onPasswordResetSuccess();

    void showGroup(GroupObject groupObject);

    void onResetPasswordError(int errorCode, String errorMessage);

    void onResetVerificationError(int errorCode, String errorMessage);

    void showPasswordRule(ResponseData rule);
}
