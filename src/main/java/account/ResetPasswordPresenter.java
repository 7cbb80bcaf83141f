/*
 * Declares what a password-reset screen can ask its presenter to do, bound to ResetPasswordView
 * with no initialization argument.
 */
package account;

import app.ui.Presenter;

public interface ResetPasswordPresenter extends Presenter<ResetPasswordView, Void> {

    void resetPasswordWithCode(String opt, String password, String verificationCode);

    void fetchGroup(String server);

    void fetchPasswordRule(String ruleId);

    void resetPasswordWithVerification(String id, String account, boolean isPhoneNumber, String verificationCode, String password);
}
