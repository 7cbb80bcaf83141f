/*
 * Operations the contact edit screen asks of its presenter to request, verify and save changes.
 */
package app.profile;

import app.ui.Presenter;

public interface ContactEditPresenter extends Presenter<ContactEditView, Void> {
    void verifyChange(String newEmail, String newPhone);
    void saveChange(String newEmail, String newPhone);
    void requestChange(String newEmail, String newPhone);
}
