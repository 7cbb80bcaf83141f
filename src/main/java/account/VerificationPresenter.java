/*
 * Declares how a verification screen asks its presenter to send a code and which sign-up channels
 * it may offer.
 */
package account;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Member;

public interface VerificationPresenter extends Presenter<VerificationView, Void> {

    void sendVerificationCode(String email, String phoneNumber);

    Member getAccountInfo();

    boolean canUseEmail();

    boolean canUsePhone();
}
