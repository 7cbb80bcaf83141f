/*
 * Declares group-management operations for the group itself, its membership and roles, plus an SSO
 * option lookup. Every method except loadSsoOption is keyed by a binder id, and every method
 * returns void and reports its outcome through a Callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.SsoOption;

import java.util.List;

import apimodel.ResponseData;

public interface BizGroupInteractor {
    void changeRole(String binderId, String userId, String email, String name, int type,
            Callback<Void> callback);

    void fetchGroup(String binderId, Callback<ResponseData> callback);

    void addMember(String binderId, String userId, String name, String email,
            Callback<BizGroupMember> callback);

    void inviteMember(String binderId, String userId, String name, String email,
            Callback<BizGroupMember> callback);

    void deleteGroup(String binderId, Callback<Void> callback);

    void leaveGroup(String binderId, String currentUserId, String newOwnerId, Callback<Void> callback);

    void removeMember(String binderId, String userId, String role, Callback<Void> callback);

    void updateGroup(String binderId, String name, String motto, Callback<Void> callback);

    void updateMemberRole(String binderId, String userId, boolean isAdmin, String name, String email,
            Callback<Void> callback);

    void listMemberIds(String binderId, String bookmark, String userIdFilter, String roleFilter, String textFilter, Callback<List<String>> callback);

    /**
     * The parameter order differs from changeRole: here name comes before email, while changeRole
     * takes email before name, so switching between the two calls means reordering the arguments.
     */
    void setMemberRole(String binderId, String userId, String name, String email, int type,
            Callback<Void> callback);

    void loadSsoOption(Callback<SsoOption> callback);
}
