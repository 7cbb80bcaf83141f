/*
 * Declares group and member operations: fetching, finding, adding and listing members, listing
 * groups and group binders. Results arrive through typed Callbacks, and a BizGroupListener is told
 * of groups added, updated or removed as Collections of UserTeam.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.OrderedGroup;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.Collection;
import java.util.List;

public interface BizGroupMemberInteractor {

    public interface BizGroupListener {
        void onAdded(Collection<UserTeam> groups);

        void onUpdated2(Collection<UserTeam> groups);

        void onRemoved(Collection<UserTeam> groups);
    }

    void addListener(BizGroupListener listener);

    /**
     * Takes the group, a query string and two ints, limit and expecting, and returns a List of
     * BizGroupMember.
     */
    void fetchMembers(OrderedGroup group, String query, int limit, int expecting,
                      Callback<List<BizGroupMember>> callback);

    void getGroupMember(String userId, Callback<BizGroupMember> callback);

    /**
     * Takes the users' unique ids and reports the members that result.
     */
    void addMembers(List<String> uniqueIds, Callback<List<BizGroupMember>> callback);

    void getGroupBinders(UserTeam group, Callback<List<UserBinder>> callback);

    void getGroupMembers(UserTeam group, Callback<List<BizGroupMember>> callback);

    void getGroups(Callback<Collection<UserTeam>> callback);

    void cleanup();

    void findGroupMember(String query, Callback<BizGroupMember> callback);
}
