/*
 * Declares signature operations: toggling auto-sign, loading the signed items of a Folder and the
 * Page fields of a SignatureFile, and registering a BinderContentInteractor2 listener for a
 * binder, with results arriving through Callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;

import java.util.List;

public interface SignatureInteractor {
    void setAutoSign(boolean enabled, Callback<Void> callback);

    void loadSignedItems(Folder list, Callback<List<EntityBase>> callback);

    void loadSignatureFields(SignatureFile signatureFile, Callback<List<Page>> callback);

    void addSignatureListener(BinderEntity binder, BinderContentInteractor2.BinderListener listener);

    /**
     * Deprecated but still declared, so implementations must provide it.
     */
    @Deprecated
    void createTodo(String binderId, List<String> fileIds, Callback<Task> callback);

    void clearCache();
}
