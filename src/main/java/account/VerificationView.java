/*
 * Receives where a verification code was sent, or the error code from sending it.
 */
package account;

import app.ui.BaseView;

public interface VerificationView extends BaseView {
    void onVerificationCodeSent(String account, boolean isSMS);

    void showVerificationError(int errorCode);
}
