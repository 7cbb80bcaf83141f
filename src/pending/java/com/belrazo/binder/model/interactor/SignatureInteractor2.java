package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public interface SignatureInteractor2 {
    void loadSignatures(Callback<List<Binder2>> callback);

    void uploadSignature(SignatureFile signatureFile, SignatureListener listener);

    /**
     * Every callback passes a list of Binder2, including onAdded and onRemoved.
     */
    interface  SignatureListener{
        void onLoaded(List<Binder2> items);
        void onAdded(List<Binder2> item);
        void onRemoved(List<Binder2> item);
    }

    void cancel();
}
