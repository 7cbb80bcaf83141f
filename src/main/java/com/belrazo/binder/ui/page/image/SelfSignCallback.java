/*
 * Final step of the mode-4 creation chain, run when signElementOffline finishes. On success it
 * swaps the view's temporary id for the server id. It marks the element signed only when a first
 * name and a first path both existed, then reports success to the caller. Failures go through
 * handleError. All state comes from SignatureAssignCallback and its parent CreateElementCallback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class SelfSignCallback implements Callback<Void> {
    final SignatureAssignCallback parent;

    SelfSignCallback(final SignatureAssignCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "signElementOffline_Sign_Now - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        parent.parent.presenter.handleError(errorCode,errorMessage,parent.parent.callback);
    }

    @Override
    public void onSuccess(Void response) {
        Log.i(PageImagePresenter.TAG, "signElementOffline_self_sign - onCompleted() called with: response = {}", response);
        if (parent.parent.presenter.view != null) {
            // This swap runs for every mode-4 creation, including tag types whose swap
            // CreateElementCallback already did.
            parent.parent.presenter.view.replaceElementId(parent.parent.id, parent.element2.getId());

        }
        // A null name or path means no signature resource was sent, so the element is not marked
        // signed.
        if (parent.parent.presenter.view != null && parent.firstName != null && parent.firstPath != null) {
            parent.parent.presenter.view.onElementSigned(parent.binderSignatureElementId);
        }
        if (parent.parent.callback != null) {
            parent.parent.callback.onSuccess(null);
        }
    }
}
