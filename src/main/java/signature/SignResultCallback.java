/*
 * Receives the outcome of signDocument. On success it clears the signee and signer held in the
 * fragment's SignState and shows a snackbar; on error it reuses SignCallback's retry dialog.
 */
package signature;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import app.resources.StringRes;

class SignResultCallback implements Callback<Void> {
    final SignCallback signCallback;

    SignResultCallback(SignCallback signCallback) {
        this.signCallback = signCallback;
    }

    @Override
    public void onError3(int errorCode, String message) {
        signCallback.showSignError(errorCode == 3000);
    }

    @Override
    public void onSuccess(Void unused) {
        signCallback.fragment.state.signee = null;
        signCallback.fragment.state.signer = null;
        SnackbarUtils.showSnackbarFromResId(signCallback.fragment.view, StringRes.signer_changed, -1);
    }
}
