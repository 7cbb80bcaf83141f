package app.todo2;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import app.resources.StringRes;

/**
 * Reports a workflow-step assignment: a snackbar on success, the retry dialog on failure.
 */
class ContactSendCallback implements Callback<Void> {
    final ContactSelectCallback parent;

    ContactSendCallback(ContactSelectCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        // Error code 3000 marks the binder as closed in the dialog.
        parent.showErrorDialog(errorCode == 3000);
    }

    @Override
    public void onSuccess(Void entity) {
        SnackbarUtils.showSnackbarFromResId(parent.fragment.anchorView, StringRes.assigneeChanged, -1);
    }
}
