package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The find and list methods answer synchronously. Updating RSVP status and deleting an account
 * report only through the Callback.
 */
public interface AccountInteractor {
    Account findAccountByName(String name);

    Account findAccountById(String id);

    void updateRsvpStatus(String id, UserBinder binderId, int size, Callback<Void> callback);

    void updateRsvpForBinder(String binderId, Chat2 roster, int i, Callback<Void> callback);

    void deleteAccount(Account account, Callback<Void> callback);

    List<Account> listAccounts();
}
