/*
 * Final step when a new signature file is saved: on success asks the presenter to request
 * signatures for it; on failure hides progress and dismisses the dialog.
 */
package app.pager;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Callback;

class SignatureSaveCallback implements Callback<Void> {
    final SignatureCreateCallback createCallback;
    final SignatureFile signatureFile;

    SignatureSaveCallback(SignatureCreateCallback create, SignatureFile sign) {
        createCallback = create;
        signatureFile = sign;
    }

    @Override
    public void onSuccess(Void response) {
        // This is the same file that SignatureCreateCallback stored on the presenter.
        createCallback.nameCallback.presenter.requestSignature(signatureFile);
    }

    @Override
    public void onError3(int errorCode, String message) {
        if (createCallback.nameCallback.presenter.view != null) {
            createCallback.nameCallback.presenter.view.hideProgress();
            createCallback.nameCallback.presenter.view.dismissDialog();
        }
    }
}
