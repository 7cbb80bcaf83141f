/*
 * Declares loading and uploading of signatures, with a listener that is told about loaded, added
 * and removed signature entities, and a cancel call.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public interface SignatureInteractor2 {
    void loadSignatures(Callback<List<BinderEntity>> callback);

    void uploadSignature(SignatureFile signatureFile, SignatureListener listener);

    /**
     * Every callback passes a list of BinderEntity, including onAdded and onRemoved.
     */
    interface  SignatureListener{
        void onLoaded(List<BinderEntity> items);
        void onAdded(List<BinderEntity> item);
        void onRemoved(List<BinderEntity> item);
    }

    void cancel();
}
