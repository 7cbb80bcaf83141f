/*
 * Feeds the picker view: attachView keeps the view and immediately pushes LiveMeetManager's
 * telephone number list to it, and detachView drops the reference.
 */
package app.share.location;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class ContactPickerPresenterImpl implements ContactPickerPresenter{
    private ContactPickerView view;

    @Override
    public void detachView() {
        view = null;
    }
    @Override
    public void cleanup() {
    }

    @Override
    public void attachView(ContactPickerView view) {
        this.view = view;
        view.setListItems(LiveMeetManager.getInstance().getTelephoneNumbers());
    }

    @Override
    public void initialize(Void data) {

    }
}
