/*
 * Tracks the current user's teams through the binder SDK with two independent subscriptions. One,
 * to the user's "groups" property, fills teamsById and reports deltas to the listener set by
 * setListener. The other, to "managed_teams", fills managedTeamsById and reports to the listener
 * passed to subscribeManagedTeams. Each subscription keeps its own id, which links its registered
 * callback to its request and is handed to setSessionToken when the subscription ends. Other
 * methods send one-off requests for teams, managed or collab teams, group members and a group
 * avatar, or add and remove group members, answering through Callback.onSuccess or onError3, while
 * findMemberById and findMemberByPhone search the members of teams in teamsById.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.OrganizationInfo;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.StringUtils2;

public class UserTeamsInteractorImpl implements BinderQueryInteractor2 {

    private rpc.BinderService apiClient;
    /**
     * Cache of teams from the "groups" subscription, holding only teams whose type is 10; also the
     * lock object for the member searches.
     */
    private final Map<String, UserTeam> teamsById = new HashMap<>();
    /**
     * Id of the live "groups" subscription; null or empty when none.
     */
    private String teamsSubscriptionId;
    /**
     * Receives "groups" deltas; set only by setListener and left in place by unsubscribe.
     */
    private BinderListListener listener;

    /**
     * Id of the live "managed_teams" subscription, kept apart so the two subscriptions can end
     * independently.
     */
    private String managedSubscriptionId;
    /**
     * Cache for the managed-teams subscription; unlike teamsById it holds every team in that list
     * without a type check.
     */
    private final Map<String, UserTeam> managedTeamsById = new HashMap<>();


    public UserTeamsInteractorImpl() {
        this.apiClient = SdkManager.getSdk();
    }

    /**
     * Adapter matching the request lambda's parameter order; errCode is not passed on, and the
     * outcome is judged by the response status alone.
     */
    private void relayManagedTeamsResponse(Callback<Collection<UserTeam>> callback,
                                           apimodel.ApiResponse response, String errCode) {
        handleManagedTeamsResponse(response, callback);
    }


    /**
     * Fills teamsById from a "groups" list and answers the callback. Each id becomes a new
     * UserTeam for the current user, kept only when getType() returns 10, so an id already cached
     * is replaced by a fresh instance. A null response returns without calling back.
     */
    private void handleTeamsResponse(apimodel.ApiResponse response,
                                     Callback<Collection<UserTeam>> callback) {
        Log.i("UserTeamsInteractor", "handleMyTeamsResponse: response={}", response);

        if (response == null) {
            return;
        }

        if (response.getStatus() == apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            final apimodel.ResponseData resultData = response.getData();
            if (resultData != null) {
                final List<apimodel.ResponseData> items = resultData.getList("groups");
                if (items != null) {
                    for (final apimodel.ResponseData item : items) {
                        final String userTeamId = item.getString("id");
                        UserTeam userTeam = new UserTeam(apiClient.getUserId(), userTeamId);

                        if (userTeam.getType() == 10) {
                            teamsById.put(userTeamId, userTeam);
                        }
                    }
                }
            }
            if (callback != null) {
                // The callback gets the map's values view, which reflects later changes to
                // teamsById; since retrieveTeams does not clear the map, teams from earlier
                // fetches are included too.
                callback.onSuccess(teamsById.values());
            }

        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Answers an unassign request: success calls onSuccess(null), any other status passes the
     * server's error code and message.
     */
    private static void handleUnassignResponse(Callback<Void> callback,
                                               apimodel.ApiResponse response, String errMessage) {
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), response={}", response);
        if (response.getStatus() == apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Starts the "groups" subscription: ends the previous one, empties teamsById, registers a
     * callback under a new id, then issues a subscribing RETRIEVE_LIST for the current user's
     * "groups" property.
     */
    @Override
    public void subscribe(final Callback<Collection<UserTeam>> callback) {
        // apiClient comes from SdkManager in the constructor; this check turns a missing SDK into
        // an immediate IllegalStateException.
        if (apiClient == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // Only the teams subscription is ended here, so a managed-teams subscription is kept.
        if (!TextUtils.isEmpty(teamsSubscriptionId)) {
            apiClient.setSessionToken(teamsSubscriptionId);
            teamsSubscriptionId = null;
        }

        // Clearing before the new list arrives keeps teams removed while unsubscribed from
        // lingering in the cache.
        teamsById.clear();

        teamsSubscriptionId = UUID.randomUUID().toString();

        // onError receives incremental updates, onRequestFailed the initial list
        final rpc.BinderService.RequestFailureCallback teamsRequestCallback
                = new rpc.BinderService.RequestFailureCallback() {
            @Override
            public void onError(apimodel.ApiResponse response, String errCode) {
                handleMyTeamsUpdate(response);
            }

            @Override
            public void onRequestFailed(apimodel.ApiResponse response, String errCode) {
                handleTeamsResponse(response, callback);
            }
        };
        // The callback is registered under the id before the request carrying the same id is
        // handed to setLoginRequest.
        apiClient.fetchData(teamsSubscriptionId, teamsRequestCallback);

        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_LIST");
        req.setRequestId(teamsSubscriptionId);
        req.setSubscribe(true);
        req.setObjectId(apiClient.getUserId());
        req.addParam("property", "groups");
        Log.v("UserTeamsInteractor", "subscribe(), request={}", req);
        apiClient.setLoginRequest(req);
    }

    /**
     * Hands each live subscription id to setSessionToken and clears it; empty ids are skipped, so
     * a second call has no further effect.
     */
    private void clearSubscriptions() {
        if (!TextUtils.isEmpty(teamsSubscriptionId)) {
            apiClient.setSessionToken(teamsSubscriptionId);
            teamsSubscriptionId = null;
        }

        if (!TextUtils.isEmpty(managedSubscriptionId)) {
            apiClient.setSessionToken(managedSubscriptionId);
            managedSubscriptionId = null;
        }
    }

    /**
     * Adapter for the members request lambda; errCode is dropped and the response status decides
     * the outcome.
     */
    private void relayMembersResponse(final UserTeam userTeam,
                                      final Callback<List<BizGroupMember>> callback,
                                      final boolean directUser,
                                      apimodel.ApiResponse response, String errCode) {
        handleMembersResponse(userTeam, response, callback, directUser);

    }

    /**
     * One-off "groups" fetch for the current user through the same handler as the subscription, so
     * it also adds to teamsById.
     */
    @Override
    public void retrieveTeams(final Callback<Collection<UserTeam>> callback) {
        if (apiClient == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(apiClient.getUserId());
        req.addParam("property", "groups");
        Log.v("UserTeamsInteractor", "retrieveTeams(), request={}", req);
        final rpc.BinderService.RequestCallback reqCallback
                = new rpc.BinderService.RequestCallback() {
            @Override
            public void onError(apimodel.ApiResponse response, String errCode) {
                handleTeamsResponse(response, callback);
            }
        };
        apiClient.startRequestAsync(req, reqCallback);
    }

    @Override
    public void unsubscribe() {
        // Only the subscriptions end; teamsById, managedTeamsById and listener keep their
        // contents.
        clearSubscriptions();
    }

    /**
     * Builds BizGroupMember entries tagged with the team's group id. Example: group_users [u1, u2]
     * and group_manager_users [m1] give [u1, u2] when directUser is true and [u1, u2, m1] when
     * false; an id present in both lists appears twice.
     */
    private void handleMembersResponse(final UserTeam userTeam,
                                       final apimodel.ApiResponse response,
                                       final Callback<List<BizGroupMember>> callback,
                                       final boolean directUser) {
        if (response.getStatus() == apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> members = new ArrayList<>();
            final apimodel.ResponseData resultData = response.getData();
            if (resultData != null) {
                List<apimodel.ResponseData> items = resultData.getList("group_users");
                if (items != null) {
                    for (apimodel.ResponseData item : items) {
                        final String id = item.getString("id");
                        final BizGroupMember groupMember = new BizGroupMember();
                        groupMember.setObjectId(userTeam.getGroupId());
                        groupMember.setId(id);
                        members.add(groupMember);
                    }
                }

                // Managers are appended after the plain users, and only when directUser is false.
                if (!directUser) {
                    items = resultData.getList("group_manager_users");
                    if (items != null) {
                        for (apimodel.ResponseData item : items) {
                            final String id = item.getString("id");
                            final BizGroupMember groupMember = new BizGroupMember();
                            groupMember.setObjectId(userTeam.getGroupId());
                            groupMember.setId(id);
                            members.add(groupMember);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(members);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Same outcome mapping as handleUnassignResponse, used for adding members.
     */
    private static void handleAssignResponse(Callback<Void> callback, apimodel.ApiResponse response, String errMessage) {
        if (response.getStatus() == apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Appends one UserTeam per "collab_teams" entry to the list returned by retrieveCollabTeams,
     * with no type filter. Failure or missing data leaves the list untouched; when data is
     * present, "collab_teams" must be non-null or the loop throws.
     */
    private void handleCollabTeamsResponse(ArrayList<UserTeam> userTeams,
                                           apimodel.ApiResponse response, String errCode) {
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, response={}", response);

        if (!response.isSuccess()) {
            return;
        }

        final apimodel.ResponseData resultdata = response.getData();
        if (resultdata == null) {
            return;
        }

        List<apimodel.ResponseData> content = resultdata.getList("collab_teams");
        for (apimodel.ResponseData item : content) {
            String userTeamId = item.getString("id");
            UserTeam userTeam = new UserTeam(apiClient.getUserId(), userTeamId);
            userTeams.add(userTeam);
        }
    }

    /**
     * Applies deltas to teamsById. New ADD entries are cached only when their type is 10, as for
     * the initial list. The listener hears nothing unless the response carries a "groups" list. The
     * order is added, updated, deleted.
     */
    private void handleMyTeamsUpdate(apimodel.ApiResponse response) {
        Log.i("UserTeamsInteractor", "handleMyTeamsUpdate: response={}", response);

        if (response == null) {
            return;
        }

        if (response.getStatus() == apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            final apimodel.ResponseData resultData = response.getData();
            if (resultData != null) {
                final List<apimodel.ResponseData> items = resultData.getList("groups");
                if (items != null) {
                    List<UserTeam> newTeams = null;
                    List<UserTeam> updatedTeams = null;
                    List<UserTeam> deletedTeams = null;
                    for (final apimodel.ResponseData item : items) {
                        final String userTeamId = item.getString("id");
                        final String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            UserTeam userTeam = teamsById.get(userTeamId);
                            // An ADD for an id already cached is reported again with the existing
                            // instance; only unknown ids are built and type-checked.
                            if (userTeam == null) {
                                userTeam = new UserTeam(apiClient.getUserId(), userTeamId);
                                // Teams of other types are skipped before caching, so later UPDATE
                                // or DELETE deltas for them find nothing and are ignored too.
                                if (userTeam.getType() != 10) {
                                    continue;
                                }

                                teamsById.put(userTeamId, userTeam);
                            }

                            if (newTeams == null) {
                                newTeams = new ArrayList<>();
                            }
                            newTeams.add(userTeam);

                        } else if ("UPDATE".equals(operation)) {
                            UserTeam userTeam = teamsById.get(userTeamId);
                            if (userTeam != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList<>();
                                }
                                updatedTeams.add(userTeam);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removal happens before reporting, so the listener sees the team
                            // already gone from the cache.
                            UserTeam userTeam = teamsById.remove(userTeamId);
                            if (userTeam != null) {
                                if (deletedTeams == null) {
                                    deletedTeams = new ArrayList<>();
                                }
                                deletedTeams.add(userTeam);
                            }
                        }
                    }

                    if (listener != null) {
                        if (newTeams != null && !newTeams.isEmpty()) {
                            listener.onTeamsAdded(newTeams);
                        }

                        if (updatedTeams != null && !updatedTeams.isEmpty()) {
                            listener.onTeamsUpdated(updatedTeams);
                        }

                        if (deletedTeams != null && !deletedTeams.isEmpty()) {
                            listener.onTeamsDeleted(deletedTeams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers retrieveManagedTeams with a fresh list of teams whose getType() is 20, touching no
     * cache. Success without data gives an empty list; a null response returns without calling
     * back.
     */
    private void handleManagedTeamsResponse(apimodel.ApiResponse response,
                                            Callback<Collection<UserTeam>> callback) {
        Log.i("UserTeamsInteractor", "handleManagedTeamsResponse: response={}", response);

        if (response == null) {
            return;
        }

        if (response.getStatus() == apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            final apimodel.ResponseData resultData = response.getData();
            List<UserTeam> teams = new ArrayList<>();
            if (resultData != null) {
                final List<apimodel.ResponseData> items = resultData.getList("managed_teams");

                if (items != null) {
                    for (final apimodel.ResponseData item : items) {
                        final String userTeamId = item.getString("id");

                        UserTeam userTeam = new UserTeam(apiClient.getUserId(), userTeamId);
                        if (userTeam.getType() == 20) {
                            teams.add(userTeam);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(teams);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }


    /**
     * Linear search over the members of every cached team under a lock on teamsById, returning the
     * first User2 whose user id matches. HashMap iteration order is unspecified, so when one user
     * is in several teams, any of those instances may come back. Every member from getMembers2
     * must be a User2, or the cast throws ClassCastException.
     */
    @Override
    public User2 findMemberById(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        synchronized (teamsById) {
            final Collection<UserTeam> userTeams = teamsById.values();
            if (userTeams != null) {
                for (UserTeam ut : userTeams) {
                    List<OrganizationInfo> members = ut.getMembers2();
                    if (members != null) {
                        for (OrganizationInfo m : members) {
                            User2 user2 = (User2) m;
                            if (TextUtils.equals(user2.getUserId(), userId)) {
                                return user2;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * Same search as findMemberById, matching the phone against each member's phone, work phone or
     * extension with PhoneNumberUtils.compare, which compares loosely rather than by exact string.
     */
    @Override
    public User2 findMemberByPhone(String phone) {
        if (StringUtils2.isEmpty(phone)) {
            return null;
        }

        if (teamsById != null) {
            synchronized (teamsById) {
                final Collection<UserTeam> userTeams = teamsById.values();
                if (userTeams != null) {
                    for (UserTeam ut : userTeams) {
                        List<OrganizationInfo> members = ut.getMembers2();
                        if (members != null) {
                            for (OrganizationInfo m : members) {
                                User2 user2 = (User2) m;
                                if (PhoneNumberUtils.compare(phone, user2.getPhoneNumber())
                                        || PhoneNumberUtils.compare(phone, user2.getWorkPhoneNumber())
                                        || PhoneNumberUtils.compare(phone, user2.getExtensionPhoneNumber())) {
                                    return user2;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sends GROUP_ADD_MEMBER for the team's group with all ids in one request; userTeam must be
     * non-null, since its group id is read before any request is built.
     */
    @Override
    public void assignToClientGroup(final List<String> userIds,
                                    final UserTeam userTeam,
                                    final Callback<Void> callback) {
        final apimodel.ApiRequest req = new apimodel.ApiRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        req.addParam("user_ids", userIds);
        Log.d("UserTeamsInteractor", "assignToClientGroup(), req={}", req);
        apiClient.startRequestAsync(req,
                (response, errCode) -> handleAssignResponse(callback, response, errCode));
    }

    /**
     * Only the "groups" delta path uses this listener; subscribeManagedTeams reports to the
     * listener it is given.
     */
    @Override
    public void setListener(final BinderListListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the managed-teams subscription, which runs beside the "groups" one. Unlike
     * retrieveManagedTeams it caches every team without a type check. It reports through the
     * listener argument, which the delta path calls directly, so that argument must be non-null
     * whenever deltas arrive.
     */
    @Override
    public Collection<UserTeam> subscribeManagedTeams(final BinderListListener listener) {
        // The old id is handed to setSessionToken and then overwritten below, so only the newest
        // subscription id is kept.
        if (!TextUtils.isEmpty(managedSubscriptionId)) {
            apiClient.setSessionToken(managedSubscriptionId);
        }
        managedTeamsById.clear();
        managedSubscriptionId = UUID.randomUUID().toString();

        final rpc.BinderService.RequestFailureCallback requestCallback = new rpc.BinderService.RequestFailureCallback() {
            @Override
            public void onError(apimodel.ApiResponse response, String errCode) {
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, response={}", response);

                if (response == null || !response.isSuccess()) {
                    return;
                }

                final apimodel.ResponseData resultData = response.getData();
                if (resultData == null) {
                    return;
                }

                List<apimodel.ResponseData> teams = resultData.getList("managed_teams");
                final List<UserTeam> addedTeams = new ArrayList<>();
                final List<UserTeam> updatedTeams = new ArrayList<>();
                final List<UserTeam> removedTeams = new ArrayList<>();
                for (apimodel.ResponseData team : teams) {
                    final String groupId = team.getString("id");
                    final String operation = team.getString("operation");

                    // ADD and UPDATE both act as upserts: an unknown id is created and reported as
                    // added, a known one as updated. Example: with b cached, [UPDATE a, ADD b]
                    // gives onTeamsAdded([a]) and onTeamsUpdated([b]).
                    if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                        UserTeam userTeam = managedTeamsById.get(groupId);
                        if (userTeam == null) {
                            userTeam = new UserTeam(apiClient.getUserId(), groupId);
                            managedTeamsById.put(groupId, userTeam);
                            addedTeams.add(userTeam);
                        } else {
                            updatedTeams.add(userTeam);
                        }
                    } else if ("DELETE".equals(operation)) {
                        UserTeam userTeam = managedTeamsById.remove(groupId);
                        if (userTeam != null) {
                            removedTeams.add(userTeam);
                        }
                    }
                }

                // Order here is deleted, added, updated, unlike handleMyTeamsUpdate.
                if (!removedTeams.isEmpty()) {
                    listener.onTeamsDeleted(removedTeams);
                }
                if (!addedTeams.isEmpty()) {
                    listener.onTeamsAdded(addedTeams);
                }
                if (!updatedTeams.isEmpty()) {
                    listener.onTeamsUpdated(updatedTeams);
                }
            }

            @Override
            public void onRequestFailed(apimodel.ApiResponse response, String errCode) {
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, execute response={}", response);

                if (!response.isSuccess()) {
                    return;
                }

                final apimodel.ResponseData resultdata = response.getData();
                if (resultdata == null) {
                    return;
                }

                // The initial list goes into the cache unfiltered and is reported to the listener
                // as added. When data is present, "managed_teams" must be non-null.
                List<apimodel.ResponseData> content = resultdata.getList("managed_teams");
                final List<UserTeam> initialTeams = new ArrayList<>();
                for (apimodel.ResponseData item : content) {
                    String userTeamId = item.getString("id");
                    UserTeam userTeam = new UserTeam(apiClient.getUserId(), userTeamId);
                    // An entry in this list overwrites any instance already cached under the same
                    // id.
                    managedTeamsById.put(userTeamId, userTeam);
                    initialTeams.add(userTeam);
                }
                if (listener != null && !initialTeams.isEmpty()) {
                    listener.onTeamsAdded(initialTeams);
                }
            }
        };
        apiClient.fetchData(managedSubscriptionId, requestCallback);

        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_LIST");
        req.setRequestId(managedSubscriptionId);
        req.setSubscribe(true);
        req.setObjectId(apiClient.getUserId());
        req.addParam("property", "managed_teams");
        Log.d("UserTeamsInteractor", "subscribeManagedTeams, request={}", req);
        apiClient.setLoginRequest(req);

        // The cache was cleared above, so this copy holds only entries put in by callbacks that
        // ran before this point; later teams reach the caller only through the listener.
        return new ArrayList<>(managedTeamsById.values());
    }

    /**
     * Returns the list at once; handleCollabTeamsResponse adds entries to it when the answer
     * arrives, so a caller reading it immediately may find it empty.
     */
    @Override
    public Collection<UserTeam> retrieveCollabTeams() {
        final ArrayList<UserTeam> userTeams = new ArrayList<>();
        final rpc.BinderService.RequestCallback callback = (response, errCode) ->
                handleCollabTeamsResponse(userTeams, response, errCode);
        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(apiClient.getUserId());
        req.addParam("property", "collab_teams");
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, request={}", req);
        apiClient.startRequestAsync(req, callback);
        return userTeams;
    }

    /**
     * One-off managed-teams fetch; the answer passes through relayManagedTeamsResponse to
     * handleManagedTeamsResponse, which keeps only type 20.
     */
    @Override
    public void retrieveManagedTeams(final Callback<Collection<UserTeam>> callback) {
        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(apiClient.getUserId());
        req.addParam("property", "managed_teams");
        Log.v("UserTeamsInteractor", "retrieveManagedTeams(), request={}", req);
        final rpc.BinderService.RequestCallback reqCallback = (response, errCode) ->
                relayManagedTeamsResponse(callback, response, errCode);
        apiClient.startRequestAsync(req, reqCallback);
    }

    /**
     * A null member fails with error 406 and no request is sent; userTeam has no such check, so it
     * must be non-null.
     */
    @Override
    public void unAssignFromClientGroup(final User2 member,
                                        final UserTeam userTeam,
                                        final Callback<Void> callback) {
        if (member == null) {
            Log.w("UserTeamsInteractor", "unAssignToClientGroup(), member is null!");
            if (callback != null) {
                callback.onError3(406, "member is null");
            }
            return;
        }
        final apimodel.ApiRequest req = new apimodel.ApiRequest("GROUP_REMOVE_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        req.addParam("user_id", member.getUserId());
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), req={}", req);
        apiClient.startRequestAsync(req,
                (response, errMessage) -> handleUnassignResponse(callback, response, errMessage));
    }

    @Override
    public void retrieveClientGroupMembers(final UserTeam userTeam,
                                           final Callback<List<BizGroupMember>> callback,
                                           final boolean directUser) {
        // A null team reports error 406 and sends nothing.
        if (userTeam == null) {
            Log.w("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), userTeam is null!");
            if (callback != null) {
                callback.onError3(406, "userTeam is null");
            }
            return;
        }

        final apimodel.ApiRequest req = new apimodel.ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        // start 0 with limit Integer.MAX_VALUE asks for every member in one page.
        req.addParam("include_all_user", true);
        req.addParam("start", 0);
        req.addParam("limit", Integer.MAX_VALUE);

        rpc.BinderService.RequestCallback reqCallback
                = (response, errMessage) -> relayMembersResponse(userTeam, callback, directUser, response, errMessage);
        Log.d("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), req={}", req);
        apiClient.startRequestAsync(req, reqCallback);
    }

    /**
     * Requests the group's "group_avatar" property; progress reporting is asked for only when a
     * listener will receive it, and FileTransferCallbackAdapter is keyed by the same property
     * name.
     */
    @Override
    public void downloadCover(String groupId, EntityBase.PropertyListener listener) {
        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.addParam("properties", Collections.singletonList("group_avatar"));
        if (listener != null)
            req.setReportProgress(true);
        Log.d("UserTeamsInteractor", "downloadCover, req={}", req);
        apiClient.startRequestAsync(req, new FileTransferCallbackAdapter("group_avatar", listener) {
            @Override
            public void onError(apimodel.ApiResponse response, String errCode) {
                Log.d("UserTeamsInteractor", "downloadCover, resp={}", response);
                // Logs the response, then lets the adapter handle it as usual.
                super.onError(response, errCode);
            }
        });
    }
}
