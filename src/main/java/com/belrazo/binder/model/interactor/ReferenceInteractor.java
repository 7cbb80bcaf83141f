/*
 * Declares two asynchronous binder operations: copyTransaction delivers the resulting
 * BinderTransaction, and addAttachment delivers a list of BinderEntity; both report only through
 * their Callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

public interface ReferenceInteractor {
    void copyTransaction(BinderTransaction binderTransaction, BinderEntity binder, List<User2> list, boolean isShareWithExternalContacts, Callback<BinderTransaction> callback);

    void addAttachment(BinderEntity binder, BinderTransaction binderTransaction, com.belrazo.binder.model.entity.Document2 file, int type, String encryptKey, Callback<List<com.belrazo.binder.model.entity.BinderEntity>> callback);
}
