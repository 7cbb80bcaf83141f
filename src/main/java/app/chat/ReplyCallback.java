/*
 * Handles the presenter's reply to a step reassignment. An error reuses ActionCallback's retry
 * dialog, and success clears the fragment's selected step and shows a confirmation snackbar.
 */
package app.chat;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import app.resources.StringRes;

class ReplyCallback implements Callback<Void> {
    final ActionCallback actionCallback;

    ReplyCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        // Only code 3000 sets the retry flag; any other code passes false.
        actionCallback.showErrorDialog(errorCode == 3000);
    }

    @Override
    public void onSuccess(Void obj) {
        // With the step cleared, a late picker result is ignored by onPickerResult.
        actionCallback.fragment.selectedItem = null;
        // getView returns null once the fragment's view is destroyed, and the snackbar needs a
        // view to attach to.
        if (actionCallback.fragment.getView() != null) {
            SnackbarUtils.showSnackbarFromResId(actionCallback.fragment.getView(), StringRes.reassign_success_message, -1);
        }
    }
}
