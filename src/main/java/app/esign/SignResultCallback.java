/*
 * Finishes the sign request that SignatureSelectCallback sends. On success it clears the
 * fragment's flowState signee and signer and shows a finished snackbar on the fragment's rootView;
 * on error it shows the retry dialog, with retry enabled only for code 3000.
 */
package app.esign;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import app.resources.R;

class SignResultCallback implements Callback<Void> {
    final SignatureSelectCallback selectCallback;

    SignResultCallback(SignatureSelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        selectCallback.showRetryDialog(errorCode == 3000);
    }

    @Override
    public void onSuccess(Void obj) {
        selectCallback.fragment.flowState.signee = null;
        selectCallback.fragment.flowState.signer = null;
        SnackbarUtils.showSnackbarFromResId(selectCallback.fragment.rootView, R.string.Essign_invite_finished, -1);
    }
}
