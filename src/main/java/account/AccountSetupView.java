package account;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BizGroupMember;

import java.util.List;

/**
 * Callbacks for each account setup step, including errors, terms, password hints and country list.
 */
public interface AccountSetupView extends BaseView {

    void showMemberInfo(String username, BizGroupMember member);

    /** No presenter sends these two steps; a view that has no use for them need not implement them. */
    default void onAccountChecked() {
    }

    default void onCountryCodeChanged() {
    }

    void showErrorCode(int errorCode);

    void showTermsDialog();

    void goToNextStep();

    void showPasswordHint();

    void onAccountSetupDone();

    void showCountries(List<String> countryList);

    void onAccountCreated();

    void onRegistrationFailed();
}
