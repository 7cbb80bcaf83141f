/*
 * First step of signature-file creation: once a free name is found, asks the presenter's binder
 * interactor to create the file and continues in SignatureCreateCallback, which reads shouldSave.
 * Failure hides progress and dismisses the dialog.
 */
package app.pager;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class SignatureNameCallback implements Callback<String> {
    final PagerPresenterImpl presenter;
    final Document2 binder;
    final boolean shouldSave;

    SignatureNameCallback(PagerPresenterImpl pres, Document2 bnd, boolean save) {
        presenter = pres;
        binder = bnd;
        shouldSave = save;
    }

    @Override
    public void onSuccess(String name) {
        // presenter.withAnnotation is read here, when the name arrives, not when this callback was
        // built.
        presenter.binderInteractor.createSignatureFile(binder, presenter.withAnnotation, name, new SignatureCreateCallback(this));
    }

    @Override
    public void onError3(int errorCode, String message) {
        Log.e("PagerPresenter", "createSignatureFile() - find new name failed: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
        if (presenter.view != null) {
            presenter.view.hideProgress();

            presenter.view.dismissDialog();
        }
    }
}
