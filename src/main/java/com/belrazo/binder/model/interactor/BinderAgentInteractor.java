/*
 * Declares a member directory tied to a BinderService: attach it with a listener, find members by
 * user id or unique id, load members asynchronously, then clean up.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.User2;
import rpc.BinderService;

public interface BinderAgentInteractor {
    public interface BinderAgentListener {
    }

    public void attach(BinderService binderService, BinderAgentListener listener);
    public void cleanup();
    public User2 findMember(String userId);
    public User2 lookupMember(String uniqueId);
    public void loadMembers(String id, Callback<ResourceEntry> callback);
}
