/*
 * Declares what an account setup screen can ask its presenter to do, bound to AccountSetupView
 * with no initialization argument.
 */
package account;

import app.ui.Presenter;

public interface AccountSetupPresenter extends Presenter<AccountSetupView, Void> {
    void setCountryCode(int code);

    boolean isRegistrationEnabled();

    void checkAccount(String id);

    void registerAccount(String firstName, String lastName, String email, String phone, String password);

    void createAccount(String username, String password, String email);

}
