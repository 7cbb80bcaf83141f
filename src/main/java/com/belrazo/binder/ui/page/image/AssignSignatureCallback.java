/*
 * Continues the signing-mode-1 creation chain once the new signature element has been assigned to
 * its signee. It refreshes the element in the view. If resource names exist, it uploads the first
 * name and path with the shared svg tag. Otherwise it reports success straight away. Failures go
 * through the presenter's handleError with the caller's callback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class AssignSignatureCallback implements Callback<Void> {

    /**
     * Owning creation step; this class reads the presenter, the svg tag, the resource lists and
     * the caller callback through it.
     */
    final CreateElementCallback parent;
    final Element2 element2;
    final SignatureElement signatureElement;

    AssignSignatureCallback(final CreateElementCallback callback, final Element2 element2, final SignatureElement signatureElement) {
        this.parent = callback;
        this.element2 = element2;
        this.signatureElement = signatureElement;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        parent.presenter.handleError(errorCode,errorMessage,parent.callback);
    }

    @Override
    public void onSuccess(Void response) {

        if (parent.presenter.view != null) {
            parent.presenter.view.refreshElement(element2);
        }
        Log.i(PageImagePresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", element2);

        // 2. set signature data
        if (parent.names != null && !parent.names.isEmpty()) {
            // Only the first name and path are uploaded. The caller callback is handed on, so the
            // upload itself reports completion.
            parent.presenter.interactor.uploadSignatureElementResource(  signatureElement, parent.svgTag, (String)parent.names.get(0), (String)parent.paths.get(0), false, parent.callback);
        } else {
            if (parent.callback != null) {
                parent.callback.onSuccess(null);
            }
        }
    }
}
