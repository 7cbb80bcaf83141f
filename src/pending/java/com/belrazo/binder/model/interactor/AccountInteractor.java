package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The find and list methods answer synchronously. Updating RSVP status and deleting an account
 * report only through the ResultCallback.
 */
public interface AccountInteractor {
    Account findAccountByName(String name);

    Account findAccountById(String id);

    void updateRsvpStatus(String id, UserBinder binderId, int size, ResultCallback<Void> callback);

    void updateRsvpForBinder(String binderId, Chat2 roster, int i, ResultCallback<Void> callback);

    void deleteAccount(Account account, ResultCallback<Void> callback);

    List<Account> listAccounts();
}
