/*
 * Reassigns a transaction step to the user picked in the reassign screen. onSuccess asks the
 * fragment's presenter to set the selected step to that user and hands a ReplyCallback to handle
 * the reply. Failures here, and in the ReplyCallback, show a yes/no dialog whose confirming button
 * reopens the picker for the same step.
 */
package app.chat;

import android.content.DialogInterface;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.transaction2.TransactionPresenter2;
import com.belrazo.mepsdk.util2.UserCapUtil;

class ActionCallback implements Callback<User2> {
    final TransactionDetailFragment2 fragment;

    ActionCallback(TransactionDetailFragment2 fragment) {
        this.fragment = fragment;
    }

    /**
     * The retry flag is passed unchanged to the yes/no dialog, and no listener is given for the
     * other button; ReplyCallback reuses this method.
     */
    final void showErrorDialog(boolean retry) {
        AndroidUtils.showYesNoDialog(fragment.requireActivity(), retry,
                (d, w) -> resend(d, w),
                null
        );
    }

    /**
     * Calls onTransactionChanged again with the fragment's current step, which relaunches the
     * reassign picker.
     */
    private void resend(DialogInterface dialog, int which) {
        fragment.onTransactionChanged(fragment.selectedItem);
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        // Error code 120 gets the user-cap dialog instead of the retry dialog.
        if (errorCode == 120) {
            UserCapUtil.showErrorDialog(fragment.requireActivity());
        } else {
            showErrorDialog(errorCode == 3000);
        }
    }

    @Override
    public void onSuccess(User2 user) {
        // A group id is sent only for a BoardUser whose isBoardMemberType is true; any other user
        // sends an empty string.
        String groupId = user instanceof BoardUser && ((BoardUser)user).isBoardMemberType() ?
                user.getGroupId() : "";
        ((TransactionPresenter2)fragment.getFragmentPresenter()).setStepField(fragment.selectedItem, user.getUserId(), groupId, false, new ReplyCallback(this));
    }
}
