/*
 * Looks up organization members, team members and team-shared binders through one-shot
 * SEARCH_ORG_MEMBER and RETRIEVE_SHARED_BOARDS requests, and keeps a live set of the
 * organization's public teams through a subscribed RETRIEVE_LIST request. Each request gets a
 * fresh UUID as its id and is sent with binderSdk.startRequestAsync. The reply arrives in an
 * anonymous RequestCallback whose onError branches on resp.getStatus(): it either parses the data
 * into entities for callback.onSuccess or passes code and message to callback.onError3. getGroups
 * owns the shared state: it drops the previous subscription, clears teams and stores the new
 * subscription id in requestId, which cleanup later releases.
 */
package com.belrazo.binder.model.interactor;

import util.StringUtils2;
import app.util.BinderUtil;
import app.util.CollectionUtils;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ApiResponse.ResponseStatus;
import apimodel.ResponseData;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.OrderedGroup;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.util.Log;
import rpc.BinderService;
import rpc.BinderService.RequestCallback;
import rpc.BinderService.RequestFailureCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BizGroupInteractorImpl implements BizGroupMemberInteractor {
    private static final String TAG = "BizGroupInteractorImpl";

    /**
     * Taken from SdkManager once, at construction; getGroups throws IllegalStateException if it is
     * null, while the other methods use it directly.
     */
    private BinderService binderSdk;
    /**
     * Id of the current public-teams subscription, set by getGroups and cleared by
     * unsubscribePublicTeams; null or empty means no subscription is held.
     */
    private String requestId;

    /**
     * Single listener for team changes pushed through the subscription; addListener replaces it,
     * and when it is null the changes are still applied to teams but nobody is told.
     */
    private BizGroupListener listener;
    private Map<String, OrderedGroup> groups = new HashMap<String, OrderedGroup>();
    /**
     * Public teams keyed by team id; getGroups empties it, and both team handlers reuse an
     * existing entry for an id, so a caller holding a UserTeam keeps the same object across
     * updates.
     */
    private Map<String, UserTeam> teams = new HashMap<String, UserTeam>(); // Org's teams

    public BizGroupInteractorImpl() {
        binderSdk = SdkManager.getSdk();
    }

    @Override
    public void getGroupMember(String email, final Callback<BizGroupMember> callback) {
        // An empty email fails at once with an exception, not through the callback, and no request
        // is sent.
        if (StringUtils2.isEmpty(email))
            throw new IllegalArgumentException("Email should not be empty!");
        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
        request.addParam("start", 0);
        // Up to 200 matches are requested, but only the first entry of group_users is used.
        request.addParam("limit", 200);
        request.addParam("email", email);
        Log.i(TAG, "checkEmailRegistered(), req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    // member stays null when the data, the group_users list or its first entry is
                    // missing, so onSuccess(null) means no member matched the email.
                    BizGroupMember member = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> users = data.getList("group_users");
                        if (users != null && users.size() > 0) {
                            ResponseData user = users.get(0);
                            if (user != null) {
                                String id = user.getString("id");
                                member = new BizGroupMember();
                                member.setObjectId(MyProfileInteractorImpl.getInstance()
                                        .getBinderDescription());
                                member.setId(id);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(member);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(resp.getCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void getGroupMembers(final UserTeam userTeam,
            final Callback<List<BizGroupMember>> callback) {
        // A null team is reported through the callback with code 406, and no request is sent.
        if (userTeam == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (callback != null)
                callback.onError3(406, "userTeam is null");
            return;
        }

        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        // The team's group id scopes the search, and handleTeamMembersResponse tags each returned
        // member with that same id.
        request.setObjectId(userTeam.getGroupId());
        request.addParam("start", 0);
        // Integer.MAX_VALUE asks for every member of the team in a single page.
        request.addParam("limit", Integer.MAX_VALUE);

        Log.d(TAG, "fetchTeamMembers(), req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                handleTeamMembersResponse(userTeam, resp, callback);
            }
        });
    }

    @Override
    public void getGroupBinders(UserTeam userTeam, final Callback<List<UserBinder>> callback) {
        ApiRequest request = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        // Shared boards are looked up on the current user, with the team id passed as a filter.
        request.setObjectId(binderSdk.getUserId());
        request.addParam("team_id", userTeam.getGroupId());

        Log.d(TAG, "fetchSharedBinders(), request={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                Log.d(TAG, "fetchSharedBinders(), response={}", resp);
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    List<ResponseData> boards = data != null ? data.getList("boards") : null;
                    if (boards != null) {
                        for (ResponseData board : boards) {
                            String binderId = board.getString("id");

                            // Each board becomes a UserBinder holding only its id and the user's
                            // id before the filter below checks it.
                            UserBinder binder = new UserBinder();
                            binder.setId(binderId);
                            binder.setObjectId(binderSdk.getUserId());
                            // Work boards, the profile binder and binders flagged isAcd or isSr
                            // are left out; three boards, one of which is a work board, yield a
                            // list of two.
                            if (!BinderUtil.isWorkBoard(binder)
                                    && !BinderUtil.isMyProfile(binder)
                                    && !binder.isAcd() && !binder.isSr()) {
                                binders.add(binder);
                            }
                        }
                    }
                    // When the response has no "boards" list, onSuccess gets an empty list.
                    if (callback != null) {
                        callback.onSuccess(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(resp.getCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void addListener(BizGroupListener l) {
        // Overwrites any earlier listener, because only one is held.
        this.listener = l;
    }

    @Override
    public void cleanup() {
        // Releases the public-teams subscription that getGroups opened, if there is one.
        unsubscribePublicTeams();
    }

    @Override
    public void fetchMembers(final OrderedGroup group, String keyword, int start, int limit,
            final Callback<List<BizGroupMember>> callback) {
        // Without an org id the search has no scope, so the callback gets 404 and nothing is sent.
        if (StringUtils2.isEmpty(MyProfileInteractorImpl.getInstance().getBinderDescription())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError3(404, "No org id");
            }
            return;
        }
        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription()); // Org id
        if (group != null)
            request.setItemId(group.getId()); // Parent group id
        // A null keyword is sent as an empty string rather than being left out.
        request.addParam("keyword", keyword != null ? keyword : "");
        request.addParam("start", start);
        request.addParam("limit", limit);
        request.addParam("recursively", group == null); // Recurse when no parent group is given

        Log.d(TAG, "searchGroupMembers(), req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                handleSearchMembersResponse(resp, callback);
            }
        });
    }

    @Override
    public void addMembers(final List<String> userIds,
            final Callback<List<BizGroupMember>> callback) {
        // With no callback there is nowhere to deliver a result, so no request is made.
        if (null == callback) {
            return;
        }
        // A null or empty id list succeeds at once with an empty list, and no request is made.
        if (CollectionUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.emptyList());
            return;
        }
        // Read once, so every member built from the reply shares the org id as it was at call
        // time.
        final String orgId = MyProfileInteractorImpl.getInstance().getBinderDescription();

        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(orgId); // Org id
        request.addParam("user_ids", userIds);

        Log.d(TAG, "searchGroupMembers: req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                Log.i(TAG, "searchGroupMembers: resp={}", resp);
                // Any non-success reply goes to onError3 with the reply's code and message.
                if (!resp.isSuccess()) {//non-success ones
                    callback.onError3(resp.getCode(), resp.getMessage());
                    return;
                }

                {
                    final ResponseData data = resp.getData();
                    if (null == data) {
                        Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                        callback.onSuccess(Collections.emptyList());
                        return;
                    }

                    final List<ResponseData> members = data.getList("group_users");
                    if (CollectionUtils.isEmpty(members)) {
                        Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                        callback.onSuccess(Collections.emptyList());
                        return;
                    }

                    // One member per returned entry, in response order. Disabled members are kept
                    // here, unlike in fetchMembers.
                    final ArrayList<BizGroupMember> result =
                            new ArrayList<BizGroupMember>(members.size());
                    for (ResponseData each : members) {
                        final String id = each.getString("id");
                        result.add(new BizGroupMember(orgId, id));
                    }

                    callback.onSuccess(result);
                }
            }
        });
    }

    @Override
    public void findGroupMember(String phoneNumber, final Callback<BizGroupMember> callback) {
        // Same flow as getGroupMember, but it matches on phone_number; an empty number throws
        // instead of reaching the callback.
        if (StringUtils2.isEmpty(phoneNumber))
            throw new IllegalArgumentException("Phone number should not be empty!");
        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
        request.addParam("start", 0);
        request.addParam("limit", 200);
        request.addParam("phone_number", phoneNumber);
        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    // Stays null when nothing matched, and is then passed to onSuccess as null.
                    BizGroupMember member = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> users = data.getList("group_users");
                        if (users != null && users.size() > 0) {
                            ResponseData user = users.get(0);
                            if (user != null) {
                                String id = user.getString("id");
                                member = new BizGroupMember();
                                member.setObjectId(MyProfileInteractorImpl.getInstance()
                                        .getBinderDescription());
                                member.setId(id);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(member);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(resp.getCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Hands the active subscription id to binderSdk.setSessionToken and clears it, so repeated
     * calls do nothing until getGroups stores a new id.
     */
    private void unsubscribePublicTeams() {
        if (!StringUtils2.isEmpty(requestId)) {
            binderSdk.setSessionToken(requestId);
            requestId = null;
        }
    }

    @Override
    public void getGroups(final Callback<Collection<UserTeam>> callback) {
        // Checked first because the handlers and the request below are both registered on
        // binderSdk.
        if (null == binderSdk) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // The old subscription is released and teams is emptied first, so replies for the new id
        // start from an empty map.
        unsubscribePublicTeams();
        teams.clear();
        requestId = UUID.randomUUID().toString();

        // Handlers are registered under requestId before setLoginRequest receives the request.
        // onError sends pushed ADD, UPDATE and DELETE entries to handleTeamsUpdate3, and
        // onRequestFailed sends the full list, together with the caller's callback, to
        // handleRetrieveTeamsResponse2.
        binderSdk.fetchData(requestId, new RequestFailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleTeamsUpdate3(response);
            }

            @Override
            public void onRequestFailed(ApiResponse resp, String session) {
                handleRetrieveTeamsResponse2(resp, callback);
            }
        });

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        // Marked as a subscription and given the same requestId that the handlers above were
        // registered under.
        request.setSubscribe(true);
        request.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
        request.addParam("property", "org_public_teams");

        Log.v(TAG, "subscribePublicTeam(), request={}", request);

        binderSdk.setLoginRequest(request);
    }

    /**
     * Turns a team search reply into one BizGroupMember per group_users entry, each tagged with
     * the team's group id. Missing data or a missing list gives an empty list, and a non-success
     * status goes to onError3.
     */
    private void handleTeamMembersResponse(UserTeam userTeam, ApiResponse resp,
            Callback<List<BizGroupMember>> callback) {
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData resData = null;
            List<BizGroupMember> teamMembers = new ArrayList<BizGroupMember>();

            resData = resp.getData();
            if (resData != null) {
                // Get user's id list
                List<ResponseData> users = resData.getList("group_users");
                if (users != null) {
                    for (ResponseData user : users) {
                        String id = user.getString("id");
                        BizGroupMember member = new BizGroupMember();
                        member.setObjectId(userTeam.getGroupId());
                        member.setId(id);

                        teamMembers.add(member);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(teamMembers);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getCode(), resp.getMessage());
            }
        }
    }

    /**
     * Works like handleTeamMembersResponse, but members are tagged with the org id and any member
     * reporting isDisabled is dropped, so three returned users with one disabled yield two.
     */
    private void handleSearchMembersResponse(ApiResponse resp,
            Callback<List<BizGroupMember>> callback) {
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData resData = null;
            List<BizGroupMember> members = new ArrayList<BizGroupMember>();

            resData = resp.getData();
            if (resData != null) {
                List<ResponseData> users = resData.getList("group_users");
                if (users != null) {
                    for (ResponseData user : users) {
                        String userId = user.getString("id");
                        BizGroupMember member = new BizGroupMember();
                        member.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
                        member.setId(userId);

                        if (member.isDisabled()) {
                            continue;
                        }
                        members.add(member);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(members);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getCode(), resp.getMessage());
            }
        }
    }

    /**
     * Builds teams from the full org_public_teams list: an id already in teams keeps its object,
     * and a new id gets a fresh UserTeam. Ids missing from the list are not removed here;
     * getGroups clears teams before subscribing.
     */
    private void handleRetrieveTeamsResponse2(ApiResponse resp,
            Callback<Collection<UserTeam>> callback) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", resp);

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("org_public_teams");
                if (list != null) {
                    for (ResponseData item : list) {
                        String id = item.getString("id");
                        UserTeam team = teams.get(id);
                        if (team == null) {
                            team = new UserTeam();
                            team.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
                            team.setId(id);
                            teams.put(id, team);
                        }
                    }
                }
            }

            if (callback != null) {
                // teams.values() is a live view of the map, so later pushed changes show up in the
                // collection the caller holds. For ids [a, b] with a already present, only b is
                // created and both are returned.
                callback.onSuccess(teams.values());
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getCode(), resp.getMessage());
            }
        }
    }

    /**
     * Applies pushed changes to teams and notifies the listener once per kind of change, after the
     * whole list has been processed.
     */
    private void handleTeamsUpdate3(ApiResponse resp) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", resp);

        if (resp == null) { // Invalid response
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("org_public_teams");
                if (list != null) {
                    List<UserTeam> adds = null;
                    List<UserTeam> updates = null;
                    List<UserTeam> deletes = null;
                    for (ResponseData item : list) {
                        String id = item.getString("id");
                        String operation = item.getString("operation");

                        // ADD creates a team only for an unseen id, but reports the team in either
                        // case.
                        if ("ADD".equals(operation)) {
                            UserTeam team = teams.get(id);
                            if (team == null) {
                                team = new UserTeam(MyProfileInteractorImpl.getInstance().getBinderDescription(), id);
                                teams.put(id, team);
                            }
                            if (adds == null) {
                                adds = new ArrayList<UserTeam>();
                            }
                            adds.add(team);
                        } else if ("UPDATE".equals(operation)) {
                            UserTeam team = teams.get(id);
                            if (team != null) {
                                if (updates == null) {
                                    updates = new ArrayList<UserTeam>();
                                }
                                updates.add(team);
                            }
                        } else if ("DELETE".equals(operation)) {
                            UserTeam team = teams.remove(id);
                            if (team != null) {
                                if (deletes == null) {
                                    deletes = new ArrayList<UserTeam>();
                                }
                                deletes.add(team);
                            }
                        }
                    }
                    // The lists are created lazily, so a kind of change with no entries stays null
                    // and is not delivered. For x ADD, y UPDATE with y unknown, and z DELETE with
                    // z known, only adds [x] and deletes [z] are passed on.
                    if (listener != null) {
                        if (adds != null && !adds.isEmpty()) {
                            listener.onUpdated2(adds);
                        }
                        if (updates != null && !updates.isEmpty()) {
                            listener.onRemoved(updates);
                        }
                        if (deletes != null && !deletes.isEmpty()) {
                            listener.onAdded(deletes);
                        }
                    }
                }
            }
        }
    }
}
