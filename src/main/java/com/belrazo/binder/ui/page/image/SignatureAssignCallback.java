/*
 * Carries the mode-4 element and its first resource from CreateElementCallback into the offline
 * signing call. On assignment failure it reports through the presenter's handleError. On success
 * it signs with the parent's svg tag and passes itself on to SelfSignCallback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

/**
 * Mode-4 step after assignSignatureElementTo. It writes the first resource with signElementOffline, and SelfSignCallback
 * finishes the chain.
 */
class SignatureAssignCallback implements Callback<Void> {
    final CreateElementCallback parent;
    /**
     * Conversion whose signed flag was already set from AppContext before assignment.
     */
    final SignatureElement signatureElement1;
    /**
     * Either of these two may be null, and SelfSignCallback checks them.
     */
    final String firstName;
    final String firstPath;
    final Element2 element2;
    /**
     * Server id of the created element, used by SelfSignCallback to mark it signed.
     */
    final String binderSignatureElementId;

    SignatureAssignCallback(final CreateElementCallback parent, final SignatureElement signatureElement1,
                            final String firstName, final String firstPath, final Element2 element2,
                            final String binderSignatureElementId) {
        this.parent = parent;
        this.signatureElement1 = signatureElement1;
        this.firstName = firstName;
        this.firstPath = firstPath;
        this.element2 = element2;
        this.binderSignatureElementId = binderSignatureElementId;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        parent.presenter.handleError(errorCode,errorMessage,parent.callback);
    }

    @Override
    public void onSuccess(Void response) {
        Log.i(PageImagePresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
        // The svg tag comes from the parent because the element's own conversion does not carry
        // the new content.
        parent.presenter.interactor.signElementOffline(signatureElement1, parent.svgTag, firstName, firstPath, new SelfSignCallback(this));
    }
}
