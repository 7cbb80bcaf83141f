/*
 * Declares three methods: attach takes a BinderService and a User2, fetchUserBinders returns a
 * UserBinder list through its Callback, and clear takes no arguments.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import rpc.BinderService;

import java.util.List;

public interface BinderLoader {

    void fetchUserBinders(Callback<List<UserBinder>> callback);

    void clear();

    void attach(BinderService initiator, User2 listener);
}
