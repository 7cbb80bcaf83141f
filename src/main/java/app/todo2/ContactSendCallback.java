/*
 * Reports the outcome of a workflow-step reassignment through its parent: failure reopens the
 * parent's retry dialog, and success shows the assignee-changed snackbar.
 */
package app.todo2;

import com.belrazo.binder.model.interactor.Callback;

class ContactSendCallback implements Callback<Void> {
    final ContactSelectCallback parent;

    ContactSendCallback(ContactSelectCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        parent.showErrorDialog(errorCode == 3000);
    }

    @Override
    public void onSuccess(Void entity) {
        parent.fragment.onAssigneeChanged();
    }
}
