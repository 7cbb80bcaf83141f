/*
 * Presenter contract for the contact picker, which takes no initialization data.
 */
package app.share.location;

import app.ui.Presenter;

public interface ContactPickerPresenter extends Presenter<ContactPickerView,Void> {
}
