package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;

import org.parceler.Parcel;

/**
 * An account handed to a screen by id: toAccount looks the account up again among the signed-in
 * accounts, and gives null when it is no longer there.
 */
@Parcel
public class AccountVO extends EntityVO {
    public static final String NAME = "AccountVO";

    public void copyFrom(Account o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public Account toAccount() {
        return new AccountInteractorImpl().findAccountById(getItemId());
    }
}
