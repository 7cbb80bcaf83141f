/*
 * Turns board operations from the UI into ApiRequest messages, sends them through the
 * BinderService taken from SdkManager, and turns each asynchronous response back into a Callback
 * result. Each request gets a random UUID as its request id. Responses arrive in a RequestCallback
 * whose onError method checks the status itself, so one handler covers both success and failure. A
 * board-list subscription keeps a map of UserBinder objects keyed by user-board id:
 * subscribeBinders fills it from the first response, handleBindersUpdate applies later ADD, UPDATE
 * and DELETE entries and tells the registered BinderObserver, and unsubscribeBinders or reset
 * clears it. Newly created boards are looked up in that map first, then get the profile's default
 * notification level before the caller hears of them.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import app.util.BinderUtil;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;
import rpc.BinderService;
import util.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription handlers and the create handlers share instance state. binders is written by
 * handleSubscribeResponse and handleBindersUpdate, and it is read by the create and temp-board
 * handlers. A board the subscription has already delivered is therefore handed to callers as that
 * same object, not as a copy.
 */
public class UserBindersInteractorImpl implements UserBinderInteractor {
    /**
     * Captured once in the constructor. searchBinders and subscribeBinders check it for null and
     * throw IllegalStateException; the other methods use it directly.
     */
    private BinderService binderSdk;
    /**
     * Keyed by the "id" field of each user-board entry, not by board_id or real_board_id. A
     * response "id" from a create call is looked up against these keys.
     */
    private Map<String, UserBinder> binders = new HashMap<String, UserBinder>();
    /**
     * Non-empty while the board-list subscription is active. The same value is the request id of
     * the RETRIEVE_TIMELINE_V1 subscribe request, and it is passed to setSessionToken when
     * unsubscribing.
     */
    private String subscriptionId;
    /**
     * Only one observer is held; addListener replaces it and unsubscribeBinders drops it, so it
     * must be added again after a new subscription.
     */
    private BinderObserver listener;
    /**
     * Org-public state parallels the user-board fields and is reset by
     * unsubscribeOrgPublicBinders.
     */
    private Map<String, OrgPublicBinder> orgPublicBinders = new HashMap<>();
    private String orgPublicSubscriptionId;
    private UserBinderListener orgPublicListener;

    public UserBindersInteractorImpl() {
        binderSdk = SdkManager.getSdk();
    }

    @Override
    public void listBinders(final boolean except_meet, final Callback<Collection<UserBinder>> uiCallback) {
        // Listing is a subscription without org-public boards. A second call while subscribed
        // sends nothing new and answers with the cached map values.
        subscribeBinders(except_meet, false, uiCallback);
    }

