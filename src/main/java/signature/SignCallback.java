/*
 * Handles the result of the reassign-member step by sending signDocument through the fragment's
 * presenter, using the ids and signer kept in the fragment's shared SignState. On failure it shows
 * a yes/no dialog, and confirming that dialog restarts startSign for the same signee.
 * SignResultCallback reports the outcome of the sign request back through this object.
 */
package signature;

import android.content.DialogInterface;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;

class SignCallback implements Callback<User2> {
    final SignStatusFragment fragment;

    SignCallback(SignStatusFragment sview) {
        this.fragment = sview;
    }

    /**
     * The duplicate flag goes to the dialog helper, and the positive button reruns the
     * change-signer flow for state.signee.
     */
    final void showSignError(boolean duplicate) {
        AndroidUtils.showYesNoDialog(fragment.requireActivity(), duplicate,
                (dialog, which) -> onSignConfirmed(dialog, which), null);
    }

    @Override
    public void onError3(int errorCode, String message) {
        // Code 120 opens the capability error dialog; any other code shows the retry dialog, with
        // duplicate true only for 3000.
        if (errorCode == 120) {
            UserCapUtil.showErrorDialog(fragment.requireActivity());
        } else {
            showSignError(errorCode == 3000);
        }
    }

    @Override
    public void onSuccess(User2 contact) {
        String srGroupId = "";
        // Only a team BoardUser supplies a group id; for any other contact an empty signee group
        // id is sent.
        if (contact instanceof BoardUser && ((BoardUser) contact).isTeam()) {
            srGroupId = contact.getGroupId();
        }
        fragment.presenter.signDocument(fragment.state.binderId, fragment.state.stepItemId, fragment.state.signee,
                fragment.state.signer.getUserId(), contact.getUserId(), fragment.state.signer.getGroupId(), srGroupId, new SignResultCallback(this));
    }

    private void onSignConfirmed(DialogInterface dialog, int which) {
        fragment.startSign(fragment.state.signee);
    }
}
