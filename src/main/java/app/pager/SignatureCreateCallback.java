/*
 * Second step of signature-file creation: stores the new file on the presenter. It then either
 * saves the file through SignatureSaveCallback when shouldSave is set, or hides progress and shows
 * the file. Failure hides progress and dismisses the dialog.
 */
package app.pager;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class SignatureCreateCallback implements Callback<SignatureFile> {
    final SignatureNameCallback nameCallback;

    SignatureCreateCallback(SignatureNameCallback nameCb) {
        nameCallback = nameCb;
    }

    @Override
    public void onSuccess(SignatureFile file) {
        Log.i("PagerPresenter", "createSignatureFile() - onCompleted() called with: response = {}", file);
        // Stored before branching, so the save path and the show path both see it.
        nameCallback.presenter.signatureFile = file;
        if (nameCallback.shouldSave) {
            // The update reapplies the file's own name and order number.
            nameCallback.presenter.binderInteractor.updateSignatureFile(file, file.getName(), file.getOrderNumber(), false, new SignatureSaveCallback(this, file));
        } else if (nameCallback.presenter.view != null) {
            nameCallback.presenter.view.hideProgress();
            nameCallback.presenter.view.showSignatureFile(nameCallback.presenter.signatureFile, nameCallback.binder.getName());
        }
    }

    @Override
    public void onError3(int errorCode, String message) {
        Log.e("PagerPresenter", "createSignatureFile() - onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
        if (nameCallback.presenter.view != null) {
            nameCallback.presenter.view.hideProgress();

            nameCallback.presenter.view.dismissDialog();
        }
    }
}