    /**
     * Picks the request by board kind. An org-public board gets an UPDATE_ORG_PUBLIC_BOARD
     * access-time update from buildAccessTimeRequest. Any other board gets
     * USER_CLEAR_USERBOARD_UNREAD_BADGE, addressed with the binder's object id as user and its
     * user-board id as userboard_id. The local map is not touched.
     */
    @Override
    public void deleteBinder2(UserBinder userBinder, final Callback<Void> uiCallback) {
        ApiRequest request;
        if (userBinder.isOrgPublicBoard()) {
            request = buildAccessTimeRequest(userBinder);
        } else {
            String requestId = UUID.randomUUID().toString();
            request = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            request.setRequestId(requestId);
            request.setUserId(userBinder.getObjectId());
            request.addParam("userboard_id", userBinder.getId());
        }
        Log.d("UserBindersInteractorImpl", "markBinderAsRead(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                // One handler covers both outcomes: a SUCCESS status reports null to onSuccess,
                // and any other status forwards the server's error code and message to onError3.
                // The same pattern repeats in most methods below.
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }


    /**
     * Deletes by the binder's board id (getBoardId), not its user-board id. Local state is left as
     * is; a DELETE entry from the subscription is what removes a board from the map.
     */
    @Override
    public void leaveBinder(UserBinder userBinder, final Callback<Void> uiCallback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("DELETE_BOARD");
        request.setRequestId(requestId);
        request.addParam("object_id", userBinder.getBoardId());
        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "deleteBinder(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void removeBinderById(String boardId, final Callback<Void> uiCallback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("DELETE_BOARD");
        request.setRequestId(requestId);
        request.addParam("object_id", boardId);
        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "deleteBinder(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void acceptBinder(UserBinder userBinder, final Callback<Void> uiCallback) {
        Log.d("UserBindersInteractorImpl", "acceptBinder()");
        BinderService.RequestCallback requestCallback = new BinderService.RequestCallback() {

            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "acceptBinder(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (BinderUtil.shouldApplyDefaultSettings(userBinder)) {
                        archiveBinder(userBinder, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                                if (uiCallback != null) {
                                    uiCallback.onSuccess(null);
                                }
                            }

                            // A failure to apply the default level is only logged, and the caller
                            // still gets onSuccess, because the accept itself has already
                            // succeeded.
                            @Override
                            public void onError3(int errorCode, String message) {
                                Log.e("UserBindersInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}",
                                        errorCode, message);
                                if (uiCallback != null) {
                                    uiCallback.onSuccess(null);
                                }

                            }
                        });
                    } else {
                        if (uiCallback != null) {
                            uiCallback.onSuccess(null);
                        }
                    }
                } else {
                    if (uiCallback != null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        };
        // sendRequest2 fills in the binder's object id as user id and its board id as the "id"
        // parameter.
        sendRequest2(userBinder, "ACCEPT_BOARD", requestCallback);
    }


    @Override
    public void inviteMembers2(UserBinder userBinder, InviteesVO inviteesVO, int invitationType,
                               String msg, boolean doNotSandEmail, boolean isMeetInvite,
                               final Callback<Void> uiCallback) {
        // With a null binder or null invitees the method returns without calling uiCallback, so
        // the caller gets no answer at all.
        if (userBinder == null || inviteesVO == null) {
            Log.w("UserBindersInteractorImpl", "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }
        ApiRequest request = new ApiRequest("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userBinder.getBoardId());
        // The member flag is added only when binderSdk.isMember is true for this board id;
        // otherwise the request carries no member flag.
        if (binderSdk.isMember(userBinder.getBoardId())) {
            request.setMemberFlag(true);
        }
        request.addParam("access_type", invitationType);
        // Each invitee list is sent only when it is non-null and non-empty, so an empty list and a
        // missing list produce the same request.
        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.addParam("emails", emails);
        }
        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.addParam("user_ids", userIds);
        }
        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if(uniqueIds != null && !uniqueIds.isEmpty()) {
            request.addParam("unique_ids", uniqueIds);
        }
        List<String> teamIds = inviteesVO.getTeamIds();
        if(teamIds != null && !teamIds.isEmpty()) {
            request.addParam("team_ids", teamIds);
        }
        Map<String, List<String>> crossOrgUniqueIdsMap = inviteesVO.getCrossOrgUniqueIds();
        // Each org maps to one entry. For example, {"o1": [u1, u2], "o2": [u3]} becomes [{org_id:
        // o1, unique_ids: [u1, u2]}, {org_id: o2, unique_ids: [u3]}], in HashMap key order.
        if(crossOrgUniqueIdsMap != null && !crossOrgUniqueIdsMap.isEmpty()) {
            List dataList = new ArrayList<>();
            for (String key : crossOrgUniqueIdsMap.keySet()) {
                List<String> uniqueIds2 = crossOrgUniqueIdsMap.get(key);
                Map cross_org_unique = new HashMap();
                cross_org_unique.put("org_id", key);
                cross_org_unique.put("unique_ids", uniqueIds2);
                // add to invitee list
                dataList.add(cross_org_unique);
            }
            request.addParam("cross_org_unique_ids", dataList);
        }
        if (!StringUtils2.isEmpty(msg)) {
            request.addParam("message", msg);
        }
        // Both flags are sent whether true or false, unlike the list parameters, which are left
        // out when empty.
        request.addFlag("email_off", doNotSandEmail);
        request.addFlag("invite_directly", isMeetInvite);

        Log.d("UserBindersInteractorImpl", "inviteMembers(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "inviteMembers(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Shared by fetchBinder (a normal board) and fetchDefaultBinder (a temp board with an empty
     * name). A null name is sent as an empty string rather than being left out.
     */
    public void createBinderInternal(String boardName, boolean isRestricted, boolean isTemp, final Callback<UserBinder> uiCallback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("CREATE_BOARD");
        request.setRequestId(requestId);
        request.addParam("name", boardName != null ? boardName : "");
        // The two options exclude each other: a restricted board never asks to use member avatars
        // as its cover, and an unrestricted one always does.
        if (isRestricted) {
            request.addParam("is_restricted", true);
        } else {
            request.addParam("is_use_member_avatar_as_cover", true);
        }
        if(isTemp) {
            request.addParam("is_temp", true);
        }
        Log.d("UserBindersInteractorImpl", "createBinder(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionToken) {
                // Same response path as createBinder2, with no workflow step: the new board gets
                // the default notification level, then the caller receives the binder.
                handleCreateBinderResponse(resp, false, uiCallback);
            }
        });
    }

    @Override
    public void fetchBinderById(String boardId, final Callback<UserBinder> uiCallback) {
        ApiRequest request = new ApiRequest("QUERY_USERBOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.addParam("only_query_from_local", false);
        List<String> reqBoarddIds = Collections.singletonList(boardId);
        request.addParam("board_ids", reqBoarddIds);
        Log.d("UserBindersInteractorImpl", "queryUserBinders, req={}", request);
        binderSdk.startRequestAsync(request, (resp, sessionToken) -> handleQueryUserBindersResponse(uiCallback, resp, sessionToken));
    }

    @Override
    public void reset() {
        unsubscribeBinders();
        unsubscribeOrgPublicBinders();
    }

    @Override
    public void renameBinder(UserBinder userBinder, String name, final Callback<UserBinder> uiCallback) {
        if (userBinder == null) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }
        if(StringUtils2.isEmpty(name)) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <newName> cannot be empty!");
            return;
        }
        ApiRequest request = new ApiRequest("DUPLICATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.addParam("name", name);// new Name
        request.addParam("id", userBinder.getBoardId());
        Log.d("UserBindersInteractorImpl", "duplicateBinder(), req={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionToken) {
                if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                    String boardId = null;
                    ResponseData respData = resp.getData();
                    UserBinder binder = null;
                    // A success without response data still calls onSuccess, with a null binder.
                    if (respData != null) {
                        boardId = respData.getString("id");
                        binder = new UserBinder();
                        binder.setId(boardId);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(binder);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteTempBinder(final Callback<Void> uiCallback) {
        ApiRequest request = new ApiRequest("DELETE_TEMP_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        Log.d("UserBindersInteractorImpl", "deleteTempBoard(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "deleteTempBoard, " + response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void searchBinders(String orgId, String parentBoardId, boolean includeFiles,
                                              boolean includeActions, final Callback<List<BinderEntity>> uiCallback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        ApiRequest request = new ApiRequest("READ_CONTENT_LIBRARY_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(orgId)) {
            request.addParam("org_id", orgId);
        }
        request.addParam("file", includeFiles);
        request.addParam("action", includeActions);
        // A parent board id and include_default exclude each other: without a parent, the request
        // asks for the default library level instead.
        if (!TextUtils.isEmpty(parentBoardId)) {
            request.addParam("parent_board_id", parentBoardId);
        } else {
            request.addParam("include_default", Boolean.TRUE);
        }
        Log.d("UserBindersInteractorImpl", "searchBinders(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "searchBinders(), resp={}", resp);
                handleContentLibraryResponse(resp, uiCallback);
            }
        });
    }

    @Override
    public void createTempBinder(final Callback<UserBinder> uiCallback) {
        ApiRequest request = new ApiRequest("CREATE_TEMP_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        Log.d("UserBindersInteractorImpl", "createTempBoard(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "createTempBoard, " + response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    String boardId = response.getData().getString("id");
                    UserBinder binder = binders.get(boardId);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(boardId);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if(uiCallback !=null) {
                        uiCallback.onSuccess(binder);
                    }
                } else {
                    if(uiCallback !=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void checkEmails(List<String> checkedEmails, boolean isArchived, boolean bSyncAll,
                            final Callback<List<String>> uiCallback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("ARCHIVE_BOARD");
        request.setRequestId(requestId);
        request.setUserId(binderSdk.getUserId());
        request.addParam("is_archive", isArchived);
        request.addParam("boards", checkedEmails);
        request.addParam("archive_for_all_board_members", bSyncAll);
        Log.d("UserBindersInteractorImpl", "markBindersAsArchived(), request={}", request);
        binderSdk.startRequestAsync(request, (resp, sessionToken) ->
                handleArchiveResponse(uiCallback, checkedEmails, resp, sessionToken));
    }

    @Override
    public void setExpiry(UserBinder userBinder, long enabledTime, final Callback<Void> uiCallback) {
        ApiRequest request = new ApiRequest("UPDATE_ACTION_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.addParam("item_id", userBinder.getId());
        request.addParam("enabled_time", enabledTime);
        Log.d("UserBindersInteractorImpl", "setEnabledTime(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "setEnabledTime(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });

    }

    @Override
    public void setLocked(UserBinder userBinder, boolean isActive, final Callback<Void> uiCallback) {
        Log.d("UserBindersInteractorImpl", "activateBinder: ");
        ApiRequest request = new ApiRequest("SET_BOARD_ACTIVE_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.addParam("board_id", userBinder.getBoardId());
        request.addParam("is_active", isActive);
        Log.d("UserBindersInteractorImpl", "activateBinder, req={}", request);
        binderSdk.startRequestAsync(request, (resp, sessionToken) -> handleActivateResponse(uiCallback, resp, sessionToken));
    }

    /**
     * Looks up a board by meet key. An empty meetId fails as not found; an empty boardId or
     * password is left out. The result's object id is the current user.
     */
    @Override
    public void findBinder(String meetId, String boardId, String password, final Callback<UserBinder> uiCallback) {
        if (TextUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            if (uiCallback != null) {
                uiCallback.onError3(ApiResponse.ERROR_NOT_FOUND, "<meetId> cannot be empty");
            }
            return;
        }
        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.addParam("meet_key", meetId);
        if(!TextUtils.isEmpty(boardId)) {
            request.addParam("board_id", boardId);
        }
        if (!TextUtils.isEmpty(password)) {
            request.addParam("password", password);
        }
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionToken) {
                if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                    String boardId = null;
                    ResponseData respData = resp.getData();
                    UserBinder binder = null;
                    // The result is a new binder built from the returned id. It is neither taken
                    // from nor stored in the binders map.
                    if (respData != null) {
                        boardId = respData.getString("id");
                        binder = new UserBinder();
                        binder.setId(boardId);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(binder);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Looks up a board by meet key and board id, with no password.
     */
    @Override
    public void findBinder(String meetId, String boardId, Callback<UserBinder> uiCallback) {
        findBinder(meetId, boardId, null, uiCallback);
    }

    /**
     * A guest's meet query is the meet-key lookup with no board or password filter; the guest's
     * name and email are only logged.
     */
    @Override
    public void queryMeetAnonymous(String meetKey, String name, String email, Callback<UserBinder> uiCallback) {
        Log.d("UserBindersInteractorImpl", "queryMeetAnonymous(), name={}, email={}", name, email);
        findBinder(meetKey, null, null, uiCallback);
    }

    @Override
    public void fetchBinderDetail(String meetId, Callback<UserBinder> uiCallback) {
        findBinder(meetId, "", null, uiCallback);
    }

    @Override
    public void listInvitees(InviteesVO inviteesVO, final Callback<List<UserBinder>> uiCallback) {
        if (inviteesVO == null) {
            Log.w("UserBindersInteractorImpl", "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }
        ApiRequest request = new ApiRequest("GET_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        List<String> emails = inviteesVO.getEmails();
        if(emails != null && !emails.isEmpty()) {
            request.addParam("emails", emails);
        }
        List<String> userIds = inviteesVO.getUserIds();
        if(userIds != null && !userIds.isEmpty()) {
            request.addParam("user_ids", userIds);
        }
        List<String> extUserIds = inviteesVO.getUniqueIds();
        if(extUserIds != null && !extUserIds.isEmpty()) {
            request.addParam("unique_ids", extUserIds);
        }
        Map<String, List<String>> orgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if(orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            List dataList = new ArrayList<>();
            for(String orgId : orgUniqueIds.keySet()) {
                List<String> values = orgUniqueIds.get(orgId);
                Map corpUniqueId = new HashMap();
                corpUniqueId.put("org_id", orgId);
                corpUniqueId.put("unique_ids", values);
                dataList.add(corpUniqueId);
            }
            request.addParam("cross_org_unique_ids", dataList);
        }

        Log.d("UserBindersInteractorImpl", "retrieveConversations(), req={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionToken) {
                if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                    List<UserBinder> dataList = new ArrayList<>();
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        // Each returned board becomes a new binder owned by the current user. A
                        // success without data or without boards yields an empty list, not an
                        // error.
                        List<ResponseData> list = respData.getObjectList("boards");
                        if(list != null) {
                            for(ResponseData data : list) {
                                String boardId = data.getString("id");
                                UserBinder binder = new UserBinder();
                                binder.setId(boardId);
                                binder.setObjectId(binderSdk.getUserId());
                                dataList.add(binder);
                            }
                        }
                    }
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(dataList);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void archiveBinder(UserBinder userBinder, Callback<Void> uiCallback) {
        int defaultNotificationSettings = MyProfileInteractorImpl.getInstance().getTagCount();
        Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: default notification settings -> {}", defaultNotificationSettings);
        setRole(userBinder, defaultNotificationSettings, uiCallback);
    }

    @Override
    public void setFavorite(UserBinder userBinder, boolean isFavorite, final Callback<Void> uiCallback) {
        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite, binder={}, isFavorite={}", userBinder, isFavorite);
        ApiRequest request;
        if (userBinder.isOrgPublicBoard()) {
            request = buildFavoriteRequest(userBinder, isFavorite);
        } else {
            String requestId = UUID.randomUUID().toString();
            request = new ApiRequest(isFavorite ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD");
            request.setRequestId(requestId);
            request.setUserId(userBinder.getObjectId());
            request.setItemId(userBinder.getId());
        }
        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.i("UserBindersInteractorImpl", "markBinderAsFavorite(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if(uiCallback!=null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback!=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateBinder(String meetId, String userId, String password, final Callback<UserBinder> uiCallback) {
        updateBinderInfo(meetId, null, userId, password, false, uiCallback);
    }


    @Override
    public void fetchBinder(String boardName, final Callback<UserBinder> uiCallback) {
        createBinderInternal(boardName, false, false, uiCallback);
    }

    @Override
    public void fetchDefaultBinder(final Callback<UserBinder> uiCallback) {
        createBinderInternal("", false, true, uiCallback);
    }

    @Override
    public void createBinder2(InviteesVO inviteesVO, boolean isSilent, final Callback<UserBinder> uiCallback) {
        if (inviteesVO == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }
        ApiRequest request = new ApiRequest("CREATE_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        List<String> emails = inviteesVO.getEmails();
        if(emails != null && !emails.isEmpty()) {
            request.addParam("emails", emails);
        }
        List<String> userIds = inviteesVO.getUserIds();
        if(userIds != null && !userIds.isEmpty()) {
            request.addParam("user_ids", userIds);
        }
        List<String> extUserIds = inviteesVO.getUniqueIds();
        if(extUserIds != null && !extUserIds.isEmpty()) {
            request.addParam("unique_ids", extUserIds);
        }
        Map<String, List<String>> orgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if(orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            List dataList = new ArrayList<>();
            for(String orgId : orgUniqueIds.keySet()) {
                List<String> values = orgUniqueIds.get(orgId);
                Map corpUniqueId = new HashMap();
                corpUniqueId.put("org_id", orgId);
                corpUniqueId.put("unique_ids", values);
                dataList.add(corpUniqueId);
            }
            request.addParam("cross_org_unique_ids", dataList);
        }
        // supress_invite_feed is always true; only invite_directly follows the caller's isSilent
        // choice.
        request.addFlag("invite_directly", isSilent);
        request.addFlag("supress_invite_feed", true);

        Log.d("UserBindersInteractorImpl", "startConversation(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionToken) {
                handleCreateBinderResponse(resp, false, uiCallback);
            }
        });
    }

    @Override
    public void addListener(BinderObserver listener) {
        this.listener = listener;
    }

    @Override
    public void createBinderFromTemplate(String binderName, String workflowName,
                                         Callback<UserBinder> uiCallback) {
        Log.d("UserBindersInteractorImpl", "createBlankWorkflow: ");
        ApiRequest request = new ApiRequest("CREATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("name", binderName);
        request.addParam("type", 100);
        if (!TextUtils.isEmpty(workflowName)) {
            request.addParam("description", workflowName);
        }
        Log.d("UserBindersInteractorImpl", "createBlankWorkflow(), request={}", request);
        binderSdk.startRequestAsync(request, (resp, sessionToken) ->
                handleBlankWorkflowResponse(uiCallback, resp, sessionToken));
    }

    @Override
    public void createBinderWithOptions(String binderName, String description, long ownerID, boolean isRestricted,
                                        boolean isSr, String fid, String accessToken, Map<String, String> gcsIdEmailMap,
                                        List<Variable> participantsVariables, Callback<UserBinder> uiCallback) {
        ApiRequest request = new ApiRequest("ACD_SR_CREATE_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("name", binderName != null ? binderName : "");
        request.addParam("description", description != null ? description : "");

        request.addParam("routing_channel", ownerID);
        request.addParam("is_acd", isRestricted);
        request.addParam("is_sr", isSr);
        if (!TextUtils.isEmpty(fid)) {
            request.addParam("board_id", fid);
        }
        if (!TextUtils.isEmpty(accessToken)) {
            request.addParam("template_board_id", accessToken);
            request.addParam("no_owner", Boolean.TRUE);

            JSONArray elements = new JSONArray();
            JSONObject jo = null;
            if (gcsIdEmailMap != null && !gcsIdEmailMap.isEmpty()) {
                // One try covers the whole map loop, so a JSONException drops that entry and every
                // entry after it. Entries already put stay in elements.
                try {
                    for (Map.Entry<String, String> entry : gcsIdEmailMap.entrySet()) {
                        String gcsUID = entry.getKey();
                        String email = entry.getValue();
                        jo = new JSONObject();
                        jo.put("variable_name", gcsUID);
                        jo.put("variable_value", email);
                        elements.put(jo);
                    }
                } catch (JSONException e) {
                    Log.w("UserBindersInteractorImpl", "createACDSRBinder: {}", e.getMessage());
                }
            }

            //participantsVariables
            if (participantsVariables != null && !participantsVariables.isEmpty()) {
                // Here each participant variable has its own try, so a failing entry is skipped
                // and the rest are still added. These entries also carry variable_type.
                for (Variable role : participantsVariables) {
                    jo = new JSONObject();
                    try {
                        jo.put("variable_name", role.getName());
                        jo.put("variable_type", role.getType());
                        jo.put("variable_value", role.getString_value());
                        elements.put(jo);
                    } catch (JSONException e) {
                        Log.w("UserBindersInteractorImpl", "createACDSRBinder:variablesAutomationRoleEmail {}", e.getMessage());
                    }
                }
            }
            // Variables are sent only if at least one entry was built. For example, an empty map
            // and an empty participant list leave variables out entirely.
            if (elements.length() > 0) {
                request.addParam("variables", elements);
            }
        }
        Log.d("UserBindersInteractorImpl", "createACDSRBinder(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                Log.d("UserBindersInteractorImpl", "createACDSRBinder(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    String boardId = null;
                    ResponseData respData = response.getData();
                    boardId = respData.getString("id");
                    // A binder the subscription has already cached under this id is reused;
                    // otherwise a fresh one owned by the current user is returned.
                    UserBinder binder = binders.get(boardId);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(boardId);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if(uiCallback !=null) {
                        uiCallback.onSuccess(binder);
                    }
                } else {
                    if(uiCallback !=null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateBinderInfo(String meetId, String boardId, String userId, String screenCode,
                                 boolean hasPassword, final Callback<UserBinder> uiCallback) {
        if (TextUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }
        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(userId);
        request.addParam("meet_key", meetId);
        if (!TextUtils.isEmpty(boardId)) {
            request.addParam("board_id", boardId);
        }
        if (!TextUtils.isEmpty(screenCode)) {
            request.addParam("password", screenCode);
        }
        // fetch_latest is taken from hasPassword and sent whether it is true or false.
        request.addParam("fetch_latest", hasPassword);
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionToken) {
                if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                    UserBinder binder = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String boardId = respData.getString("id");
                        binder = new UserBinder();
                        binder.setId(boardId);
                        binder.setObjectId(userId);
                    }
                    if(uiCallback !=null) {
                        uiCallback.onSuccess(binder);
                    }
                } else {
                    if(uiCallback !=null) {
                        uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setRole(UserBinder userBinder, int newUserRole, final Callback<Void> uiCallback) {
        if (userBinder == null) {
            if(uiCallback!=null) {
                uiCallback.onError3(404, "no user board.");
            }
            return;
        }
        ApiRequest request = new ApiRequest("UPDATE_NOTIFICATION_LEVEL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.setItemId(userBinder.getId());
        request.addParam("push_notification_level", newUserRole);
        Log.d("UserBindersInteractorImpl", "setNotificationLevel: req={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (uiCallback != null) {
                        uiCallback.onSuccess(null);
                    }
                } else {
                    if (uiCallback != null) {
                        uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends a request of any type that needs only the binder's object id as user and its board id
     * as "id"; an empty type throws IllegalArgumentException before anything is sent.
     */
    private <T> void sendRequest2(UserBinder userBinder, String apiName, BinderService.RequestCallback rc) {
        if (StringUtils2.isEmpty(apiName)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest(apiName);
        request.setRequestId(requestId);
        request.setUserId(userBinder.getObjectId());
        request.addParam("id", userBinder.getBoardId());
        Log.d("UserBindersInteractorImpl", "sendRequest(), request={}", request);
        binderSdk.startRequestAsync(request, rc);
    }



    /**
     * Creates a workflow on the new board with an empty name and description. WorkflowCallback
     * hands the board to the caller whether or not that step succeeds.
     */
    private void loadBinderDetails(UserBinder userBinder, Callback<UserBinder> uiCallback) {
        BinderEntity binderEntity = new BinderEntity(userBinder.getBoardId());
        new BinderInteractor2(binderEntity).createWorkflow("",
                "", new WorkflowCallback(this, uiCallback, userBinder));
    }


    private static void handleArchiveResponse(Callback<List<String>> uiCallback,
                                              List<String> checkedEmails, ApiResponse resp , String sessionToken) {
        Log.d("UserBindersInteractorImpl", "markBindersAsArchived(), response={}", resp);
        if(uiCallback == null) {
            return;
        }
        if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
            ResponseData respData = resp.getData();
            List<String> result = new ArrayList<String>(checkedEmails.size());
            if (respData != null) {
                result.addAll(respData.getStringList("boards"));
            }
            uiCallback.onSuccess(result);
        } else {
            uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleActivateResponse(Callback<Void> uiCallback, ApiResponse resp, String sessionToken) {
        // Logs first, so the response is recorded even when there is no callback to tell.
        Log.d("UserBindersInteractorImpl", "activateBinder, resp={}", resp);
        if(uiCallback == null) {
            return;
        }
        if (resp.isSuccess()) {
            uiCallback.onSuccess(null);
        } else {
            uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Applies one incremental subscription update to the binders map and notifies the observer.
     * Entries whose operation is not ADD, UPDATE or DELETE are ignored, and a non-success response
     * changes nothing.
     */
    private void handleBindersUpdate(ApiResponse resp) {
        {
            Log.i("UserBindersInteractorImpl", "handleBindersUpdate, " + resp);
            if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                List<ResponseData> list = resp.getData().getObjectList("boards");
                if (list != null) {
                    List<UserBinder> added = null;
                    List<UserBinder> changed = null;
                    List<UserBinder> removed = null;
                    for (ResponseData respData : list) {
                        String boardId = respData.getString("id");
                        String operation = respData.getString("operation");
                        // ADD keeps an existing cached binder. Only an unknown id creates and
                        // stores a new one, so a duplicate ADD does not replace the object callers
                        // already hold.
                        if ("ADD".equals(operation)) {
                            UserBinder binder = binders.get(boardId);
                            if (binder == null) {
                                binder = new UserBinder();
                                binder.setId(boardId);
                                binder.setObjectId(binderSdk.getUserId());
                                this.binders.put(boardId, binder);
                            }
                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(binder);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE for an id not in the map is dropped. A known binder has its
                            // caches cleared so that it reloads its data.
                            UserBinder binder = binders.get(boardId);
                            if (binder != null) {
                                if (changed == null) {
                                    changed = new ArrayList<>();
                                }
                                changed.add(binder);
                                binder.clearCaches();
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE always reports the board, even one never cached. For example,
                            // deleting unknown id X yields a new binder with id X owned by the
                            // current user, so the observer can still match it by id.
                            if (removed == null) {
                                removed = new ArrayList<>();
                            }
                            UserBinder binder = binders.remove(boardId);
                            if (binder == null) {
                                binder = new UserBinder();
                                binder.setId(boardId);
                                binder.setObjectId(binderSdk.getUserId());
                            }
                            removed.add(binder);
                        }
                    }
                    // The lists are built first and then dispatched, so the observer gets one call
                    // per kind and sees the map already updated. Each non-empty list is sent in
                    // the order added, changed, removed.
                    if (listener != null) {
                        if (added != null && !added.isEmpty()) {
                            listener.onBindersLoaded(added);
                        }
                        if (changed != null && !changed.isEmpty()) {
                            listener.onBindersChanged(changed);
                        }
                        if (removed != null && !removed.isEmpty()) {
                            listener.onBindersAdded(removed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Subscribes only when no subscription id is held. The handler is registered under the new id
     * through fetchData before the subscribe request carrying that same id is handed to
     * setLoginRequest. onRequestFailed receives the first full list, and onError receives later
     * incremental updates.
     */
    public void subscribeBinders(boolean except_meet, boolean bGetSupplyiers,
                                  final Callback<Collection<UserBinder>> uiCallback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        if (StringUtils2.isEmpty(subscriptionId)) {
            subscriptionId = UUID.randomUUID().toString();
            binderSdk.fetchData(subscriptionId, new BinderService.RequestFailureCallback() {
                @Override
                public void onError(ApiResponse resp, String sessionToken) {
                    handleBindersUpdate(resp);
                }

                @Override
                public void onRequestFailed(ApiResponse resp, String sessionToken) {
                    handleSubscribeResponse(resp, uiCallback);
                }
            });
            ApiRequest request = new ApiRequest("RETRIEVE_TIMELINE_V1");
            request.setRequestId(subscriptionId);
            request.setUserId(binderSdk.getUserId());
            request.setSubscribeFlag(true);
            if (except_meet) {
                request.addFlagName("except_meet");
            }

            if (bGetSupplyiers) {
                request.addFlag("show_org_public_board", true);
            }
            // The requested properties match what handleSubscribeResponse reads: is_meet and
            // last_feed_timestamp, plus is_org_public_board when org-public boards are asked for.
            List<CharSequence> properties = new ArrayList<>();
            properties.add("is_meet");
            properties.add("last_feed_timestamp");
            if(bGetSupplyiers) {
                properties.add("is_org_public_board");
            }
            request.addParam("properties", properties);
            Log.d("UserBindersInteractorImpl", "subscribe(), request={}", request);
            binderSdk.setLoginRequest(request);
        } else {
            Log.w("UserBindersInteractorImpl", "subscribe(), it is already subscribed, please call unsubscribe() first!");
            // Answers with binders.values(), a live view of the map, so later subscription updates
            // show through in the collection the caller holds.
            if (uiCallback != null) {
                uiCallback.onSuccess(binders.values());
            }
        }
    }

    public void unsubscribeBinders() {
        // The map is cleared even when no subscription is held. The subscription id and the
        // listener are dropped only when one was active, so a later subscribeBinders starts a new
        // one.
        binders.clear();
        if (!StringUtils2.isEmpty(subscriptionId)) {
            binderSdk.setSessionToken(subscriptionId);
            subscriptionId = null;
            listener = null;
        }
    }

    private void handleSubscribeResponse(ApiResponse resp, Callback<Collection<UserBinder>> uiCallback) {
        {
            if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                List<ResponseData> list = resp.getData().getObjectList("boards");
                if (list != null) {
                    for (ResponseData respData : list) {
                        String id = respData.getString("id");
                        String boardId = respData.getString("board_id");
                        String realBoardId = respData.getString("real_board_id");

                        UserBinder binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                        // The mapping swaps names: real_board_id becomes the binder's board id,
                        // which DELETE_BOARD, BOARD_INVITE and sendRequest2 use, while board_id
                        // becomes the inner board id.
                        binder.setBoardId(realBoardId);
                        binder.setInnerBoardId(boardId);
                        // Optional fields are set only when present, so a missing is_meet leaves
                        // the binder's default untouched rather than setting false.
                        if (respData.hasKey("is_meet")) {
                            binder.setMeetFlag(respData.getBoolean("is_meet"));
                        }
                        if (respData.hasKey("last_feed_timestamp")) {
                            binder.setLastFeedTimestamp(respData.getLong("last_feed_timestamp"));
                        }
                        // A repeated id replaces the earlier binder, so callers holding the old
                        // object keep a detached copy.
                        this.binders.put(id, binder);
                    }
                }
                if (uiCallback != null) {
                    uiCallback.onSuccess(binders.values());
                }
            } else {
                if (uiCallback != null) {
                    uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        }
    }

    private void handleBlankWorkflowResponse(Callback<UserBinder> uiCallback, ApiResponse resp, String sessionToken) {
        // Create path with newEmptyWorkflow set, so the reply ends in loadBinderDetails.
        handleCreateBinderResponse(resp, true, uiCallback);
    }

    private void handleQueryUserBindersResponse(Callback<UserBinder> uiCallback,
                                      ApiResponse resp, String sessionToken) {
        Log.d("UserBindersInteractorImpl", "queryUserBinders, resp={}", resp);
        if(uiCallback == null) {
            return;
        }
        if (resp.isSuccess()) {
            List<UserBinder> dataList = new ArrayList<>();
            ResponseData respData = resp.getData();
            List<ResponseData> list = respData != null
                                    ? respData.getObjectList("boards") : null;
            for(ResponseData data : list != null ? list : Collections.<ResponseData>emptyList()) {
                String boardId = data.getString("item_id");
                if(!TextUtils.isEmpty(boardId)) {
                    UserBinder binder = new UserBinder(binderSdk.getUserId(), boardId);
                    dataList.add(binder);
                }
            }
            uiCallback.onSuccess(!dataList.isEmpty() ? dataList.get(0) : null);
        } else {
            uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private void handleCreateBinderResponse(ApiResponse resp, boolean newEmptyWorkflow,
                                            final Callback<UserBinder> uiCallback) {
        Log.d("UserBindersInteractorImpl", "handleCreateBinderResponse, response={}, newEmptyWorkflow={}", resp, newEmptyWorkflow);
        if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
            ResponseData respData = resp.getData();
            String boardId = respData.getString("id");
            UserBinder binder = binders.get(boardId);
            if (binder == null) {
                binder = new UserBinder();
                binder.setId(boardId);
                binder.setObjectId(binderSdk.getUserId());
            }
            final UserBinder userBinder = binder;
            // Deferred so that both the success and the error branch of archiveBinder can start
            // the same workflow step with the same binder and callback.
            Runnable loadWorkflow = () -> loadBinderDetails(userBinder, uiCallback);
            archiveBinder(userBinder, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                    if (newEmptyWorkflow) {
                        loadWorkflow.run();
                    } else {
                        if (uiCallback != null) {
                            uiCallback.onSuccess(userBinder);
                        }
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e("UserBindersInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
                    if (newEmptyWorkflow) {
                        loadWorkflow.run();
                    } else {
                        if (uiCallback != null) {
                            uiCallback.onSuccess(userBinder);
                        }

                    }
                }
            });

        } else {
            if (uiCallback != null) {
                uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }


    private void handleContentLibraryResponse(ApiResponse resp, Callback<List<BinderEntity>> uiCallback) {
        // Each result becomes a BinderEntity whose object id is the inner_board_id. A success
        // without a result list reports an empty list.
        List<BinderEntity> entities = new ArrayList<>();
        if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
            ResponseData respData = resp.getData();
            List<ResponseData> list = respData.getObjectList("result");
            if (list != null) {
                for (ResponseData data : list) {
                    String boardId = data.getString("board_id");
                    String innerBoardId = data.getString("inner_board_id");

                    BinderEntity binderEntity = new BinderEntity();
                    binderEntity.setObjectId(innerBoardId);
                    entities.add(binderEntity);
                }
            }
            if (uiCallback != null) {
                uiCallback.onSuccess(entities);
            }
        } else {
            if (uiCallback != null) {
                uiCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }


    public void unsubscribeOrgPublicBinders() {
        // Same shape as unsubscribeBinders, for the org-public map, id and listener.
        orgPublicBinders.clear();
        if (!StringUtils2.isEmpty(orgPublicSubscriptionId)) {
            binderSdk.setSessionToken(orgPublicSubscriptionId);
            orgPublicSubscriptionId = null;
            orgPublicListener = null;
        }
    }

    /**
     * Org-public boards are addressed by the current SDK user and the binder's user-board id, not
     * by the binder's object id.
     */
    private ApiRequest buildFavoriteRequest(UserBinder userBinder, boolean isFavorite) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.setItemId(userBinder.getId());
        request.addParam("is_favorite", isFavorite);
        return request;
    }

    private ApiRequest buildAccessTimeRequest(UserBinder userBinder) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.setItemId(userBinder.getId());
        request.addParam("accessed_time", 0L);
        return request;
    }

    @Override
    public void updateUserBinder(String boardId, final Callback<Void> uiCallback) {
        ApiRequest request = new ApiRequest("UPDATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("object_id", boardId);
        request.addParam("is_temp", false);
        Log.d("UserBindersInteractorImpl", "updateUserBinder(), request={}", request);
        binderSdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String sessionToken) {
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (uiCallback != null) {
                        uiCallback.onSuccess(null);
                    }
                } else if (uiCallback != null) {
                    uiCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
