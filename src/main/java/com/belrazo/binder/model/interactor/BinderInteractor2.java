/*
 * Wraps a BinderService client so that it works on one board entity. Each action method builds an
 * ApiRequest, usually keyed by the entity's object id, sends it with startRequestAsync, and passes
 * the response to a handler that reports through a Callback with onSuccess or onError3. Long-lived
 * subscriptions (the board itself, users, teams, tags, transactions, waiting users, requesting
 * users and workflows) follow three steps. First, a handler is registered under a random request
 * id with fetchData. Then the request is sent with setLoginRequest. Finally, the subscription is
 * ended by passing that id to setSessionToken. Initial responses fill id-keyed maps, and later
 * pushes apply ADD, UPDATE and DELETE entries to the same maps before notifying the listeners set
 * through the add*Listener methods. openBinder or loadAccount sets the board id that later
 * requests rely on, and clearListeners ends every subscription the instance holds.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ApiResponse.ResponseStatus;
import apimodel.ResponseData;
import app.payload.TaggedPayload;
import org.greenrobot.eventbus.EventBus;
import app.feed.RepositoryListener;
import app.common.SelectionState;
import rpc.BinderService;
import app.util.CollectionUtils;
import tasks.TaskFactory;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.SyncState;
import com.belrazo.binder.model.ApprovalStatus;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.ShareToken;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import static apimodel.ApiResponse.ResponseStatus.ERROR;
import static apimodel.ApiResponse.ResponseStatus.SUCCESS;

/**
 * Holds one BinderEntity and one BinderService per instance. Each request-id field below is null
 * or empty while its subscription is inactive, and every subscribe and unsubscribe path tests it
 * with TextUtils.isEmpty before acting.
 */
public class BinderInteractor2 implements BinderInteractor {

  private static final String TAG = "BinderInteractor";

  /**
   * Static, so all instances share it. It is incremented each time subscribeBinder sends
   * SUBSCRIBE_BOARD, including resends from syncBinder, and decremented once when cleanup2 ends a
   * board subscription. It is only used in log lines.
   */
  private static int subscribeCount = 0;

  private BinderService client;
  /**
   * Id of the SUBSCRIBE_BOARD subscription. It is created once and reused by every resend, so a
   * single registered handler serves the board until cleanup2 clears it.
   */
  private String subscribeRequestId;
  /**
   * Each of these ids belongs to one list subscription and is set by its subscribe method. The
   * matching private unsubscribe method clears it after handing it to setSessionToken.
   */
  private String membersRequestId;
  private String teamsRequestId;
  private String waitingUsersRequestId;
  private String transactionsRequestId;
  private String tagsRequestId;
  private String workflowRequestId;
  /**
   * Non-empty while the requesting-users subscription runs. subscribeItems reads it to decide
   * whether to join that subscription or start a new one.
   */
  private String requestingUsersRequestId;
  private BinderEntity binder;
  /**
   * Receives board events, sync-state changes and member updates. It is set by addListeners or
   * addBinderListener and cleared by clearListeners.
   */
  private BinderListener callback;
  private BinderInteractor.CommentListener tagsCallback;
  private ItemListener teamsCallback;
  private PageListener waitingUsersCallback;
  private TransactionListener transactionsCallback;
  /**
   * Caches keyed by item id, so that repeated ADD pushes and board events reuse one entity object
   * per id. Each map is filled by its initial-response handler and kept in step by its update
   * handler.
   */
  private Map<String, BoardUser> membersMap;
  private Map<String, BoardUser> teamsMap;
  private Map<String, SessionRoster> waitingUsersMap;
  private Map<String, BinderTransaction> transactionsMap;
  /**
   * The only cache created at its declaration; the other four are created in the constructor.
   */
  private Map<String, KeyValue> tagsMap = new HashMap<>();
  private SyncState binderState;
  private LoadListener workflowCallback;
  /**
   * Insertion-ordered, so update pushes reach listeners in the order they joined. Adding the same
   * listener twice keeps one entry.
   */
  private final LinkedHashSet<RepositoryListener<BoardUser>> requestingUsersListeners =
      new LinkedHashSet<>();


  /**
   * Starts with an empty entity; openBinder or loadAccount later gives it an object id.
   */
  public BinderInteractor2() {
    this(new BinderEntity());
  }

  public BinderInteractor2(BinderEntity entity) {
    // The client is taken from SdkManager once here and used for every request this instance
    // sends.
    client = SdkManager.getSdk();
    binder = entity;

    // A null entity is replaced, so the fields and methods below can read binder without first
    // checking it.
    if (binder == null){
      binder = new BinderEntity();
    }
    membersMap = new HashMap<>();
    teamsMap = new HashMap<>();
    waitingUsersMap = new HashMap<>();
    transactionsMap = new HashMap<>();
  }

  /**
   * For a user board of type 1, the answer comes from the entity's vendor recording type: any
   * value other than "none", null included, gives true. Every other board, and a missing user
   * board, asks the client to validate the auto_recording setting for this board id.
   */
  @Override
  public boolean hasPendingUpdates() {
    UserBinder userBinder = binder.getUserBoard();
    if(userBinder != null && userBinder.getBoardType() == 1) {
      return !TextUtils.equals(binder.getVendorRecordingType(), "none");
    }
    return client.validate(binder.getObjectId(), "", "auto_recording");
  }

