/*
 * Callbacks the presenter uses to report errors, prompt for a code and finish the edit screen.
 */
package app.profile;

import app.ui.BaseView;

public interface ContactEditView extends BaseView {
    void showError(int code);
    void finishWithResult();
    void showPasswordPrompt(String verifyKey, boolean isPhone);
    void showAlert(int code);
}
