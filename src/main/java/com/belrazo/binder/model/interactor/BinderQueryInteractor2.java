/*
 * Declares team and client-group operations for an implementation to provide. Some calls hand
 * their results to a Callback, while subscribeManagedTeams, retrieveCollabTeams and the two member
 * lookups return values directly.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.Collection;
import java.util.List;

public interface BinderQueryInteractor2 {
    void unsubscribe();

    void unAssignFromClientGroup(User2 user, UserTeam team, Callback<Void> callback);

    /**
     * Unassignment takes a single User2, while assignment takes a list of ids, so several users
     * can be assigned in one call.
     */
    void assignToClientGroup(List<String> ids, UserTeam team, Callback<Void> callback);

    void setListener(BinderListListener listener);

    void downloadCover(String groupId, EntityBase.PropertyListener listener);

    void retrieveClientGroupMembers(UserTeam team, Callback<List<BizGroupMember>> callback, boolean fetchFromServer);

    Collection<UserTeam> subscribeManagedTeams(BinderListListener listener);

    void subscribe(Callback<Collection<UserTeam>> callback);

    void retrieveTeams(Callback<Collection<UserTeam>> callback);

    void retrieveManagedTeams(Callback<Collection<UserTeam>> callback);

    Collection<UserTeam> retrieveCollabTeams();

    User2 findMemberById(String userId);

    User2 findMemberByPhone(String phone);

    /**
     * Receives team changes as collections, with one method for each kind of change, and is
     * registered through setListener or passed to subscribeManagedTeams.
     */
    interface BinderListListener {
        void onTeamsAdded(Collection<UserTeam> teams);

        void onTeamsUpdated(Collection<UserTeam> teams);

        void onTeamsDeleted(Collection<UserTeam> teams);
    }
}