  /**
   * Asks the server to make a signature file from doc. copy_annotations is always sent, while
   * new_file_name is sent only when filename is non-empty, so a null or empty name leaves the
   * server to choose one.
   */
  @Override
  public void createSignatureFile(Document2 doc, boolean copy_annotations, String filename, Callback<SignatureFile> callback) {
    ApiRequest req = new ApiRequest("CREATE_BOARD_SIGNATURE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("original_file", doc.getId());
    req.addDataItem("copy_annotations", copy_annotations);
    if (!TextUtils.isEmpty(filename)) {
      req.addDataItem("new_file_name", filename);
    }
    Log.i(TAG, "createSignatureFile: req={}", req);
    client.startRequestAsync(req, (resp, id) -> handleSignatureFileResponse(callback, resp, id));
  }

  /**
   * On success the callback receives a SignatureFile holding the returned signature_id and this
   * board's id, or null when the response has no content. On failure it receives the server's
   * error code and message. A null callback is skipped in both branches.
   */
  private void handleSignatureFileResponse(Callback<SignatureFile> callback, ApiResponse resp,
                                           String requestId) {
    if (resp.getStatus() == SUCCESS) {
      SignatureFile sigFile = null;
      ResponseData data = resp.getContent();
      if (data != null) {
        sigFile = new SignatureFile();
        sigFile.setId(data.getString("signature_id"));
        sigFile.setObjectId(binder.getObjectId());
      }

      if (callback != null) {
        callback.onSuccess(sigFile);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Returns true unless the caller's own board user is limited-access or an owner delegate. A null
   * entity or a null self user counts as neither and gives true; a self user whose
   * isOwnerDelegate() is true gives false.
   */
  private boolean isMembershipAllowed() {
    final BoardUser self;
    boolean isLimitedAccess = false;
    boolean isOwnerDelegate = false;
    boolean result, flag1, flag2;

    if (binder != null) {
      self = binder.getSelfBoardUser();

      isLimitedAccess = self != null && self.isLimitedAccess();
      isOwnerDelegate = self != null && self.isOwnerDelegate();
    }

    flag1 = isLimitedAccess;
    flag2 = isOwnerDelegate;

    result = !(flag1 || flag2);

    return result;
  }

  /**
   * When isMembershipAllowed() is true, the org capabilities are fetched first. If they report
   * has_board_owner_delegate as true, each invitee is sent in its own request through
   * sendSeparatedInvites2; otherwise all invitees go in one request through sendInvites2. A failed
   * capability fetch, a reply without that key, or a caller for whom isMembershipAllowed() is
   * false all take the single-request path, so the invite is sent one way or the other.
   */
  @Override
  public void inviteMembers3(InviteesVO invitees, int accessType, String code, boolean emailOff, boolean inviteDirectly, boolean outOfOffice, Callback<Void> c) {
    if (isMembershipAllowed()) {
      fetchOwnerCap(new Callback<Map<String, Object>>() {
        @Override
        public void onSuccess(Map<String, Object> response) {
          Log.i(TAG, "fetchOwnerCap: completed");
          if (response != null && response.containsKey("has_board_owner_delegate")) {
            // The next line unboxes this value, so the entry must hold a Boolean for the branch
            // below to be reached.
            Boolean value = (Boolean) response.get("has_board_owner_delegate");
            boolean hasDelegate = value;
            Log.i(TAG, "fetchOwnerCap: value={}", value);
            if (hasDelegate) {  // Has the board owner delegate
              BinderInteractor2.this.sendSeparatedInvites2(invitees, accessType, code, emailOff, inviteDirectly, outOfOffice, c);
            } else {
              BinderInteractor2.this.sendInvites2(invitees, accessType, code, emailOff, inviteDirectly, outOfOffice, c);
            }
          } else {
            BinderInteractor2.this.sendInvites2(invitees, accessType, code, emailOff, inviteDirectly, outOfOffice, c);
          }
        }

        @Override
        public void onError3(int errorCode, String errorMsg) {
          Log.e(TAG, "fetchOwnerCap: errorCode={}, message={}", errorCode, errorMsg);
          BinderInteractor2.this.sendInvites2(invitees, accessType, code, emailOff, inviteDirectly, outOfOffice, c);
        }
      });
    } else {
      sendInvites2(invitees, accessType, code, emailOff, inviteDirectly, outOfOffice, c);
    }
  }

  /**
   * Builds one BOARD_INVITE that carries every kind of invitee at once. Each id list is added only
   * when non-empty, while access_type and is_out_of_office_backup_user are always present. The
   * member flag is set only when the client reports the caller as a member of this board.
   */
  private void sendInvites2(InviteesVO invitees, int accessType, String code, boolean emailOff,
                            boolean inviteDirectly, boolean outOfOffice, Callback<Void> c) {
    Log.i(TAG, "sendInvites()");

    ApiRequest req = new ApiRequest("BOARD_INVITE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (client.isMember(binder.getObjectId())) {
      req.setMember(true);
    }
    req.addDataItem("access_type", accessType);

    List<String> emails = invitees.getEmails();
    if (emails != null && !emails.isEmpty()) {
      req.addDataItem("emails", emails);
    }
    List<String> userIds = invitees.getUserIds();
    if (userIds != null && !userIds.isEmpty()) {
      req.addDataItem("user_ids", userIds);
    }
    List<String> uniqueIds = invitees.getUniqueIds();
    if (uniqueIds != null && !uniqueIds.isEmpty()) {
      req.addDataItem("unique_ids", uniqueIds);
    }
    List<String> teamIds = invitees.getTeamIds();
    if (teamIds != null && !teamIds.isEmpty()) {
      req.addDataItem("team_ids", teamIds);
    }

    if (!TextUtils.isEmpty(code)) {
      req.addDataItem("message", code);
    }
    req.addDataItem("is_out_of_office_backup_user", outOfOffice);

    // Each org key becomes its own {org_id, unique_ids} object. For example, {"o1":[u1,u2],
    // "o2":[u3]} becomes two entries in cross_org_unique_ids, in the map's iteration order.
    Map<String, List<String>> crossOrgIds = invitees.getCrossOrgUniqueIds();
    if (crossOrgIds != null && !crossOrgIds.isEmpty()) {
      List<Map<String, Object>> crossOrgUniqueIds = new ArrayList<>();
      for (String key : crossOrgIds.keySet()) {
        Map<String, Object> orgId2UniqueIdMap = new HashMap<>();
        orgId2UniqueIdMap.put("org_id", key);
        orgId2UniqueIdMap.put("unique_ids", crossOrgIds.get(key));
        crossOrgUniqueIds.add(orgId2UniqueIdMap);
      }
      req.addDataItem("cross_org_unique_ids", crossOrgUniqueIds);
    }

    // email_off and invite_directly are request params, not data items, unlike the flags above.
    req.addParam("email_off", emailOff);
    req.addParam("invite_directly", inviteDirectly);

    Log.i(TAG, "sendInvites(), request={}", req);
    client.startRequestAsync(req, (resp, id) -> handleSendInvitesResponse(c, resp, id));
  }

  /**
   * Sends one BOARD_INVITE per invitee in the order emails, user ids, unique ids, team ids, then
   * cross-org ids. Each request is built by sendInvite2 with a one-element list in one slot and
   * null in the others. The same callback is handed to every request, so 2 emails and 1 team id
   * make 3 requests and up to 3 onSuccess or onError3 calls. With no invitees nothing is sent and
   * the callback is never called.
   */
  private void sendSeparatedInvites2(InviteesVO invitees, int accessType, String code,
                                     boolean emailOff, boolean inviteDirectly, boolean outOfOffice,
                                     Callback<Void> c) {
    Log.i(TAG, "sendSeparatedInvites()");

    List<String> emails = invitees.getEmails();
    if (emails != null && !emails.isEmpty()) {
      for (String email : emails) {
        sendInvite2(Arrays.asList(email), null, null, null, null,
                    accessType, code, emailOff, inviteDirectly, outOfOffice, c);
      }
    }

    List<String> userIds = invitees.getUserIds();
    if (userIds != null && !userIds.isEmpty()) {
      for (String userId : userIds) {
        sendInvite2(null, Arrays.asList(userId), null, null, null,
                    accessType, code, emailOff, inviteDirectly, outOfOffice, c);
      }
    }

    List<String> uniqueIds = invitees.getUniqueIds();
    if (uniqueIds != null && !uniqueIds.isEmpty()) {
      for (String uniqueId : uniqueIds) {
        sendInvite2(null, null, Arrays.asList(uniqueId), null, null,
                    accessType, code, emailOff, inviteDirectly, outOfOffice, c);
      }
    }

    List<String> teamIds = invitees.getTeamIds();
    if (teamIds != null && !teamIds.isEmpty()) {
      for (String teamId : teamIds) {
        sendInvite2(null, null, null, Arrays.asList(teamId), null,
                    accessType, code, emailOff, inviteDirectly, outOfOffice, c);
      }
    }

    // Cross-org ids are split down to single unique ids: {"o1":[u1,u2]} sends two requests, each
    // with a one-entry cross_org_unique_ids list naming o1 and one id. Orgs whose list is null or
    // empty are skipped without a request.
    Map<String, List<String>> crossOrgIds = invitees.getCrossOrgUniqueIds();
    if (crossOrgIds != null && !crossOrgIds.isEmpty()) {
      Set<String> orgIds = crossOrgIds.keySet();
      for (String orgId : orgIds) {
        List<String> uniqueIds2 = crossOrgIds.get(orgId);
        if (uniqueIds2 == null || uniqueIds2.isEmpty()) {
          continue;
        }
        for (String uniqueId : uniqueIds2) {
          List<Map<String, Object>> crossOrgUniqueIds = new ArrayList<>();
          Map<String, Object> orgId2uniqueIdsMap = new HashMap<>();
          orgId2uniqueIdsMap.put("org_id", orgId);
          orgId2uniqueIdsMap.put("unique_ids", Arrays.asList(uniqueId));
          crossOrgUniqueIds.add(orgId2uniqueIdsMap);
          sendInvite2(null, null, null, null, crossOrgUniqueIds,
                      accessType, code, emailOff, inviteDirectly, outOfOffice, c);
        }
      }
    }
  }

  /**
   * Same request shape as sendInvites2, but it takes lists that are already split. Each null or
   * empty list is left out, and crossOrg is passed through exactly as built by the caller.
   */
  private void sendInvite2(List<String> emails, List<String> userIds, List<String> uniqueIds,
                           List<String> teamIds, List<Map<String, Object>> crossOrg,
                           int accessType, String code,
                           boolean emailOff, boolean inviteDirectly, boolean outOfOffice, Callback<Void> c) {
    Log.i(TAG, "sendInvite()");

    ApiRequest req = new ApiRequest("BOARD_INVITE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (client.isMember(binder.getObjectId())) {
      req.setMember(true);
    }
    req.addDataItem("access_type", accessType);

    if (emails != null && !emails.isEmpty()) {
      req.addDataItem("emails", emails);
    }
    if (userIds != null && !userIds.isEmpty()) {
      req.addDataItem("user_ids", userIds);
    }
    if (uniqueIds != null && !uniqueIds.isEmpty()) {
      req.addDataItem("unique_ids", uniqueIds);
    }
    if (teamIds != null && !teamIds.isEmpty()) {
      req.addDataItem("team_ids", teamIds);
    }

    if (!TextUtils.isEmpty(code)) {
      req.addDataItem("message", code);
    }

    if (crossOrg != null && !crossOrg.isEmpty()) {
      req.addDataItem("cross_org_unique_ids", crossOrg);
    }

    req.addDataItem("is_out_of_office_backup_user", outOfOffice);
    req.addParam("email_off", emailOff);
    req.addParam("invite_directly", inviteDirectly);

    Log.i(TAG, "sendInvite(), request={}", req);
    client.startRequestAsync(req, (resp, id) -> handleSendInviteResponse(c, resp, id));
  }

  /**
   * Reports the new invite_code from a successful response, or null when the response has no
   * content. The response is logged before the callback check, so it appears in the log even when
   * no one listens.
   */
  private static void handleInviteCodeResponse(Callback<String> callback, ApiResponse resp,
                                               String requestId) {
    Log.d(TAG, "resetInviteCode, resp={}", resp);
    if (callback == null) {
      return;
    }
    if (!resp.isSuccess()) {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      return;
    }

    ResponseData data = resp.getContent();
    String inviteCode = data != null ? data.getString("invite_code") : null;
    callback.onSuccess(inviteCode);
  }

  /**
   * Opens the board by id with no domain and no access token, so the SUBSCRIBE_BOARD request
   * carries neither.
   */
  @Override
  public void loadAccount(String binderId, Callback<SyncState> callback) {
    openBinder(binderId, null, null, callback);
  }

  /**
   * Unlike most requests here, the object id is the signed-in user's id, and this board goes in as
   * board_id using the entity id rather than the object id.
   */
  public void updateDismissedTime(long dismissedTime, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("DISMISS_MEET");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(client.getUserId());
    req.addDataItem("board_id", binder.getEntityId());
    req.addDataItem("dismissed_time", dismissedTime);

    Log.d(TAG, "updateDismissedTime(), request={}", req);
    client.startRequestAsync(req, (resp, requestId) ->
        handleUpdateDismissedTimeResponse(callback, resp, requestId));
  }

  /**
   * On each side a user id wins over a team id: with fromUserId "u1" and fromTeamId "t1", only
   * from_user is sent. When both ids on a side are empty, that side is left out of the request.
   */
  @Override
  public void reassignActions(String fromUserId, String toUserId, String fromTeamId, String toTeamId,
                            Callback<Void> callback) {
    ApiRequest req = new ApiRequest("TRANSFER_ACTIONS");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (!TextUtils.isEmpty(fromUserId)) {
      req.addDataItem("from_user", fromUserId);
    } else if (!TextUtils.isEmpty(fromTeamId)) {
      req.addDataItem("from_team", fromTeamId);
    }

    if (!TextUtils.isEmpty(toUserId)) {
      req.addDataItem("to_user", toUserId);
    } else if (!TextUtils.isEmpty(toTeamId)) {
      req.addDataItem("to_team", toTeamId);
    }

    Log.d(TAG, "reassignActions(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> {
      handleReassignActionsResponse(callback, resp, requestId);
    });
  }

  /**
   * Sends the token item ids with the member_only flag. The callback learns only success or
   * failure, through handleViewTokenUpdateResponse.
   */
  public void updateViewToken(List<String> tokens, final boolean enabled,
                              Callback<Void> callback) {
    ApiRequest req = new ApiRequest("UPDATE_BOARD_VIEW_TOKEN");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("view_token_item_ids", tokens);
    req.addDataItem("member_only", enabled);
    req.addParam("supress_feed", Boolean.TRUE);

    Log.d(TAG, "updateViewToken(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> {
      handleViewTokenUpdateResponse(callback, resp, requestId);
    });
  }

  /**
   * A one-shot member fetch with the flag set to true. Through handleMembersResponse2, membersMap
   * is cleared and rebuilt without user type 100 entries, and the callback receives the same set.
   */
  @Override
  public void loadBinderItems(Callback<List<BoardUser>> callback) {
    retrieveMembers(true, callback);
  }

  /**
   * toTeamId is sent under the type key next to user_id; both are added even when null.
   */
  @Override
  public void resendInvitation(String toUserId, String toTeamId, Callback<Void> callback) {
    Log.i(TAG, "resendInvitation()");

    String requestId = UUID.randomUUID().toString();
    ApiRequest req = new ApiRequest("RESEND_INVITATION_EMAIL_SMS");
    req.setRequestId(requestId);
    req.setObjectId(binder.getObjectId());

    req.addDataItem("user_id", toUserId);
    req.addDataItem("type", toTeamId);

    Log.i(TAG, "resendInvitation(), request={}", req);
    client.startRequestAsync(req, (resp, id) -> handleResendInvitationResponse(callback, resp, id));
  }

  /**
   * Targets doc as the request item. The name and order number are each sent only when non-empty,
   * and sign_by_order is always sent.
   */
  @Override
  public void updateSignatureFile(Document2 doc, String account, String id, boolean isDirect, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.setItemId(doc.getId());
    if (!TextUtils.isEmpty(account)) {
      req.addDataItem("name", account);
    }
    if (!TextUtils.isEmpty(id)) {
      req.addDataItem("order_number", id);
    }
    req.addDataItem("sign_by_order", isDirect);

    Log.i(TAG, "updateSignatureFile: req={}", req);
    client.startRequestAsync(req, (resp, id2) ->
        handleUpdateSignatureResponse(callback, resp, id2));
  }

  /**
   * Opens the board named by the user board's board id. An empty id ends in openBinder's 404 error
   * without a request.
   */
  @Override
  public void loadUserBinder(UserBinder userBinder, Callback<SyncState> callback) {
    String binderId = userBinder.getBoardId();
    openBinder(binderId, null, null, callback);
  }

  @Override
  public BinderEntity getBinderInfo() {
    return binder;
  }

  /**
   * Collects roster ids in the list's order and sends them with the numeric value of state. An
   * empty list still sends a request naming no users.
   */
  @Override
  public void setWaitingRoomUserStatus(List<SessionRoster> users, ApprovalStatus state, Callback<Void> callback) {
    List<String> userIds = new ArrayList<>(users.size());

    for (SessionRoster roster : users) {
      userIds.add(roster.getId());
    }

    ApiRequest req = new ApiRequest("UPDATE_WAITING_USER");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("waiting_user_status", state.getValue());
    req.addDataItem("waiting_users", userIds);
    Log.d(TAG, "setWaitingRoomUserStatus: req={}", req);
    client.startRequestAsync(req, (resp, id) -> handleWaitingUserStatusResponse(callback, resp, id));
  }

  /**
   * Hands the flag straight to the client, keyed by this board's id; no request is sent and
   * nothing is reported back.
   */
  @Override
  public void setOffline(boolean offline) {
    client.setOption(binder.getObjectId(), offline);
  }

  /**
   * The reason argument is sent under the jwt key only when non-empty. doc must be a
   * SignatureFile, because the success handler casts it before checking whether it is pending.
   */
  @Override
  public void submitSignatureFile(Document2 doc, String reason, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
    req.setRequestId(UUID.randomUUID().toString());
    req.setItemId(doc.getId());
    req.setObjectId(binder.getObjectId());
    if (!TextUtils.isEmpty(reason)) {
      req.addDataItem("jwt", reason);
    }
    // The request carries the signing token, so only the file id is logged
    Log.i(TAG, "submitSignatureFile: fileId={}", doc.getId());
    client.startRequestAsync(req, (resp, id) -> handleSubmitSignatureResponse(callback, doc, resp, id));
  }

  /**
   * One-shot team fetch. Its response goes through the same handler as the teams subscription, so
   * it replaces teamsMap. With no entity nothing is sent and the callback is never called.
   */
  @Override
  public void retrieveTeams(Callback<List<BoardUser>> callback) {
    if (binder == null) {
      Log.w(TAG, "retrieveTeams(), <mBinder> cannot be null!");
      return;
    }

    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "teams");

    Log.i(TAG, "retrieveTeams(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleTeamsResponse2(resp, callback));
  }

  /**
   * Always asks for parallel processing and sets supress_feed as a param; name and description are
   * sent only when non-empty. On success the result comes from the entity's last workflow, not
   * from this response.
   */
  @Override
  public void createWorkflow(String title, String reason, Callback<Workflow> callback) {
    Log.d(TAG, "createWorkflow: name={}, description={}", title, reason);
    ApiRequest request = new ApiRequest("CREATE_WORKFLOW");
    request.setRequestId(UUID.randomUUID().toString());
    request.setObjectId(binder.getObjectId());
    if (!TextUtils.isEmpty(title)) {
      request.addDataItem("name", title);
    }
    if (!TextUtils.isEmpty(reason)) {
      request.addDataItem("description", reason);
    }
    request.addDataItem("process_in_parallel", Boolean.TRUE);
    request.addParam("supress_feed", Boolean.TRUE);
    Log.d(TAG, "createWorkflow, req={}", request);
    client.startRequestAsync(request, (resp, id) -> handleCreateWorkflowResponse(callback, resp, id));
  }

  /**
   * The position is sent as requesting_user_status, and generateFeed is passed unchanged as the
   * supress_feed param.
   */
  @Override
  public void updateRequestingUserStatus(BoardUser user, int position, boolean generateFeed,
                              Callback<Void> callback) {
    ApiRequest request = new ApiRequest("UPDATE_REQUESTING_USER");
    request.setRequestId(UUID.randomUUID().toString());
    request.setObjectId(binder.getObjectId());
    request.addDataItem("requesting_user_item_id", user.getId());
    request.addDataItem("requesting_user_status", position);
    request.addParam("supress_feed", generateFeed);

    Log.d(TAG, "updateRequestingUserStatus(), req={}", request);
    client.startRequestAsync(request, (resp, requestId) ->
        handleRequestingUserStatusResponse(callback, resp, requestId));
  }

  /**
   * A null item fails at once with 404 and sends nothing. The sequence is read before sending, so
   * the event posted after success carries the value the item had when the request was made.
   */
  @Override
  public void deleteTodo(BoardItem item, Callback<Void> callback) {
    if (item == null) {
      Log.w(TAG, "deleteTodo: cannot delete null to-do!");
      if (callback != null) {
        callback.onError3(404, "no to-do object");
      }
      return;
    }
    ApiRequest req = new ApiRequest("PURE_FLOW_REQUEST_DELETE");
    req.setRequestId(UUID.randomUUID().toString());
    req.addDataItem("item_id", item.getId());
    req.setObjectId(binder.getObjectId());
    final long todoSequence = item.getSequence();

    Log.i(TAG, "deleteTodo(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleDeleteTodoResponse(callback,
        todoSequence, resp, requestId));
  }

  /**
   * Expels a single board user by id; removeMembers is the batch form for users and teams.
   */
  @Override
  public void removeMember(BoardUser item, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_EXPEL_USER");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());

    req.addDataItem("user_id", item.getId());
    Log.i(TAG, "removeMember(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) ->
        handleRemoveMemberResponse(callback, resp, requestId));
  }

  /**
   * The reason is sent as message only when non-empty. On success an event is posted with the
   * document's sequence, read when the response arrives.
   */
  @Override
  public void declineSignatureFile(Document2 doc, String reason, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("DECLINE_SIGNATURE_ELEMENTS");
    req.setRequestId(UUID.randomUUID().toString());
    req.setItemId(doc.getId());
    req.setObjectId(binder.getObjectId());
    if (!TextUtils.isEmpty(reason)) {
      req.addDataItem("message", reason);
    }
    Log.i(TAG, "declineSignatureFile: req={}", req);
    client.startRequestAsync(req, (resp, id) -> handleDeclineSignatureResponse(callback, doc, resp, id));
  }

  @Override
  public String getBinderId() {
    return binder.getEmailAddress();
  }

  /**
   * Asks for the RSVP status of the given user ids. userboard_id is added only when a user board
   * is given, and ignore_dismiss is always sent.
   */
  @Override
  public void retrieveMembersRSVPStatus(UserBinder board, List<String> ids, boolean ignoreDismiss, Callback<Map<String, Integer>> callback) {
    ApiRequest req = new ApiRequest("QUERY_RSVP_STATUS");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("ignore_dismiss", ignoreDismiss);
    req.addDataItem("user_ids", ids);
    if (board != null) {
      req.addDataItem("userboard_id", board.getId());
    }

    Log.d(TAG, "retrieveMembersRSVPStatus(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleRsvpStatusResponse(callback, resp, requestId));
  }

  /**
   * A null resource or an empty invitee list returns before anything is sent, and the callback is
   * not called in either case.
   */
  @Override
  public void emailPublicViewUrl(Resource resource, List<String> invitees,
                         String message, Callback<Void> callback) {
    if (resource == null) {
      Log.w(TAG, "emailPublicViewUrl(), no resource!");
      return;
    }

    if (invitees == null || invitees.isEmpty()) {
      Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
      return;
    }

    ApiRequest req = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("resource_id", resource.getId());
    req.addDataItem("emails", invitees);
    if (!TextUtils.isEmpty(message)) {
      req.addDataItem("message", message);
    }
    Log.i(TAG, "emailPublicViewUrl(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleEmailPublicUrlResponse(callback, resp, requestId));
  }

  /**
   * Unlike updateRequestingUserStatus, supress_feed goes in as a data item here. Success is
   * reported only when the reply carries group_user_item_id.
   */
  @Override
  public void inviteRequestingUser(BoardUser user, boolean asClient, Callback<BizGroupMember> callback) {
    ApiRequest req = new ApiRequest("INVITE_REQUESTING_USER");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("requesting_user_item_id", user.getId());
    req.addDataItem("invite_as_client", asClient);
    req.addDataItem("supress_feed", Boolean.TRUE);
    Log.d(TAG, "inviteRequestingUser(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleInviteRequestingUserResponse(callback, resp, requestId));
  }

  /**
   * Sets the single listener for teams-subscription pushes from handleTeamsUpdate2; a later call
   * replaces it, and clearListeners leaves it set.
   */
  @Override
  public void addItemListener(ItemListener listener) {
    teamsCallback = listener;
  }

  /**
   * Starts or restarts the members subscription with the flag false, so no user type is filtered
   * out of membersMap or the updates.
   */
  @Override
  public void loadPendingItems(Callback<List<BoardUser>> callback) {
    subscribeMembers(false, callback);
  }

  /**
   * A null resource returns without calling request. Otherwise the three URLs from the reply are
   * passed on together.
   */
  @Override
  public void fetchPublicViewUrl(Resource item, RecordingUrlRequest request) {
    if (item == null) {
      Log.w(TAG, "fetchPublicViewUrl(), <resource> is null");
      return;
    }

    ApiRequest req = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("resource_id", item.getId());
    req.addParam("supress_feed", Boolean.TRUE);
    Log.i(TAG, "fetchPublicViewUrl(), req={}", req);
    client.startRequestAsync(req, new BinderService.RequestCallback() {
      // BinderService.RequestCallback delivers every response through onError, so success and
      // failure are told apart by the status check below.
      @Override
      public void onError(ApiResponse resp, String reqId) {
        if (resp.getStatus() == SUCCESS) {
          ResponseData data = resp.getContent();
          String url = null;
          String previewUrl = null;
          String downloadUrl = null;
          // A successful reply with no content still counts as success, with all three URLs null.
          if (data != null) {
            url = data.getString("url");
            previewUrl = data.getString("picture_url");
            downloadUrl = data.getString("download_url");
          }
          if (request != null) {
            request.onSuccess(url, previewUrl, downloadUrl);
          }
        } else {
          if (request != null) {
            request.onError(resp.getErrorCode(), resp.getErrorMessage());
          }
        }
      }
    });
  }

  /**
   * Expels users and teams in one request. Each list is added only when non-empty, so two empty
   * lists still send a request that names no one.
   */
  @Override
  public void removeMembers(List<String> members, List<String> teams, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_EXPEL_USER");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (members != null && !members.isEmpty()) {
      req.addDataItem("user_ids", members);
    }
    if (teams != null && !teams.isEmpty()) {
      req.addDataItem("team_ids", teams);
    }

    Log.i(TAG, "removeMember(), req={}", req);
    client.startRequestAsync(req, new BinderService.RequestCallback() {
      @Override
      public void onError(ApiResponse resp, String requestId) {
        if (resp.getStatus() == SUCCESS) {
          if (callback != null) {
            callback.onSuccess(null);
          }
        } else {
          if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
          }
        }
      }
    });
  }

  @Override
  public UserBinder getUserBinder() {
    if (binder == null) {
      return null;
    }
    return binder.getUserBoard();
  }

  /**
   * Sets the single listener for waiting-user pushes from handleWaitingUsersUpdate2;
   * clearListeners resets it to null.
   */
  @Override
  public void addPageListener(PageListener listener) {
    waitingUsersCallback = listener;
  }

  /**
   * No object id is set here: memberId is sent as meet_key, type as name and status as email, the
   * last two only when non-empty.
   */
  @Override
  public void createWaitingRoomUserWithSessionCode(String memberId, String type, String status, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("CREATE_WAITING_USER");
    req.setRequestId(UUID.randomUUID().toString());
    req.addDataItem("meet_key", memberId);
    if (!TextUtils.isEmpty(type)){
      req.addDataItem("name", type);
    }
    if (!TextUtils.isEmpty(status)){
      req.addDataItem("email", status);
    }

    Log.d(TAG, "createWaitingRoomUserWithSessionCode() req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleCreateWaitingUserResponse(callback, resp, requestId));
  }

  /**
   * Invites by user id with a fixed access type of 200. Unlike the InviteesVO paths, it also sends
   * sms_off, and the id list is added even when empty or null.
   */
  @Override
  public void inviteMembers(List<String> userIds, boolean emailOff, boolean smsOff, boolean inviteDirectly, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_INVITE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (client.isMember(binder.getObjectId())) {
      req.setMember(true);
    }

    req.addDataItem("access_type", 200);
    req.addDataItem("user_ids", userIds);

    req.addParam("email_off", emailOff);
    req.addParam("sms_off", smsOff);
    req.addParam("invite_directly", inviteDirectly);

    Log.d(TAG, "inviteMembers(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> {
      handleInviteMembersResponse(callback, resp, requestId);
    });
  }

  /**
   * The first argument becomes the request's object id. type is sent as name and status as email,
   * each only when non-empty.
   */
  @Override
  public void createWaitingRoomUser(String name, String type, String status, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("CREATE_WAITING_USER");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(name);

    if (!TextUtils.isEmpty(type)){
      req.addDataItem("name", type);
    }

    if (!TextUtils.isEmpty(status)){
      req.addDataItem("email", status);
    }

    Log.d(TAG, "createWaitingRoomUser() req={}", req);
    client.startRequestAsync(req, new BinderService.RequestCallback() {
      @Override
      public void onError(ApiResponse resp, String reqId) {
        if (resp.getStatus() == SUCCESS) {
          if (callback != null) {
            callback.onSuccess(null);
          }
        } else {
          if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
          }
        }
      }
    });
  }

  /**
   * Sends UPDATE_BOARD with only a description, turning null into an empty string so the field is
   * always present.
   */
  @Override
  public void joinBinder(String description, Callback<Void> callback) {
    String desc = description == null ? "" : description;
    String id = UUID.randomUUID().toString();
    ApiRequest req = new ApiRequest("UPDATE_BOARD");
    req.setObjectId(binder.getObjectId());
    req.setRequestId(id);
    req.addDataItem("description", desc);
    Log.i(TAG, "updateDescription(), request={}", req);
    client.startRequestAsync(req, (resp, reqId) -> handleUpdateDescriptionResponse(callback, resp, reqId));
  }

  /**
   * Joins the requesting-users subscription. If one is already running, the listener is added and,
   * only when it was not yet present, handed getItems(): a list that the one-shot request's
   * response handler appends to. Otherwise the listener is added and a new subscription is
   * started. That subscription's initial result goes only to the listener that started it, while
   * later pushes reach every listener in the set.
   */
  @Override
  public void subscribeItems(RepositoryListener<BoardUser> listener) {
    if (!TextUtils.isEmpty(requestingUsersRequestId)) {
      if (requestingUsersListeners.add(listener)) {
        listener.onItemsLoaded(getItems());
      }
      return;
    }
    requestingUsersListeners.add(listener);
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    requestingUsersRequestId = UUID.randomUUID().toString();
    client.fetchData(requestingUsersRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String requestId) {
        Log.d(TAG, "subscribeRequestingUsers(), resp={}", resp);
        // Pushes without success, content or a non-empty requesting_users list are dropped without
        // telling any listener.
        if (resp == null || !resp.isSuccess()) {
          return;
        }

        ResponseData data = resp.getContent();
        if (data == null) {
          return;
        }

        List<ResponseData> dataList = data.getList("requesting_users");
        if (CollectionUtils.isEmpty(dataList)) {
          return;
        }

        List<BoardUser> added = new ArrayList<>();
        List<BoardUser> updated = new ArrayList<>();
        List<BoardUser> deleted = new ArrayList<>();
        // Each entry becomes a fresh BoardUser; entries with an operation other than ADD, UPDATE
        // or DELETE are ignored. No map is kept for requesting users.
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          BoardUser user = new BoardUser(binder.getObjectId(), id);
          String operation = responseData.getString("operation");
          if ("ADD".equals(operation)) {
            added.add(user);
          } else if ("UPDATE".equals(operation)) {
            updated.add(user);
          } else if ("DELETE".equals(operation)) {
            deleted.add(user);
          }
        }
        // Each listener gets its own copy of each non-empty batch, so a listener that changes its
        // list does not affect the next one.
        for (RepositoryListener<BoardUser> repositoryListener : requestingUsersListeners) {
          if (!added.isEmpty()) {
            repositoryListener.onCreated(new ArrayList<>(added));
          }
          if (!updated.isEmpty()) {
            repositoryListener.onUpdated(new ArrayList<>(updated));
          }
          if (!deleted.isEmpty()) {
            repositoryListener.onDeleted(new ArrayList<>(deleted));
          }
        }
      }

      @Override
      public void onResponse(ApiResponse resp, String requestId) {
        Log.d(TAG, "subscribeRequestingUsers(), exe resp={}", resp);
        if (resp == null) {
          return;
        }
        if (resp.isSuccess()) {
          listener.onItemsLoaded(parseRequestingUsers(resp, binder.getObjectId()));
        }
      }
    });

    // The handler above is registered under this id before the request is sent with the same id.
    req.setRequestId(requestingUsersRequestId);
    req.setObjectId(binder.getObjectId());
    req.setSubscribe(true);
    req.addDataItem("property", "requesting_users");
    Log.d(TAG, "subscribeRequestingUsers(), req={}", req);

    client.setLoginRequest(req);
  }

  /**
   * Delegates to resendInvite with inviteDirectly false, which ends in inviteMembers3 with
   * outOfOffice false.
   */
  @Override
  public void inviteGuests(InviteesVO invitees, int accessLevel, String code, boolean sendMail, Callback<Void> callback) {
    resendInvite(invitees, accessLevel, code, sendMail, false, callback);
  }

  /**
   * Looks up the capabilities of one org and reports them as a map. The org is the owner's user
   * group when the owner has an id. Otherwise it is the single distinct group among the filtered
   * members, with a null group counted as "". Members in groups A, A and null give {A, ""}, two
   * values, so no org is chosen and the call fails with 404. Members in A and A give A. Members
   * whose groups are all null give "", which also fails with 404.
   */
  @Override
  public void fetchOwnerCap(Callback<Map<String, Object>> callback) {
    if (binder == null) {
      Log.w(TAG, "fetchOwnerCap: no binder object");
      if (callback != null) {
        callback.onError3(404, "No binder object");
      }
      return;
    }

    String orgId = null;
    BoardUser owner = binder.getOwner();
    if (owner != null && !TextUtils.isEmpty(owner.getId())) {
      orgId = owner.getUserGroupId();
    } else {
      List<String> allOrgIds = new ArrayList<>();
      List<BoardUser> users = binder.getFilteredMembers(true);
      String emptyOrgId = "";
      if (users != null) {
        for (BoardUser user : users) {
          String userGroupId = user.getUserGroupId();
          if (userGroupId == null) {
            userGroupId = emptyOrgId;
          }
          if (!allOrgIds.contains(userGroupId)) {
            allOrgIds.add(userGroupId);
          }
        }
      }

      if (allOrgIds.size() == 1) {
        orgId = allOrgIds.get(0);
      }
    }

    Log.i(TAG, "fetchOwnerCap: orgId={}", orgId);
    if (!TextUtils.isEmpty(orgId)) {
      // A fresh map per call; handleOwnerCapResponse fills it and hands it to the callback, so
      // callers never share one result map.
      Map<String, Object> data = new HashMap<>();
      String id = UUID.randomUUID().toString();
      ApiRequest req = new ApiRequest("GET_ORG_GROUP_CAP");
      req.setRequestId(id);
      req.setObjectId(client.getUserId());
      req.addDataItem("group_id", orgId);
      Log.i(TAG, "fetchOrgCap: req={}", req);
      client.startRequestAsync(req, (resp, requestId) ->
          handleOwnerCapResponse(data, callback, resp, requestId));
    } else {
      Log.w(TAG, "fetchOwnerCap: no binder owner");
      if (callback != null) {
        callback.onError3(404, "No binder owner");
      }
    }
  }

  /**
   * Single combined BOARD_INVITE built from lists the caller has already prepared. Empty or null
   * lists are left out, and unlike the InviteesVO paths it adds the is_meet param and never sends
   * is_out_of_office_backup_user.
   */
  @Override
  public void updateBinderMembers(List<String> emails, List<String> userIds, List<String> uniqueIds,
                                  List<String> teamIds, List<Map<String, Object>> crossOrgIds,
                                  int accessType, String message, boolean emailOff, boolean inviteDirectly,
                                  boolean isMeet, Callback<Void> callback) {
    Log.i(TAG, "sendInvite()");

    ApiRequest req = new ApiRequest("BOARD_INVITE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (client.isMember(binder.getObjectId())) {
      req.setMember(true);
    }
    req.addDataItem("access_type", accessType);

    if (emails != null && !emails.isEmpty()) {
      req.addDataItem("emails", emails);
    }
    if (userIds != null && !userIds.isEmpty()) {
      req.addDataItem("user_ids", userIds);
    }
    if (uniqueIds != null && !uniqueIds.isEmpty()) {
      req.addDataItem("unique_ids", uniqueIds);
    }
    if (teamIds != null && !teamIds.isEmpty()) {
      req.addDataItem("team_ids", teamIds);
    }

    if (!TextUtils.isEmpty(message)) {
      req.addDataItem("message", message);
    }

    if (crossOrgIds != null && !crossOrgIds.isEmpty()) {
      req.addDataItem("cross_org_unique_ids", crossOrgIds);
    }

    req.addParam("email_off", emailOff);
    req.addParam("invite_directly", inviteDirectly);
    req.addParam("is_meet", isMeet);
    Log.i(TAG, "sendInvite(), request={}", req);
    client.startRequestAsync(req, (resp, id) -> handleInviteResponse(callback, resp, id));
  }

  /**
   * Asks the server for a fresh invite code for this board; handleInviteCodeResponse reports the
   * new code, or null when the reply has no content.
   */
  @Override
  public void resetInviteCode(Callback<String> callback) {
    ApiRequest req = new ApiRequest("RESET_INVITE_CODE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    Log.d(TAG, "resetInviteCode, req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleInviteCodeResponse(callback, resp, requestId));
  }

  /**
   * Ends any running tags subscription first, through unsubscribeSignatures, so a repeat call
   * replaces the subscription rather than adding a second one. With no entity nothing is sent and
   * the callback is never called.
   */
  @Override
  public void subscribeTags(Callback<List<KeyValue>> callback) {
    if (binder == null) {
      Log.w(TAG, "subscribeTags: <mBinder> cannot be null!");
      return;
    }

    unsubscribeSignatures();
    tagsRequestId = UUID.randomUUID().toString();
    client.fetchData(tagsRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String id) {
        handleTagsUpdate(resp);
      }

      @Override
      public void onResponse(ApiResponse resp, String id) {
        handleTagsResponse(resp, callback);
      }
    });

    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setSubscribe(true);
    req.setRequestId(tagsRequestId);
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "tags");
    Log.d(TAG, "subscribeTags: req={}", req);
    client.setLoginRequest(req);
  }

  /**
   * Same as fetchFlow with type 0, which leaves base_object_type out of the request.
   */
  @Override
  public void fetchItemInfo(EntityBase todo, Callback<BoardItem> callback) {
    fetchFlow(todo, 0, callback);
  }

  /**
   * Marks the board's feed unread from the given feed's sequence; the action is set to the same
   * name as the request.
   */
  @Override
  public void setFeedUnread(BinderFeed feed, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("SET_FEED_UNREAD");
    req.setRequestId(UUID.randomUUID().toString());
    req.setAction("SET_FEED_UNREAD");
    long sequence = feed.getFeedSequence();
    req.addDataItem("feed_sequence", sequence);
    req.setObjectId(binder.getObjectId());

    Log.i(TAG, "setFeedUnread(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleSetFeedUnreadResponse(callback, resp, requestId));
  }

  /**
   * url is sent only when name is non-empty. The callback receives the returned workspace_id, or
   * null when the reply has no content.
   */
  @Override
  public void renewWorkspaceId(String name, Callback<String> callback) {
    ApiRequest req = new ApiRequest("RENEW_WORKSPACE_ID");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (!TextUtils.isEmpty(name)){
      req.addDataItem("url", name);
    }
    Log.d(TAG, "renewWorkspaceId, req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleRenewWorkspaceIdResponse(callback, resp, requestId));
  }

  /**
   * The subscription ends only when the last listener leaves. Removing a listener that was never
   * added still ends the subscription if the set is then empty.
   */
  @Override
  public void unsubscribeItems(RepositoryListener<BoardUser> listener) {
    requestingUsersListeners.remove(listener);
    if (requestingUsersListeners.isEmpty()) {
      unsubscribeRequestingUsers();
    }
  }

  /**
   * Sends a typing notice for this board; the handler only reports success or failure.
   */
  @Override
  public void sendTypingIndication(Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_SEND_TYPING_INDICATION");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());

    Log.i(TAG, "sendTypingIndication(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleTypingIndicationResponse(callback, resp, requestId));
  }

  /**
   * Ends any running members subscription first, so only one is active. The flag is captured by
   * both handlers, so the initial list and every later push apply the same user type rule.
   */
  @Override
  public void subscribeMembers(boolean filter, Callback<List<BoardUser>> callback) {
    unsubscribeMembers();

    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    membersRequestId = UUID.randomUUID().toString();
    client.fetchData(membersRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String id) {
        handleMembersUpdate2(resp, filter);
      }

      @Override
      public void onResponse(ApiResponse resp, String id) {
        handleMembersResponse2(resp, callback, filter);
      }
    });

    req.setRequestId(membersRequestId);
    req.setObjectId(binder.getObjectId());
    req.setSubscribe(true);
    req.addDataItem("property", "users");
    Log.i(TAG, "subscribeMembers(), req={}", req);
    client.setLoginRequest(req);
  }

  /**
   * Renames the board, sending an empty name in place of null.
   */
  @Override
  public void renameBinder(String title, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("UPDATE_BOARD");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("name", title == null ? "" : title);
    Log.i(TAG, "renameBinder(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleRenameBinderResponse(callback, resp, requestId));
  }

  /**
   * Only pushes are acted on: the initial response is received and dropped, so nothing reaches
   * workflowCallback until the first change arrives.
   */
  @Override
  public void subscribeWorkflows() {
    Log.d(TAG, "subscribeWorkflows: ");
    unsubscribeWorkflows();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    workflowRequestId = UUID.randomUUID().toString();
    client.fetchData(workflowRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String id) {
        handleWorkflowUpdate(resp);
      }

      @Override
      public void onResponse(ApiResponse resp, String id) {

      }
    });

    req.setRequestId(workflowRequestId);
    req.setObjectId(binder.getObjectId());
    req.setSubscribe(true);
    req.addDataItem("property", "workflows");
    Log.i(TAG, "subscribeWorkflows(), req={}", req);
    client.setLoginRequest(req);
  }

  /**
   * Starts the signing of doc; the callback only learns success or failure.
   */
  public void finalizeSignatureFile(Document2 doc, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("START_SIGNATURE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setItemId(doc.getId());
    req.setObjectId(binder.getObjectId());
    Log.i(TAG, "finalizeSignatureFile: req={}", req);
    client.startRequestAsync(req, (resp, id) ->
        handleSignatureFinalizeResponse(callback, resp, id));
  }

  /**
   * The sequence is read before sending, so the event posted on success carries the value doc had
   * when the request was made.
   */
  @Override
  public void deleteSignatureFile(Document2 doc, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("DELETE_BOARD_SIGNATURE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("signature_id", doc.getId());
    long sequence = doc.getSequence();
    Log.i(TAG, "deleteSignatureFile: req={}", req);
    client.startRequestAsync(req, (resp, id) ->
        handleDeleteSignatureResponse(callback, sequence, resp, id));
  }

  /**
   * Replaces both the board listener and the tags listener. A null second argument, as passed by
   * addBinderListener, clears the tags listener.
   */
  @Override
  public void addListeners(BinderListener listener, BinderInteractor.CommentListener tagsCallback) {
    callback = listener;
    this.tagsCallback = tagsCallback;
  }

  /**
   * Passes outOfOffice as false; sendMail arrives in inviteMembers3's emailOff slot unchanged.
   */
  @Override
  public void resendInvite(InviteesVO invitees, int accessLevel, String code, boolean sendMail, boolean inviteDirectly, Callback<Void> callback) {
    inviteMembers3(invitees, accessLevel, code, sendMail, inviteDirectly, false, callback);
  }

  /**
   * The waiting-room id becomes the request's object id; this board's id is not used.
   */
  @Override
  public void leaveWaitingRoom(String wrId, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("DELETE_WAITING_USER");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(wrId);
    Log.d(TAG, "leaveWaitingRoom: req={}", req);
    client.startRequestAsync(req, new BinderService.RequestCallback() {
      @Override
      public void onError(ApiResponse resp, String id) {
        if (resp.getStatus() == SUCCESS) {
          if (callback != null) {
            callback.onSuccess(null);
          }
        } else {
          if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
          }
        }
      }
    });
  }

  /**
   * The board id is sent as the object_id data item, and the request itself has no object id.
   */
  @Override
  public void deleteBinder(Callback<Void> callback) {
    String id = UUID.randomUUID().toString();
    ApiRequest req = new ApiRequest("DELETE_BOARD");
    req.setRequestId(id);
    req.addDataItem("object_id", binder.getObjectId());
    Log.i(TAG, "deleteBinder(), request={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleDeleteBinderResponse(callback, resp, requestId));
  }

  /**
   * Same shape as inviteMembers, but the ids are sent as team_ids with the same fixed access type
   * of 200.
   */
  public void inviteTeams2(List<String> teamIds, boolean emailOff, boolean smsOff, boolean inviteDirectly, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_INVITE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    if (client.isMember(binder.getObjectId())) {
      req.setMember(true);
    }

    req.addDataItem("access_type", 200);
    req.addDataItem("team_ids", teamIds);

    req.addParam("email_off", emailOff);
    req.addParam("sms_off", smsOff);
    req.addParam("invite_directly", inviteDirectly);

    Log.d(TAG, "inviteTeams(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleInviteTeamsResponse(callback, resp, requestId));
  }

  /**
   * The board id is sent as a data item and the request has no object id.
   * generate_session_end_feed is sent only when true, and name and description only when
   * non-empty.
   */
  @Override
  public void updateACDRequest(int position, String title, String description, boolean generateSessionEndFeed, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("ACD_SR_UPDATE_REQUEST");
    req.setRequestId(UUID.randomUUID().toString());
    if (!TextUtils.isEmpty(title)) {
      req.addDataItem("name", title);
    }
    if (!TextUtils.isEmpty(description)) {
      req.addDataItem("description", description);
    }
    if (generateSessionEndFeed) {
      req.addDataItem("generate_session_end_feed", Boolean.TRUE);
    }
    req.addDataItem("status", position);
    req.addDataItem("board_id", binder.getObjectId());
    Log.i(TAG, "updateACDRequest(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleUpdateAcdRequestResponse(callback, resp, requestId));
  }

  /**
   * A null feed fails at once with 404 and sends nothing. The reply lists the readers of that feed
   * item.
   */
  @Override
  public void fetchFeedStatus(BinderFeed feed, Callback<List<ItemUpdate>> callback) {
    if (feed == null) {
      Log.w(TAG, "fetchFeedStatus: no feed object");
      if (callback != null) {
        callback.onError3(404, "no feed object");
      }
      return;
    }

    ApiRequest req = new ApiRequest("FEED_GET_READ_STATUS");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.setItemId(feed.getId());
    Log.i(TAG, "fetchFeedStatus: req={}", req);
    client.startRequestAsync(req, (resp, requestId) ->
        handleFeedStatusResponse(callback, resp, requestId));
  }

  /**
   * Finds a recording resource by sequence without any request. For each non-empty id under
   * meet_record_all_resources a Resource is built, and the first one whose getSequence() equals
   * the argument is returned. When none match, or the id list is null, the result is null.
   */
  @Override
  public Resource getMemberById(long sequence) {
    List<String> resourceIds = client.getUserIds(binder.getObjectId(), "", "meet_record_all_resources");
    if (resourceIds != null) {
      for (String resourceId : resourceIds) {
        if (TextUtils.isEmpty(resourceId)) {
          continue;
        }

        Resource resource = new Resource();
        resource.setId(resourceId);
        resource.setObjectId(binder.getObjectId());
        if (resource.getSequence() == sequence) {
          return resource;
        }
      }
    }

    return null;
  }

  /**
   * On success it builds one ItemUpdate per non-guest reader, so a reply with only guests reports
   * an empty list. Each reader's timestamp arrives as a decimal string and is parsed with
   * Long.parseLong: "42" gives 42.
   */
  private void handleFeedStatusResponse(Callback<List<ItemUpdate>> callback, ApiResponse resp,
                                        String requestId) {
    if (resp.getStatus() == SUCCESS) {
      List<ItemUpdate> readers = new ArrayList<>();
      ResponseData data = resp.getContent();
      if (data != null) {
        List<ResponseData> members = data.getList("members");
        if (members != null && members.size() > 0) {
          for (int i = 0; i < members.size(); i++) {
            BoardUser member = new BoardUser();
            member.setId(members.get(i).getString("boarduser_id"));
            member.setObjectId(binder.getObjectId());
            if (!member.isGuest()) {
              ItemUpdate update = new ItemUpdate();
              update.user = member;
              update.timestamp = Long.parseLong(members.get(i).getString("timestamp"));
              update.isExactTime = members.get(i).getBoolean("is_exact_time");
              readers.add(update);
            }
          }
        }
      }

      if (callback != null) {
        callback.onSuccess(readers);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * An empty id fails at once with 404. Otherwise the id is written into the shared entity before
   * subscribing, so every later request from this instance targets that board.
   */
  public void openBinder(String binderId, String domain, String accessToken, Callback<SyncState> callback) {
    if (TextUtils.isEmpty(binderId)) {
      if (callback != null) {
        callback.onError3(404, "No binder id");
      }
      return;
    }

    binder.setObjectId(binderId);

    subscribeBinder(domain, accessToken, callback);
  }

  /**
   * Sends SUBSCRIBE_BOARD again (after a connection change), so the board catches up; its
   * responses go to the subscription's own handler. The callback hears that it was sent.
   */
  @Override
  public void syncBinder(Callback<Void> callback) {
    // If clearListeners has already ended the board subscription, this registers a new handler
    // that has no callback, so later sync states reach only the BinderListener.
    subscribeBinder(null, null, null);
    if (callback != null) {
      callback.onSuccess(null);
    }
  }

  /**
   * The board id is sent as board_id data and the request has no object id. This handler calls the
   * callback without a null check.
   */
  @Override
  public void addBotToACD(Callback<Void> callback) {
    ApiRequest req = new ApiRequest("ACD_SR_ADD_BOT");
    req.setRequestId(UUID.randomUUID().toString());
    req.addDataItem("board_id", binder.getObjectId());
    Log.i(TAG, "addBotToACD req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleAddBotResponse(callback, resp, requestId));
  }

  /**
   * Sends a one-shot users request and returns the list that appendMembers adds to when the
   * response is handled. Unlike retrieveMembers, it does not touch membersMap and applies no user
   * type filter.
   */
  @Override
  public List<BoardUser> getCachedItems() {
    final List<BoardUser> members = new ArrayList<>();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "users");

    Log.i(TAG, "retrieveMembers(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> appendMembers(members, resp, requestId));
    return members;
  }

  /**
   * An access binder sends nothing and only tells the listener it is offline. Otherwise the
   * handler is registered only when no subscription id exists, so it keeps the callback of the
   * call that created it, while later calls resend SUBSCRIBE_BOARD under the same id. Token and
   * domain are added only when non-empty.
   */
  private void subscribeBinder(String accessPrefix, String token,
                               Callback<SyncState> callback) {
    if (binder == null) {
      Log.w(TAG, "subscribe: <mBinder> cannot be null!");
      return;
    }
    if (binder.isAccessBinder()) {
      BinderListener receiver = this.callback;
      if (receiver != null) {
        receiver.onOfflineChanged(true);
      }
      return;
    }

    if (TextUtils.isEmpty(subscribeRequestId)) {
      subscribeRequestId = UUID.randomUUID().toString();
      client.fetchData(subscribeRequestId, new BinderService.RequestFailureCallback() {

        @Override
        public void onUpdate(ApiResponse resp, String id) {
          handleSubscribeResponse(resp, callback);
        }

        @Override
        public void onResponse(ApiResponse resp, String id) {
          handleSubscribeResponse(resp, callback);
        }
      });
    }

    ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
    req.setObjectId(binder.getObjectId());
    req.setRequestId(subscribeRequestId);
    req.setSubscribe(true);
    if (!TextUtils.isEmpty(token)) {
      req.addDataItem("access_token", token);
    }
    if (!TextUtils.isEmpty(accessPrefix)) {
      req.addParam("domain", accessPrefix);
    }

    // The request may carry an access token, so only the binder id is logged
    Log.i(TAG, "subscribe(), binderId={}", binder.getObjectId());
    client.setLoginRequest(req);
    Log.i(TAG, "subscribe(), mSubscribeCount={}", ++subscribeCount);
  }

  /**
   * Drives binderState from each state reply. For example, READY sets READY and reports online; a
   * following UPTODATE sees READY, calls onSyncStarted, sets UPTODATE and reports it to the
   * callback. UPTODATE with no earlier state, or with NONE, reports offline instead. Events are
   * read only from non-error replies that have content.
   */
  private void handleSubscribeResponse(ApiResponse resp, Callback<SyncState> callback) {
    ResponseStatus status = resp.getStatus();
    Log.i(TAG, "onSubscribeResponse(), code={}", status);
    ResponseData data = resp.getContent();
    if (status != ERROR) {
      if (data != null) {
        String state = data.getString("state");
        if ("BOARD_STATE_READY".equals(state)) {
          binderState = SyncState.READY;
          BinderListener receiver = this.callback;
          if (receiver != null) {
            receiver.onOfflineChanged(false);
          }
        } else if ("BOARD_STATE_UPTODATE".equals(state)) {
          Log.i(TAG, "onSubscribeResponse: mState={}", binderState);
          BinderListener listener = this.callback;
          if (listener != null) {
            if (binderState == null || binderState == SyncState.NONE) {
              listener.onOfflineChanged(true);
            } else {
              listener.onSyncStarted();
            }
          }
          binderState = SyncState.UPTODATE;
          if (callback != null) {
            callback.onSuccess(binderState);
          }
        } else if ("MEET_STATE_UPTODATE".equals(state)) {
          binderState = SyncState.MEET_UPTODATE;
          if (callback != null) {
            callback.onSuccess(binderState);
          }
        }

        handleEvents3(resp);
      }
    } else {
      // An error that still carries READY moves to READY. An error without content resets the
      // state to NONE, so the next UPTODATE is reported as offline.
      if (data != null) {
        String state = data.getString("state");
        if ("BOARD_STATE_READY".equals(state)) {
          binderState = SyncState.READY;
          BinderListener receiver = this.callback;
          if (receiver != null) {
            receiver.onOfflineChanged(false);
          }
        }
      } else {
        binderState = SyncState.NONE;
      }

      // Codes 1001, then 1002 or 3000, then 406, 404 or 403 each pick one listener method. Other
      // codes reach only the callback below, which hears every error.
      int code = resp.getErrorCode();
      if (code == 1001) {
        BinderListener receiver = this.callback;
        if (receiver != null) {
          receiver.onRequestFailed(resp.getErrorCode(), resp.getErrorMessage());
        }
      } else if (code == 1002 || code == 3000) {
        BinderListener receiver = this.callback;
        if (receiver != null) {
          receiver.onRequestCanceled(resp.getErrorCode(), resp.getErrorMessage());
        }

      } else if (code == 406 || code == 404 || code == 403) {
        BinderListener receiver = this.callback;
        if (receiver != null) {
          receiver.onRequestWarning(code, resp.getErrorMessage());
        }
      }
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Returns a list that appendSignatureFiles fills with one SignatureFile per returned id when the
   * response is handled; no cache is kept.
   */
  public List<SignatureFile> retrieveSignatureFiles() {
    final List<SignatureFile> files = new ArrayList<>();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "signatures");
    Log.d(TAG, "retrieveSignatureFiles, req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> appendSignatureFiles(files, resp, requestId));
    return files;
  }

  /**
   * Creates a view token; is_share_token and member_only are always sent, and supress_feed as a
   * param. The callback receives the new token, or 404 when the reply has no token id.
   */
  public void createViewToken2(boolean share, final boolean enabled,
                               Callback<ShareToken> callback) {
    ApiRequest req = new ApiRequest("CREATE_BOARD_VIEW_TOKEN");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("is_share_token", share);
    req.addDataItem("member_only", enabled);
    req.addParam("supress_feed", Boolean.TRUE);

    Log.d(TAG, "createViewToken(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleViewTokenResponse(callback, resp, requestId));
  }

  /**
   * One-shot member fetch through the same handler as the subscription, so it rebuilds membersMap.
   * The flag decides whether user type 100 entries are left out.
   */
  @Override
  public void retrieveMembers(boolean filter, Callback<List<BoardUser>> callback) {
    if (binder == null) {
      Log.w(TAG, "retrieveMembers(), <mBinder> cannot be null!");
      return;
    }
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "users");

    Log.i(TAG, "retrieveMembers(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleMembersResponse2(resp, callback, filter));
  }

  /**
   * Returns a list that appendTags fills when the response is handled; tagsMap is not touched.
   */
  public List<KeyValue> retrieveTags() {
    final ArrayList<KeyValue> tags = new ArrayList<>();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "tags");
    Log.d(TAG, "retrieveTags, req={}", req);
    client.startRequestAsync(req, (resp, id) -> appendTags(tags, resp, id));
    return tags;
  }

  /**
   * Makes the given board user the owner; the handler only reports success or failure.
   */
  @Override
  public void setMemberAsOwner(BoardUser member, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_SET_OWNER");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("boarduser_id", member.getId());
    Log.i(TAG, "setMemberAsOwner(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleSetOwnerResponse(callback, resp, requestId));
  }

  /**
   * Asks only for open to-dos through the is_open filter. The returned list is filled by
   * appendTodos from the response's data string array.
   */
  public List<Task> retrieveTodos() {
    final List<Task> todos = new ArrayList<>();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "todos");
    req.addFilter("is_open");
    Log.d(TAG, "retrieveTodos, req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> appendTodos(todos, resp, requestId));
    return todos;
  }

  /**
   * Unlike createTags, an empty value is kept: {a:"1", "":"x", b:""} sends [a, b] here and only
   * [a] from createTags. A JSONException stops the loop, but the tags built before it are still
   * sent. When the map is null or every key is empty, the request goes out with no tags.
   */
  @Override
  public void createUniqueTags(Map<String, String> data, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_CREATE_OR_UPDATE_TAG");
    req.setRequestId(UUID.randomUUID().toString());

    if (data != null) {
      Set<Map.Entry<String, String>> entrySet = data.entrySet();
      List<JSONObject> tags = new ArrayList<>();
      try {
        for (Map.Entry<String, String> entry : entrySet) {
          if (entry == null) {
            continue;
          }

          String key = entry.getKey();
          String value = entry.getValue();
          if (TextUtils.isEmpty(key)) {
            continue;
          }
          JSONObject tag = new JSONObject();
          tag.put("key", key);
          tag.put("value", value);
          tags.add(tag);
        }
      } catch (JSONException ex) {
        Log.w(TAG, "", ex);
      }

      if (!tags.isEmpty()) {
        req.addDataItem("tags", tags);
      }
    }
    req.setObjectId(binder.getObjectId());

    Log.i(TAG, "createUniqueTags(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleCreateUniqueTagsResponse(callback, resp, requestId));
  }

  /**
   * Returns a list that appendTransactions fills with one BinderTransaction per returned id;
   * transactionsMap is not touched.
   */
  public List<BinderTransaction> retrieveTransactions3() {
    final List<BinderTransaction> transactions = new ArrayList<>();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "transactions");

    Log.d(TAG, "retrieveTransactions, req={}", req);
    client.startRequestAsync(req, (resp, id) -> appendTransactions(transactions, resp, id));
    return transactions;
  }

  /**
   * Sets the single listener for workflow pushes; clearListeners leaves it set.
   */
  @Override
  public void setLoadListener(LoadListener callback) {
    Log.d(TAG, "setOnBinderWorkflowCallback: ");
    workflowCallback = callback;
  }

  /**
   * One-shot fetch through the subscription's initial handler, so the returned ids are merged into
   * transactionsMap and the callback receives every cached transaction, not only these.
   */
  public void retrieveTransactions2(Callback<List<BinderTransaction>> callback) {
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "transactions");

    Log.i(TAG, "retrieveTransactions(), req={}", req);
    client.startRequestAsync(req, new BinderService.RequestCallback() {
      @Override
      public void onError(ApiResponse resp, String id) {
        handleTransactionsResponse(resp, callback);
      }
    });
  }

  /**
   * A null resource or target board returns without sending and without calling the callback.
   * to_folder_id and new_file_name are added only when given.
   */
  @Override
  public void copyResource(Resource item, UserBinder board, Folder folder, String newFileName,
                             Callback<Void> callback) {
    if (item == null || board == null) {
      Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
      return;
    }

    ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("resource_id", item.getId());
    req.addDataItem("to_board_id", board.getBoardId());
    if (folder != null) {
      req.addDataItem("to_folder_id", folder.getId());
    }
    if (!TextUtils.isEmpty(newFileName)) {
      req.addDataItem("new_file_name", newFileName);
    }
    Log.i(TAG, "copyResource(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleCopyResourceResponse(callback, resp, requestId));
  }

  /**
   * Returns a list that appendViewTokens fills with one ShareToken per returned id.
   */
  public List<ShareToken> retrieveViewTokens2() {
    final List<ShareToken> tokens = new ArrayList<>();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "view_tokens");
    Log.d(TAG, "retrieveViewTokens(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> appendViewTokens(tokens, resp, requestId));
    return tokens;
  }

  /**
   * Makes one listener call per entry, with no batching, so a push with three ADD entries calls
   * onLoading three times. ADD, UPDATE and DELETE each map to one of the three LoadListener
   * methods, and other operations are ignored.
   */
  private void handleWorkflowUpdate(final ApiResponse resp) {
    Log.d(TAG, "handleWorkflowUpdate, resp={}", resp);
    if (resp.getStatus() == SUCCESS) {
      String operation;
      ResponseData data = resp.getContent();
      if (data != null) {
        List<ResponseData> itemsList = data.getList("workflows");
        if (itemsList != null) {
          for (ResponseData items : itemsList) {
            operation = items.getString("operation");
            switch (operation) {
              case "ADD": {
               if (workflowCallback != null) {
                 workflowCallback.onLoading();
               }
              }
              break;

              case "UPDATE": {
                  if (workflowCallback != null) {
                    workflowCallback.onSuccess();
                  }
                }
              break;

              case "DELETE":
               if (workflowCallback != null) {
                 workflowCallback.onError();
               }
                break;

              default:
                break;
            }
          }
        }
      }
    }
  }

  /**
   * With no entity it fails at once with 404. Otherwise the callback receives one Bot per returned
   * entry.
   */
  @Override
  public void fetchBots(Callback<List<Bot>> callback) {
    if (binder == null) {
      Log.w(TAG, "fetchBots: no binder object");
      if (callback != null) {
        callback.onError3(404, "No binder object");
      }
      return;
    }
    ApiRequest req = new ApiRequest("BOARD_GET_BOTS");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    Log.i(TAG, "fetchBots: req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleBotsResponse(callback, resp, requestId));
  }

  /**
   * Each bot carries only the returned name and url. A successful reply without a bots list
   * reports an empty list.
   */
  private static void handleBotsResponse(Callback<List<Bot>> callback, ApiResponse resp,
                                         String requestId) {
    Log.i(TAG, "onResponse: response={}", resp);
    if (resp.getStatus() == SUCCESS) {
      List<Bot> bots = new ArrayList<>();
      ResponseData data = resp.getContent();
      if (data != null) {
        List<ResponseData> respBots = data.getList("bots");
        if (respBots != null) {
          for (ResponseData botData : respBots) {
            Bot bot = new Bot();
            bot.setName(botData.getString("name"));
            bot.setUrl(botData.getString("url"));
            bots.add(bot);
          }
        }
      }

      if (callback != null) {
        callback.onSuccess(bots);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Initial replies merge into waitingUsersMap without clearing it, so rosters kept from an
   * earlier subscription stay in the reported list.
   */
  @Override
  public void subscribeWaitingRoomUsers(String boardId, Callback<List<SessionRoster>> callback) {
    // subscribeWaitingRoomUsers and subscribeRoomUsers share waitingUsersRequestId, so either one replaces the other's
    // subscription. The given boardId is used for the request and for every roster created from
    // it.
    unsubscribeWaitingUsers();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    waitingUsersRequestId = UUID.randomUUID().toString();
    client.fetchData(waitingUsersRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String id) {
        handleWaitingUsersUpdate2(boardId, resp);
      }

      @Override
      public void onResponse(ApiResponse resp, String id) {
        handleWaitingUsersResponse2(boardId, resp, callback);
      }
    });

    req.setRequestId(waitingUsersRequestId);
    req.setObjectId(boardId);
    req.setSubscribe(true);
    req.addDataItem("property", "waiting_users");
    Log.d(TAG, "subscribeWaitingRoomUsers(), req={}", req);
    client.setLoginRequest(req);
  }

  /**
   * Ends any running teams subscription first. Its initial reply rebuilds teamsMap and later
   * pushes go to the listener set by addItemListener.
   */
  @Override
  public void subscribeTeams(Callback<List<BoardUser>> callback) {
    unsubscribeTeams();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    teamsRequestId = UUID.randomUUID().toString();
    client.fetchData(teamsRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String id) {
        handleTeamsUpdate2(resp);
      }

      @Override
      public void onResponse(ApiResponse resp, String id) {
        handleTeamsResponse2(resp, callback);
      }
    });

    req.setRequestId(teamsRequestId);
    req.setObjectId(binder.getObjectId());
    req.setSubscribe(true);
    req.addDataItem("property", "teams");
    Log.i(TAG, "subscribeTeams(), req={}", req);
    client.setLoginRequest(req);
  }

  /**
   * Builds a Resource for each non-empty id stored under meet_record_all_resources. No request is
   * sent.
   */
  @Override
  public List<Resource> getMembers() {
    final List<Resource> members = new ArrayList<>();
    // Reads the ids stored for this board under meet_record_all_resources; a null list yields an
    // empty result.
    List<String> resourceIds = client.getUserIds(binder.getObjectId(), "", "meet_record_all_resources");
    if (resourceIds != null) {
      for (String resourceId : resourceIds) {
        if (TextUtils.isEmpty(resourceId)) {
          continue;
        }

        Resource resource = new Resource();
        resource.setId(resourceId);
        resource.setObjectId(binder.getObjectId());
        members.add(resource);
      }
    }

    return members;
  }

  /**
   * Sets the single listener for transaction pushes; clearListeners leaves it set.
   */
  @Override
  public void addTransactionListener(TransactionListener listener) {
    transactionsCallback = listener;
  }

  /**
   * Ends the board subscription first, sending UNSUBSCRIBE_BOARD, then every list subscription. It
   * resets the sync state and clears the board and waiting-user listeners. The teams, tags,
   * transactions and workflow listeners and all cached maps are left as they are.
   */
  @Override
  public void clearListeners() {
    cleanup2();
    unsubscribeRequestingUsers();
    unsubscribeMembers();
    unsubscribeTeams();
    unsubscribeSignatures();
    unsubscribeWaitingUsers();
    unsubscribeViewTokens();
    unsubscribeWorkflows();
    binderState = null;
    callback = null;
    waitingUsersCallback = null;
  }

  /**
   * The call below ends the subscription held in transactionsRequestId, so a repeat call replaces
   * the transactions subscription rather than adding one.
   */
  @Override
  public void subscribeTransactions(Callback<List<BinderTransaction>> callback) {
    unsubscribeViewTokens();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    transactionsRequestId = UUID.randomUUID().toString();
    client.fetchData(transactionsRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String id) {
        handleTransactionUpdates(resp);
      }

      @Override
      public void onResponse(ApiResponse resp, String id) {
        handleTransactionsResponse(resp, callback);
      }
    });

    req.setRequestId(transactionsRequestId);
    req.setObjectId(binder.getObjectId());
    req.setSubscribe(true);
    req.addDataItem("property", "transactions");
    Log.i(TAG, "subscribeTransactions(), req={}", req);
    client.setLoginRequest(req);
  }

  @Override
  public void subscribeRoomUsers(Callback<List<SessionRoster>> callback) {
    // Same as subscribeWaitingRoomUsers, but uses this binder's own id, read again at each response.
    unsubscribeWaitingUsers();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    waitingUsersRequestId = UUID.randomUUID().toString();
    client.fetchData(waitingUsersRequestId, new BinderService.RequestFailureCallback() {
      @Override
      public void onUpdate(ApiResponse resp, String id) {
        handleWaitingUsersUpdate2(binder.getObjectId(), resp);
      }

      @Override
      public void onResponse(ApiResponse resp, String id) {
        handleWaitingUsersResponse2(binder.getObjectId(), resp, callback);
      }
    });

    req.setRequestId(waitingUsersRequestId);
    req.setObjectId(binder.getObjectId());
    req.setSubscribe(true);
    req.addDataItem("property", "waiting_users");
    Log.i(TAG, "subscribeRoomUsers(), req={}", req);
    client.setLoginRequest(req);
  }

  /**
   * Sets the board listener and, by passing null, also clears the tags listener.
   */
  @Override
  public void addBinderListener(BinderListener listener) {
    addListeners(listener, null);
  }

  /**
   * Sends a one-shot requesting-users request and returns the list that appendRequestingUsers adds
   * to when the response is handled. subscribeItems hands this same list to late-joining
   * listeners.
   */
  @Override
  public List<BoardUser> getItems() {
    final List<BoardUser> items = new ArrayList<>();
    ApiRequest req = new ApiRequest("RETRIEVE_LIST");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("property", "requesting_users");
    Log.d(TAG, "retrieveRequestingUsers(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> appendRequestingUsers(items, resp, requestId));
    return items;
  }

  /**
   * An empty list returns without sending or calling the callback. The signee ids are sent in the
   * list's order, which becomes the new signing order.
   */
  public void reorderSignees(List<Signature> signees, Document2 doc,
                             Callback<Void> callback) {
    if (signees.isEmpty()) {
      Log.w(TAG, "reorderSignees: <signees> cannot be empty!");
      return;
    }

    ApiRequest req = new ApiRequest("REORDER_SIGNATURE_SIGNEE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setItemId(doc.getId());
    req.setObjectId(binder.getObjectId());
    List<String> signeeIdList = new ArrayList<>();
    for (Signature signature : signees) {
      signeeIdList.add(signature.getId());
    }
    req.addDataItem("signees", signeeIdList);
    Log.i(TAG, "reorderSignees: req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleReorderSigneesResponse(callback, resp, requestId));
  }

  /**
   * The reply's item_id is wrapped in an entity class chosen by itemType. client_uuid is filled
   * with this board's object id.
   */
  @Override
  public void fetchEntityBySequence(String itemType, long sequence, Callback<EntityBase> callback) {
    ApiRequest req = new ApiRequest("QUERY_OBJECT_BY_SEQUENCE");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("type", itemType);
    req.addDataItem("sequence", sequence);
    req.addDataItem("client_uuid", binder.getObjectId());
    Log.i(TAG, "fetchEntityBySequence: req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleEntityBySequenceResponse(itemType,
        callback, resp, requestId));
  }

  /**
   * base_object_type is sent only for a non-zero type. The callback receives a BoardItem for the
   * returned flow_id, or null when there is none.
   */
  @Override
  public void fetchFlow(EntityBase page, int type, Callback<BoardItem> callback) {
    Log.i(TAG, "fetchFlow: entity={}", page);
    ApiRequest req = new ApiRequest("GET_FLOW_FROM_ITEMOBJECT");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("item_id", page.getId());
    if (type != 0) {
      req.addDataItem("base_object_type", type);
    }
    client.startRequestAsync(req, (resp, requestId) -> handleFlowResponse(callback, resp, requestId));
  }

  /**
   * The title is sent as given, null included, while a null description becomes an empty string.
   */
  @Override
  public void updateBinderTitle(String title, String description, Callback<Void> callback) {
    Log.d(TAG, "update: title={}, description={}", title, description);
    ApiRequest req = new ApiRequest("UPDATE_BOARD");
    req.setRequestId(UUID.randomUUID().toString());
    req.setObjectId(binder.getObjectId());
    req.addDataItem("name", title);
    if (description == null) {
      description = "";
    }
    req.addDataItem("description", description);

    Log.i(TAG, "update(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleUpdateBinderResponse(callback, resp, requestId));
  }

  /**
   * Both key and value must be non-empty: {a:"1", b:""} sends only a. A JSONException stops the
   * loop, but the tags already built are still sent.
   */
  @Override
  public void createTags(Map<String, String> data, Callback<Void> callback) {
    ApiRequest req = new ApiRequest("BOARD_CREATE_TAG");
    req.setRequestId(UUID.randomUUID().toString());

    if (data != null) {
      Set<Map.Entry<String, String>> entrySet = data.entrySet();
      List<JSONObject> tags = new ArrayList<>();
      try {
        for (Map.Entry<String, String> entry : entrySet) {
          if (entry == null) {
            continue;
          }

          String key = entry.getKey();
          String value = entry.getValue();
          if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            continue;
          }
          JSONObject tag = new JSONObject();
          tag.put("key", key);
          tag.put("value", value);
          tags.add(tag);
        }
      } catch (JSONException ex) {
        Log.w(TAG, "", ex);
      }

      if (!tags.isEmpty()) {
        req.addDataItem("tags", tags);
      }
    }
    req.setObjectId(binder.getObjectId());

    Log.i(TAG, "createTags(), req={}", req);
    client.startRequestAsync(req, (resp, requestId) -> handleCreateTagsResponse(callback, resp, requestId));
  }

  /**
   * Copies the capability flags and privilege masks from group_cap into the caller's map, wrapping
   * each mask in a SelectionState. A success without group_cap still calls onSuccess with an empty
   * map, which inviteMembers3 treats as having no owner delegate.
   */
  private static void handleOwnerCapResponse(final Map<String, Object> result, final Callback callback,
                                             ApiResponse resp, String reqId) {
    Log.i(TAG, "onResponse: response={}", resp);
    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      if (data != null) {
        ResponseData group_cap = data.getObject("group_cap");
        if (group_cap != null) {
          result.put("has_branding", group_cap.getBoolean("has_branding"));
          result.put("has_board_owner_delegate", group_cap.getBoolean("has_board_owner_delegate"));
          result.put("is_board_delegate_option_enabled", group_cap.getBoolean("is_board_delegate_option_enabled"));
          result.put("hide_belrazo_logo", group_cap.getBoolean("hide_belrazo_logo"));
          result.put("has_sip", group_cap.getBoolean("has_sip"));
          result.put("board_owner_privileges", new SelectionState(group_cap.getLong("board_owner_privileges")));
          result.put("board_editor_privileges", new SelectionState(group_cap.getLong("board_editor_privileges")));
          result.put("board_viewer_privileges", new SelectionState(group_cap.getLong("board_viewer_privileges")));

          // tags arrives as a JSON object string whose values are read with optString. If parsing
          // fails, the error is logged, the tags key is left out, and the flags above are still
          // reported.
          String tagsJson = group_cap.getString("tags");
          if (!TextUtils.isEmpty(tagsJson)) {
            try {
              Map<String, String> tags = new HashMap<>();
              JSONObject tagsObj = new JSONObject(tagsJson);
              Iterator<String> it = tagsObj.keys();
              while (it.hasNext()) {
                String key = it.next();
                tags.put(key, tagsObj.optString(key));
              }
              if (!tags.isEmpty()) {
                result.put("tags", tags);
              }
            } catch (Exception ex) {
              Log.w(TAG, "", ex);
            }
          }
        }
      }

      if (callback != null) {
        callback.onSuccess(result);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * One SignatureFile per returned id. A failed reply, missing content or a missing list leaves
   * the caller's list unchanged.
   */
  private void appendSignatureFiles(List<SignatureFile> signatureFiles, ApiResponse resp, String reqId) {
    Log.d(TAG, "retrieveSignatureFiles, resp={}", resp);
    if (!resp.isSuccess()) {
      return;
    }

    ResponseData data = resp.getContent();
    if (data == null) {
      return;
    }

    final List<ResponseData> respFilesData = data.getList("signatures");
    if (respFilesData == null) {
      return;
    }
    for (final ResponseData filesData : respFilesData) {
      SignatureFile signatureFile = new SignatureFile();
      signatureFile.setObjectId(binder.getObjectId());
      signatureFile.setId(filesData.getString("id"));
      signatureFiles.add(signatureFile);
    }
  }

  /**
   * Adds one KeyValue per returned tag id; a failure adds nothing.
   */
  private void appendTags(ArrayList<KeyValue> tags, ApiResponse resp, String reqId) {
    Log.d(TAG, "retrieveTags, resp={}", resp);
    if (resp.isSuccess()) {
      Collection<KeyValue> ts = parseTags(resp, binder.getObjectId());
      tags.addAll(ts);
    }
  }

  /**
   * Unlike the other append helpers, the ids come from a string array read directly off the
   * response, not from its content object.
   */
  private void appendTodos(List<Task> todos, ApiResponse resp, String reqId) {
    Log.d(TAG, "retrieveTodos, resp={}", resp);
    if (!resp.isSuccess()) {
      return;
    }

    String[] idArr = resp.getStringArray("data");
    if (idArr == null) {
      return;
    }

    for (String id : idArr) {
      Task todo = new Task();
      todo.setObjectId(binder.getObjectId());
      todo.setId(id);
      todos.add(todo);
    }
  }

  /**
   * One BinderTransaction per returned id, created through BinderTransaction.create; no map is
   * updated.
   */
  private void appendTransactions(List<BinderTransaction> transactions, ApiResponse resp, String reqId) {
    Log.d(TAG, "retrieveTransactions, resp={}", resp);
    if (!resp.isSuccess()) {
      return;
    }

    ResponseData data = resp.getContent();
    if (data == null) {
      return;
    }

    List<ResponseData> dataList = data.getList("transactions");
    if (dataList == null) {
      return;
    }
    for (ResponseData responseData : dataList) {
      String id = responseData.getString("id");
      BinderTransaction transaction = BinderTransaction.create(binder.getObjectId(), id);
      transactions.add(transaction);
    }
  }

  /**
   * Adds one BoardUser per returned id, with no user type filter and no map update.
   */
  private void appendMembers(List<BoardUser> members, ApiResponse resp, String reqId) {
    if (resp.isSuccess()) {
      Collection<BoardUser> ms = parseUsers(resp, binder.getObjectId());
      members.addAll(ms);
    }
  }

  /**
   * Adds the parsed requesting users to the list that getItems returned.
   */
  private void appendRequestingUsers(final List<BoardUser> items, final ApiResponse resp,
                                     final String reqId) {
    Log.d(TAG, "retrieveRequestingUsers(), resp={}", resp);
    if (resp.isSuccess()) {
      Collection<BoardUser> users = parseRequestingUsers(resp, binder.getObjectId());
      items.addAll(users);
    }
  }

  /**
   * Adds the parsed view tokens to the list that retrieveViewTokens2 returned.
   */
  private void appendViewTokens(final List<ShareToken> viewTokens, final ApiResponse resp,
                                final String reqId) {
    Log.d(TAG, "retrieveViewTokens(), resp={}", resp);

    if (resp.isSuccess()) {
      Collection<ShareToken> tokens = parseViewTokens(resp, binder.getObjectId());
      viewTokens.addAll(tokens);
    }
  }


  /**
   * Passing the id to setSessionToken ends that subscription here and in every other unsubscribe
   * method; the id is then cleared so the next subscribe starts fresh.
   */
  private void unsubscribeRequestingUsers() {
    if (!TextUtils.isEmpty(requestingUsersRequestId)) {
      client.setSessionToken(requestingUsersRequestId);
      requestingUsersRequestId = null;
      Log.d(TAG, "unsubscribeRequestingUsers, unsubscribed");
    }
  }


  private void unsubscribeTeams() {
    if (!TextUtils.isEmpty(teamsRequestId)) {
      client.setSessionToken(teamsRequestId);
      teamsRequestId = null;
    }
  }

  /**
   * Ends the workflow subscription, if any; the log line is written even when there is none.
   */
  private void unsubscribeWorkflows() {
    Log.d(TAG, "unsubscribeWorkflowListener: ");
    if (!TextUtils.isEmpty(workflowRequestId)) {
      client.setSessionToken(workflowRequestId);
      workflowRequestId = null;
    }
  }

  private void unsubscribeWaitingUsers() {
    if (!TextUtils.isEmpty(waitingUsersRequestId)) {
      client.setSessionToken(waitingUsersRequestId);
      waitingUsersRequestId = null;
    }
  }

  /**
   * Ends the tags subscription: the id it checks and clears is tagsRequestId.
   */
  private void unsubscribeSignatures() {
    if (!TextUtils.isEmpty(tagsRequestId)) {
      client.setSessionToken(tagsRequestId);
      tagsRequestId = null;
    }
  }

  /**
   * Ends the transactions subscription: the id it checks and clears is transactionsRequestId.
   */
  private void unsubscribeViewTokens() {
    if (!TextUtils.isEmpty(transactionsRequestId)) {
      client.setSessionToken(transactionsRequestId);
      transactionsRequestId = null;
    }
  }

  private void unsubscribeMembers() {
    if (!TextUtils.isEmpty(membersRequestId)) {
      client.setSessionToken(membersRequestId);
      membersRequestId = null;
    }
  }

  /**
   * Sends UNSUBSCRIBE_BOARD under the same request id with no response handler, then drops the id,
   * so the next subscribeBinder registers a new handler. Nothing happens when no board
   * subscription is active.
   */
  private void cleanup2() {
    if (!TextUtils.isEmpty(subscribeRequestId)) {
      ApiRequest request = new ApiRequest("UNSUBSCRIBE_BOARD");
      request.setObjectId(binder.getObjectId());
      request.setRequestId(subscribeRequestId);
      client.startRequestAsync(request, null);
      Log.i(TAG, "cleanup(), mBinderSubscribeRequestId={}", subscribeRequestId);
      client.setSessionToken(subscribeRequestId);
      subscribeRequestId = null;
      Log.i(TAG, "unsubscribe(), mSubscribeCount={}", --subscribeCount);
    }
  }

  /**
   * Each event name maps to one BinderListener method, and names not listed are ignored. Typing
   * and enter events look the user up in membersMap and add a bare entry when it is missing, so
   * these events can add users that the members subscription never reported.
   */
  private void handleEvents3(ApiResponse resp) {
    if (resp == null) {
      Log.w(TAG, "handleEvents(), no response content!");
      return;
    }
    ResponseData data = resp.getContent();
    if (data != null && data.has("event")) {
      List<ResponseData> eventList = data.getList("event");
      if (eventList != null) {
        for (ResponseData event : eventList) {
          String eventName = event.getString("name");
          if ("BOARD_THUMBNAIL_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onRefresh();
            }
          } else if ("BOARD_NAME_UPDATED".equals(eventName)
              || "BOARD_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onBinderOpened();
            }
          } else if ("BOARD_USER_IS_TYPING".equals(eventName)) {
            if (callback != null) {
              String userId = event.getString("boarduser_id");
              long timestamp = event.getLong("timestamp");
              BoardUser user = membersMap.get(userId);
              if (user == null) {
                user = new BoardUser();
                user.setId(userId);
                user.setObjectId(binder.getObjectId());
                membersMap.put(userId, user);
              }
              callback.onItemProgress(user, timestamp);
            }
          } else if ("BOARD_DELETED".equals(eventName)) {
            if (callback != null) {
              callback.onConnected();
            }
          } else if ("BOARD_USER_ENTER_BOARD".equals(eventName)) {
            if (callback != null) {
              String userId = event.getString("boarduser_id");
              BoardUser user = membersMap.get(userId);
              if (user == null) {
                user = new BoardUser();
                user.setId(userId);
                user.setObjectId(binder.getObjectId());
                membersMap.put(userId, user);
              }
              ItemUpdate writer = new ItemUpdate();
              writer.user = user;
              writer.timestamp = event.getLong("timestamp");
              callback.onItemChanged(writer);
            }
          } else if ("BOARD_ROUTING_STATUS_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onCompleted2();
            }
          } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onBinderClosed();
            }
          } else if ("BOARD_SIGNATURE_CONTENT_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onStatusChanged(1);
            }
          } else if ("BOARD_TRANSACTION_CONTENT_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onStatusChanged(2);
            }
          } else if ("BOARD_WORKFLOW_STEP_CONTENT_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onStatusChanged(3);
            }
          } else if ("BOARD_TODO_CONTENT_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onStatusChanged(4);
            }
          } else if ("BOARD_SESSION_UPDATED".equals(eventName)) {
            if (callback != null) {
              callback.onRefresh();
            }
          }
        }
      }
    }
  }

  /**
   * Returns one BoardUser per entry under users, or an empty list when content or list is missing.
   */
  private static Collection<BoardUser> parseUsers(ApiResponse resp, String binderId) {

    ResponseData data = resp.getContent();
    if (data == null) {
      return Collections.emptyList();
    }
    List<ResponseData> users = data.getList("users");
    if (users == null) {
      return Collections.emptyList();
    }

    Collection<BoardUser> userList = new ArrayList<>(users.size());
    for (ResponseData userData : users) {
      String id = userData.getString("id");
      BoardUser user = new BoardUser(binderId, id);
      userList.add(user);
    }

    return userList;
  }

  /**
   * Same as parseUsers but reads the requesting_users list.
   */
  private static Collection<BoardUser> parseRequestingUsers(ApiResponse resp, String binderId) {
    ResponseData data = resp.getContent();
    if (data == null) {
      return Collections.emptyList();
    }
    List<ResponseData> requestingUsers = data.getList("requesting_users");
    if (requestingUsers == null) {
      return Collections.emptyList();
    }

    Collection<BoardUser> userList = new ArrayList<>(requestingUsers.size());
    for (ResponseData userData : requestingUsers) {
      String id = userData.getString("id");
      BoardUser user = new BoardUser(binderId, id);
      userList.add(user);
    }

    return userList;
  }

  /**
   * Returns one ShareToken per entry under view_tokens, bound to the given board id.
   */
  private static Collection<ShareToken> parseViewTokens(ApiResponse resp, String binderId) {
    ResponseData data = resp.getContent();
    if (data == null) {
      return Collections.emptyList();
    }
    List<ResponseData> tokens = data.getList("view_tokens");
    if (tokens == null) {
      return Collections.emptyList();
    }

    Collection<ShareToken> viewTokens = new ArrayList<>(tokens.size());
    for (ResponseData viewTokenData : tokens) {
      String id = viewTokenData.getString("id");
      ShareToken viewToken = new ShareToken(binderId, id);
      viewTokens.add(viewToken);
    }

    return viewTokens;
  }

  /**
   * Returns one KeyValue per entry under tags, carrying only the id and the board id.
   */
  private static Collection<KeyValue> parseTags(ApiResponse resp, String binderId) {
    ResponseData data = resp.getContent();
    if (data == null) {
      return Collections.emptyList();
    }
    List<ResponseData> tags = data.getList("tags");
    if (tags == null) {
      return Collections.emptyList();
    }

    Collection<KeyValue> tagList = new ArrayList<>(tags.size());
    for (ResponseData tagData : tags) {
      KeyValue tag = new KeyValue();
      tag.setId(tagData.getString("id"));
      tag.setObjectId(binderId);
      tagList.add(tag);
    }
    return tagList;
  }

  /**
   * ADD reuses a cached roster or creates one bound to the given board id; UPDATE reports only
   * rosters already cached; DELETE removes them from the cache. For example, a push [ADD r1,
   * UPDATE r9, DELETE r2], with only r2 cached, reports r1 as added and r2 as deleted and drops
   * r9.
   */
  private void handleWaitingUsersUpdate2(final String boardId, final ApiResponse resp) {
    if (resp == null) {
      Log.w(TAG, "handleWaitingUsersUpdate(), no response");
      return;
    }

    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<SessionRoster> modified = new ArrayList<>();
      List<SessionRoster> added = new ArrayList<>();
      List<SessionRoster> deleted = new ArrayList<>();
      List<ResponseData> dataList = data != null ? data.getList("waiting_users") : null;
      if (dataList != null) {
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          String operation = responseData.getString("operation");
          if ("ADD".equals(operation)) {
            SessionRoster user = waitingUsersMap.get(id);
            if (user == null) {
              user = new SessionRoster(client, boardId, id);
              waitingUsersMap.put(id, user);
            }
            added.add(user);
          } else if ("UPDATE".equals(operation)) {
            SessionRoster user = waitingUsersMap.get(id);
            if (user != null) {
              modified.add(user);
            }
          } else if ("DELETE".equals(operation)) {
            SessionRoster user = waitingUsersMap.remove(id);
            if (user != null) {
              deleted.add(user);
            }
          }
        }
      }

      // Each non-empty batch goes to the page listener once, in the order added, modified,
      // deleted; with no listener the cache still changes.
      if (waitingUsersCallback != null) {
        if (!added.isEmpty()) {
          waitingUsersCallback.onUsersAdded(added);
        }

        if (!modified.isEmpty()) {
          waitingUsersCallback.onUsersUpdated(modified);
        }

        if (!deleted.isEmpty()) {
          waitingUsersCallback.onUsersDeleted(deleted);
        }
      }
    }
  }

  /**
   * Same ADD, UPDATE and DELETE rules as the other update handlers. When the flag is true, user
   * type 100 entries are neither cached nor reported as added or modified, though a DELETE still
   * reports any cached user.
   */
  private void handleMembersUpdate2(final ApiResponse resp, final boolean includeClients) {
    if (resp == null) {
      Log.w(TAG, "handleMembersUpdate(), no response");
      return;
    }

    Log.d(TAG, "handleMembersUpdate(), response = {}", resp);
    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<BoardUser> modified = new ArrayList<>();
      List<BoardUser> added = new ArrayList<>();
      List<BoardUser> deleted = new ArrayList<>();
      List<ResponseData> dataList = data != null ? data.getList("users") : null;
      if (dataList != null) {
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          String operation = responseData.getString("operation");
          if ("ADD".equals(operation)) {
            BoardUser user = membersMap.get(id);
            if (user == null) {
              user = new BoardUser();
              user.setId(id);
              user.setObjectId(binder.getObjectId());
              if (!includeClients || user.getUserTypeValue() != 100) {
                membersMap.put(id, user);
              }
            }
            if (includeClients && user.getUserTypeValue() == 100) {
              continue;
            }
            added.add(user);
          } else if ("UPDATE".equals(operation)) {
            BoardUser user = membersMap.get(id);
            if (user != null && (!includeClients || user.getUserTypeValue() != 100)) {
              modified.add(user);
            }
          } else if ("DELETE".equals(operation)) {
            BoardUser user = membersMap.remove(id);
            if (user != null) {
              deleted.add(user);
            }
          }
        }
      }

      // Each non-empty batch is passed once to the BinderListener method the calls below name, in
      // the order added, modified, deleted.
      if (callback != null) {
        if (!added.isEmpty()) {
          callback.onItemsDeleted(added);
        }

        if (!modified.isEmpty()) {
          callback.onItemsLoaded(modified);
        }

        if (!deleted.isEmpty()) {
          callback.onItemsUpdated(deleted);
        }
      }
    }
  }

  /**
   * Applies team pushes to teamsMap: ADD creates or reuses an entry, UPDATE reports only cached
   * teams, DELETE removes and reports them.
   */
  private void handleTeamsUpdate2(final ApiResponse resp) {
    if (resp == null) {
      Log.w(TAG, "handleTeamsUpdate(), no response");
      return;
    }

    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<BoardUser> modified = new ArrayList<>();
      List<BoardUser> added = new ArrayList<>();
      List<BoardUser> deleted = new ArrayList<>();
      List<ResponseData> users = data != null ? data.getList("teams") : null;
      if (users != null) {
        for (ResponseData userData : users) {
          String id = userData.getString("id");
          String operation = userData.getString("operation");
          if ("ADD".equals(operation)) {
            BoardUser user = teamsMap.get(id);
            if (user == null) {
              user = new BoardUser(binder.getObjectId(), id);
              teamsMap.put(id, user);
            }
            added.add(user);
          } else if ("UPDATE".equals(operation)) {
            BoardUser user = teamsMap.get(id);
            if (user != null) {
              modified.add(user);
            }
          } else if ("DELETE".equals(operation)) {
            BoardUser user = teamsMap.remove(id);
            if (user != null) {
              deleted.add(user);
            }
          }
        }
      }

      // Each non-empty batch goes once to the ItemListener method the calls below name.
      if (teamsCallback != null) {
        if (!added.isEmpty()) {
          teamsCallback.onItemsRemoved(added);
        }
        if (!modified.isEmpty()) {
          teamsCallback.onItemsChanged(modified);
        }
        if (!deleted.isEmpty()) {
          teamsCallback.onItemsAdded(deleted);
        }
      }
    }
  }

  /**
   * Applies transaction pushes to transactionsMap under the same rules. Unlike the initial
   * handler, ADD keeps an existing object instead of replacing it.
   */
  private void handleTransactionUpdates(final ApiResponse resp) {
    if (resp == null) {
      Log.w(TAG, "handleTransUpdates(), no response");
      return;
    }

    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<BinderTransaction> modified = new ArrayList<>();
      List<BinderTransaction> added = new ArrayList<>();
      List<BinderTransaction> deleted = new ArrayList<>();
      List<ResponseData> dataList = data != null ? data.getList("transactions") : null;
      if (dataList != null) {
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          String operation = responseData.getString("operation");
          if ("ADD".equals(operation)) {
            BinderTransaction transaction = transactionsMap.get(id);
            if (transaction == null) {
              transaction = BinderTransaction.create(binder.getObjectId(), id);
              transactionsMap.put(id, transaction);
            }
            added.add(transaction);
          } else if ("UPDATE".equals(operation)) {
            BinderTransaction transaction = transactionsMap.get(id);
            if (transaction != null) {
              modified.add(transaction);
            }
          } else if ("DELETE".equals(operation)) {
            BinderTransaction transaction = transactionsMap.remove(id);
            if (transaction != null) {
              deleted.add(transaction);
            }
          }
        }
      }

      // Each non-empty batch goes once to the TransactionListener method the calls below name.
      if (transactionsCallback != null) {
        if (!added.isEmpty()) {
          transactionsCallback.onTransactionsDeleted(added);
        }

        if (!modified.isEmpty()) {
          transactionsCallback.onTransactionsUpdated(modified);
        }

        if (!deleted.isEmpty()) {
          transactionsCallback.onTransactionsCreated(deleted);
        }
      }
    }
  }

  /**
   * Clears membersMap before rebuilding it, so the result holds only this reply's users. Duplicate
   * ids collapse to one entry, and the list is copied from a HashMap, so its order is not the
   * server's. For example, ids [a, b(type 100), a] with the flag true cache and report only a.
   */
  private void handleMembersResponse2(final ApiResponse resp, Callback<List<BoardUser>> callback, final boolean includeClients) {
    if (resp == null) {
      Log.w(TAG, "handleMembersResponse(), no response");
      return;
    }
    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<ResponseData> dataList = data != null ? data.getList("users") : null;
      membersMap.clear();
      if (dataList != null) {
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          BoardUser user = membersMap.get(id);
          if (user == null) {
            user = new BoardUser();
            user.setId(id);
            user.setObjectId(binder.getObjectId());
            if (includeClients && user.getUserTypeValue() == 100) {
              continue;
            }
            membersMap.put(id, user);
          }
        }
      }

      if (callback != null) {
        callback.onSuccess(new ArrayList<>(membersMap.values()));
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Rebuilds teamsMap from scratch. The one-shot retrieveTeams and the teams subscription both
   * land here, so either one replaces the cache.
   */
  private void handleTeamsResponse2(final ApiResponse resp, Callback<List<BoardUser>> callback) {
    if (resp == null) {
      Log.w(TAG, "handleTeamsResponse(), no response");
      return;
    }

    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<ResponseData> dataList = data != null ? data.getList("teams") : null;
      // Cleared before reading, so a success with no teams list empties the cache and reports an
      // empty list.
      teamsMap.clear();
      if (dataList != null) {
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          BoardUser user = teamsMap.get(id);
          if (user == null) {
            user = new BoardUser(binder.getObjectId(), id);
            teamsMap.put(id, user);
          }
        }
      }

      if (callback != null) {
        callback.onSuccess(new ArrayList<>(teamsMap.values()));
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Adds new ids to waitingUsersMap and keeps existing rosters, then reports every cached roster,
   * not only this reply's.
   */
  private void handleWaitingUsersResponse2(final String boardId, final ApiResponse resp, Callback<List<SessionRoster>> callback) {
    if (resp == null) {
      Log.w(TAG, "handleWaitingUsersResponse(), no response");
      return;
    }
    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<ResponseData> dataList = data != null ? data.getList("waiting_users") : null;
      if (dataList != null) {
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          SessionRoster user = waitingUsersMap.get(id);
          if (user == null) {
            user = new SessionRoster(client, boardId, id);
            waitingUsersMap.put(id, user);
          }
        }
      }

      if (callback != null) {
        callback.onSuccess(new ArrayList<>(waitingUsersMap.values()));
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Puts a new BinderTransaction for each returned id, replacing any cached object with that id,
   * and never removes entries. The callback receives all cached transactions.
   */
  private void handleTransactionsResponse(ApiResponse resp, Callback<List<BinderTransaction>> callback) {
    if (resp == null) {
      Log.w(TAG, "handleTransResponse(), no response");
      return;
    }
    if (resp.getStatus() == SUCCESS) {
      ResponseData data = resp.getContent();
      List<ResponseData> dataList = data != null ? data.getList("transactions") : null;
      if (dataList != null) {
        for (ResponseData responseData : dataList) {
          String id = responseData.getString("id");
          BinderTransaction transaction = BinderTransaction.create(binder.getObjectId(), id);
          transactionsMap.put(id, transaction);
        }
      }

      if (callback != null) {
        callback.onSuccess(new ArrayList<>(transactionsMap.values()));
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * ADD creates or reuses a cached tag, UPDATE reports only cached tags, DELETE removes and
   * reports them. The tags listener hears each non-empty batch once, through the methods the calls
   * below name.
   */
  private void handleTagsUpdate(final ApiResponse resp) {
    if (resp == null) {
      Log.w(TAG, "handleTagsUpdate: no response content!");
      return;
    }
    if (resp.isSuccess()) {
      ResponseData data = resp.getContent();
      if (data != null) {
        List<ResponseData> dataList = data.getList("tags");
        if (dataList != null) {
          List<KeyValue> modified = new ArrayList<>();
          List<KeyValue> added = new ArrayList<>();
          List<KeyValue> deleted = new ArrayList<>();

          for (ResponseData tagData : dataList) {
            String id = tagData.getString("id");
            String operation = tagData.getString("operation");
            if ("ADD".equals(operation)) {
              KeyValue tag = tagsMap.get(id);
              if (tag == null) {
                tag = new KeyValue();
                tag.setId(id);
                tag.setObjectId(binder.getObjectId());
                tagsMap.put(id, tag);
              }
              added.add(tag);
            } else if ("UPDATE".equals(operation)) {
              KeyValue tag = tagsMap.get(id);
              if (tag != null) {
                modified.add(tag);
              }
            } else if ("DELETE".equals(operation)) {
              KeyValue tag = tagsMap.remove(id);
              if (tag != null) {
                deleted.add(tag);
              }
            }
          }

          if (tagsCallback != null) {
            if (!added.isEmpty()) {
              tagsCallback.onCommentsAdded(added);
            }

            if (!modified.isEmpty()) {
              tagsCallback.onCommentsRemoved(modified);
            }

            if (!deleted.isEmpty()) {
              tagsCallback.onCommentsChanged(deleted);
            }
          }
        }
      }
    }
  }

  /**
   * Puts a fresh KeyValue for each returned id into tagsMap and reports every cached tag. The
   * callback is called only when the reply holds a tags list; a success without one reports
   * nothing.
   */
  private void handleTagsResponse(ApiResponse resp, Callback<List<KeyValue>> callback) {
    if (resp == null) {
      Log.w(TAG, "handleTagsResponse: no response content!");
      return;
    }

    if (resp.isSuccess()) {
      ResponseData data = resp.getContent();
      if (data != null) {
        List<ResponseData> tagsDataList = data.getList("tags");
        if (tagsDataList != null) {
          for (ResponseData tagsData : tagsDataList) {
            KeyValue tag = new KeyValue();
            String id = tagsData.getString("id");
            tag.setId(id);
            tag.setObjectId(binder.getObjectId());
            tagsMap.put(id, tag);
          }

          if (callback != null) {
            callback.onSuccess(new ArrayList<>(tagsMap.values()));
          }
        }
      }
    } else {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
    }
  }

  /**
   * Returns early for a null callback after logging, so the response still appears in the log.
   */
  private static void handleRequestingUserStatusResponse(Callback<Void> callback, ApiResponse resp,
                                                         String id) {
    Log.d(TAG, "updateRequestingUserStatus(), resp={}", resp);
    if (callback == null) {
      return;
    }

    if (resp.isSuccess()) {
      callback.onSuccess(null);
    } else {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
    }
  }

  /**
   * Like the other Void handlers below, success reports null and failure reports the server's code
   * and message, while a null callback is ignored.
   */
  private static void handleResendInvitationResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    Log.i(TAG, "resendInvitation(), response={}", resp);
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Handler for updateBinderMembers; it only reports success or failure, the same way as the two
   * invite handlers that follow.
   */
  private static void handleInviteResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleSendInvitesResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleSendInviteResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Returns early for a null callback after logging; otherwise it reports success or the server's
   * error.
   */
  private static void handleReassignActionsResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    Log.d(TAG, "reassignActions(), req={}", resp);
    if (callback == null) {
      return;
    }
    if (resp.isSuccess()) {
      callback.onSuccess(null);
    } else {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
    }
  }

  private static void handleUpdateSignatureResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleWaitingUserStatusResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleRemoveMemberResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Maps each user_id to its rsvp_status in reply order. A missing content object or list gives an
   * empty map, not an error. With [{u1,1},{u2,2},{u1,3}], the result is {u1=3, u2=2}: the later
   * status wins and u1 keeps its first position.
   */
  private static void handleRsvpStatusResponse(Callback<Map<String, Integer>> callback, ApiResponse resp,
                                               String requestId) {
    Log.d(TAG, "retrieveMembersRSVPStatus(), resp={}", resp);
    if (!resp.isSuccess()) {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      return;
    }

    ResponseData data = resp.getContent();
    if (data == null) {
      callback.onSuccess(Collections.emptyMap());
      return;
    }

    List<ResponseData> rsvps = data.getList("rsvps");
    if (rsvps == null) {
      callback.onSuccess(Collections.emptyMap());
      return;
    }

    Map<String, Integer> statuses = new LinkedHashMap<>(rsvps.size());
    for (ResponseData rsvp : rsvps) {
      statuses.put(rsvp.getString("user_id"), rsvp.getInt("rsvp_status"));
    }
    callback.onSuccess(statuses);
  }

  private static void handleEmailPublicUrlResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * On success the member combines the value from MyProfileInteractorImpl.getBinderDescription()
   * with the returned group_user_item_id. When that id is missing, a successful reply is reported
   * as a 404 error.
   */
  private static void handleInviteRequestingUserResponse(Callback<BizGroupMember> callback, ApiResponse resp,
                                                         String requestId) {
    Log.d(TAG, "inviteRequestingUser(), resp={}", resp);
    if (callback == null) {
      return;
    }
    if (!resp.isSuccess()) {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      return;
    }

    String orgId = MyProfileInteractorImpl.getInstance().getBinderDescription();
    String groupUserItemId = null;
    ResponseData data = resp.getContent();
    if (data != null) {
      groupUserItemId = data.getString("group_user_item_id");
    }
    if (groupUserItemId == null) {
      callback.onError3(404, "object not found");
    } else {
      callback.onSuccess(new BizGroupMember(orgId, groupUserItemId));
    }
  }

  private static void handleCreateWaitingUserResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleInviteMembersResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    Log.d(TAG, "inviteMembers(), resp={}", resp);
    if (callback == null) {
      return;
    }
    if (resp.isSuccess()) {
      callback.onSuccess(null);
    } else {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
    }
  }

  private static void handleInviteTeamsResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    Log.d(TAG, "inviteTeams(), resp={}", resp);
    if (callback == null) {
      return;
    }
    if (resp.isSuccess()) {
      callback.onSuccess(null);
    } else {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
    }
  }

  private static void handleUpdateDescriptionResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        Log.e(TAG, "Error when delete binder: {}", resp.getErrorMessage());
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleSetFeedUnreadResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * A successful reply without content reports null rather than an error.
   */
  private static void handleRenewWorkspaceIdResponse(Callback<String> callback, ApiResponse resp, String requestId) {
    Log.d(TAG, "renewWorkspaceId, resp={}", resp);
    if (callback == null) {
      return;
    }
    if (!resp.isSuccess()) {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      return;
    }

    ResponseData data = resp.getContent();
    callback.onSuccess(data != null ? data.getString("workspace_id") : null);
  }

  private static void handleTypingIndicationResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleRenameBinderResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleUpdateAcdRequestResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Reports straight to the callback, which addBotToACD must therefore supply.
   */
  private static void handleAddBotResponse(Callback<Void> callback, ApiResponse resp,
                                           String id) {
    if (resp.isSuccess()) {
      callback.onSuccess(null);
    } else {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
    }
  }

  private static void handleSetOwnerResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleCreateUniqueTagsResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.isSuccess()) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleCreateTagsResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.isSuccess()) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleCopyResourceResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleReorderSigneesResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleUpdateBinderResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private void handleEntityBySequenceResponse(String itemType, Callback<EntityBase> callback,
                                              ApiResponse resp, String requestId) {
    if (resp.getStatus() == SUCCESS) {
      EntityBase entity = null;
      ResponseData data = resp.getContent();
      if (data != null) {
        String id = data.getString("item_id");
        if (!TextUtils.isEmpty(id)) {
          if ("feed".equals(itemType)) {
            entity = new BinderFeed();
          } else if ("page".equals(itemType)) {
            entity = new Page();
          } else if ("todo".equals(itemType)) {
            String todoType = client.getItemProperty(binder.getObjectId(), id, "todo_type");
            entity = TaskFactory.create(todoType);
          } else if ("flow".equals(itemType)) {
            entity = new BoardItem();
          } else if ("file".equals(itemType)) {
            entity = new Document2();
          } else if ("signature".equals(itemType)) {
            entity = new SignatureFile();
          } else if ("transaction".equals(itemType)) {
            entity = new BinderTransaction();
          }

          if (entity != null) {
            entity.setId(id);
            entity.setObjectId(binder.getObjectId());
          }
        }
      }

      if (callback != null) {
        callback.onSuccess(entity);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Reports a BoardItem bound to this board for the returned flow_id, or null when the reply has
   * none.
   */
  private void handleFlowResponse(Callback<BoardItem> callback, ApiResponse resp, String id) {
    Log.i(TAG, "fetchFlow: response={}", resp);
    if (resp.getStatus() == SUCCESS) {
      BoardItem flow = null;
      ResponseData data = resp.getContent();
      if (data != null) {
        String flowId = data.getString("flow_id");
        if (!TextUtils.isEmpty(flowId)) {
          flow = new BoardItem();
          flow.setId(flowId);
          flow.setObjectId(binder.getObjectId());
        }
      }

      if (callback != null) {
        callback.onSuccess(flow);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * The workflow reported is whatever the entity holds as its last workflow when the reply is
   * handled.
   */
  private void handleCreateWorkflowResponse(final Callback<Workflow> callback,
                                            final ApiResponse resp, final String requestId) {
    Log.d(TAG, "createWorkflow, resp={}", resp);
    if (callback == null) {
      return;
    }

    if (!resp.isSuccess()) {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      return;
    }

    callback.onSuccess(binder.getLastWorkflow());
  }

  /**
   * The callback is told first, then an event tagged with this board id, code 512 and the captured
   * sequence is posted on EventBus's default bus.
   */
  private void handleDeleteTodoResponse(Callback<Void> callback, long todoSequence,
                                        ApiResponse resp, String id) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
      EventBus.getDefault().post(TaggedPayload.ofExtra(binder.getObjectId(), 512, todoSequence));
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * Same order as the to-do handler: the callback first, then an event with code 509 and the
   * captured sequence.
   */
  private void handleDeleteSignatureResponse(Callback<Void> callback, long sequence,
                                             ApiResponse resp, String id) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
      EventBus.getDefault().post(TaggedPayload.ofExtra(binder.getObjectId(), 509, sequence));
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * The callback is told first. An event with code 511 is posted only when the file is still
   * pending at response time, using its sequence read then.
   */
  private void handleSubmitSignatureResponse(Callback<Void> callback, Document2 doc,
                                             ApiResponse resp, String id) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
      SignatureFile sigFile = (SignatureFile) doc;
      if (sigFile.isPending()) {
        EventBus.getDefault().post(TaggedPayload.ofExtra(binder.getObjectId(), 511, doc.getSequence()));
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * The callback is told first, then an event with code 510 and the document's sequence read at
   * response time.
   */
  private void handleDeclineSignatureResponse(Callback<Void> callback, Document2 doc,
                                              ApiResponse resp, String id) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
      EventBus.getDefault().post(TaggedPayload.ofExtra(binder.getObjectId(), 510, doc.getSequence()));
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleSignatureFinalizeResponse(Callback<Void> callback, ApiResponse resp,
                                                      String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleUpdateDismissedTimeResponse(Callback<Void> callback, final ApiResponse resp,
                                                        final String id) {
    Log.d(TAG, "updateDismissedTime(), response={}", resp);
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  private static void handleDeleteBinderResponse(final Callback<Void> callback, ApiResponse resp,
                                                 String requestId) {
    if (resp.getStatus() == SUCCESS) {
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      if (callback != null) {
        Log.e(TAG, "Error when delete binder: {}", resp.getErrorMessage());
        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      }
    }
  }

  /**
   * A successful reply without view_token_item_id is reported as a 404 error. Otherwise the new
   * token is bound to this board's id.
   */
  private void handleViewTokenResponse(final Callback<ShareToken> callback, final ApiResponse resp, String requestId) {
    Log.d(TAG, "createViewToken(), resp={}", resp);
    if (callback == null) {
      return;
    }

    if (!resp.isSuccess()) {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      return;
    }

    final ResponseData data = resp.getContent();
    String viewTokenItemId = null;
    if (data != null) {
      viewTokenItemId = data.getString("view_token_item_id");
    }

    if (TextUtils.isEmpty(viewTokenItemId)) {
      callback.onError3(404, "object not found");
      return;
    }

    callback.onSuccess(new ShareToken(binder.getObjectId(), viewTokenItemId));
  }

  /**
   * Returns early for a null callback after logging; otherwise it reports success or the server's
   * error.
   */
  private static void handleViewTokenUpdateResponse(Callback<Void> callback, ApiResponse resp, String requestId) {
    Log.d(TAG, "updateViewToken(), resp={}", resp);
    if (callback == null) {
      return;
    }

    if (!resp.isSuccess()) {
      callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
      return;
    }
    callback.onSuccess(null);
  }
}
