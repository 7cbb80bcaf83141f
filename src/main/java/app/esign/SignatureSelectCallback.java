/*
 * Takes the user picked in the reassign-member screen and turns it into a sign request through
 * ESignPresenter.signDocument. The request carries the fragment's flowState binder id, step item
 * id, signee and signer, plus the picked user's id, and uses a SignResultCallback. Error code 120
 * shows the user-cap dialog; other errors show a yes/no retry dialog, enabled for 3000, whose yes
 * runs onMemberSelected again with the same signee.
 */
package app.esign;

import android.content.DialogInterface;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;

class SignatureSelectCallback implements Callback<User2> {
    final SignFlowDetailsFragment fragment;

    SignatureSelectCallback(SignFlowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private void retrySign(DialogInterface dialog, int which) {
        fragment.onMemberSelected(fragment.flowState.signee);
    }

    final void showRetryDialog(boolean retryEnabled) {
        AndroidUtils.showYesNoDialog(fragment.requireActivity(),
                retryEnabled, this::retrySign, null);
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        if (errorCode == 120) {
            UserCapUtil.showErrorDialog(fragment.requireActivity());
            return;
        }

        showRetryDialog(errorCode == 3000);
    }

    @Override
    public void onSuccess(User2 signature) {
        // The picked user's group id is sent only for a board-member-type BoardUser; any other
        // user sends the empty string.
        String groupId = "";
        if (signature instanceof BoardUser && ((BoardUser) signature).isBoardMemberType()) {
            groupId = signature.getGroupId();
        }
        ((ESignPresenter) fragment.presenter).signDocument(fragment.flowState.binderId, fragment.flowState.stepItemId, fragment.flowState.signee, fragment.flowState.signer.getUserId(), signature.getUserId(),
                fragment.flowState.signer.getGroupId(), groupId, new SignResultCallback(this));
    }
}
