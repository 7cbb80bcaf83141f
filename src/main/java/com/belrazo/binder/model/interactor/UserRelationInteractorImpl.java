/*
 * Builds relation, invitation and social-connection requests for the current user and sends them
 * through the BinderService stored by init, so init has to run before any request method. Each
 * request gets a fresh random UUID as its request id and, everywhere except inviteInternal, the
 * service's user id as its object id. Each response reaches the single onError method of a
 * RequestCallback, or a lambda, which checks the response itself before calling the caller's
 * onSuccess or onError3; a null callback is skipped. release and unsubscribe hand back a pending
 * session token, and release also clears cached relations.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import app.util.BinderUtil;
import rpc.BinderService;

public final class UserRelationInteractorImpl implements RelationInteractor {

    /**
     * These command names are reused across methods: CMD_CONFIRM_RELATION drives both
     * confirmRelationInternal and resendInvitation, while CREATE_RELATION is written inline in
     * createRelation and createRelationAndSend.
     */
    private static final String CMD_CONFIRM_RELATION = "CONFIRM_RELATION";
    private static final String CMD_CREATE_SOCIAL_CONNECTION = "CREATE_SOCIAL_CONNECTION";
    private static final String CMD_REACTIVATE_SOCIAL_CONNECTION = "REACTIVATE_SOCIAL_CONNECTION";

    /**
     * Assigned by init and replaced on each later init call; request methods dereference it, so
     * calling one before init throws NullPointerException.
     */
    private BinderService service;
    private RelationListener listener;
    /**
     * Starts null; unsubscribe passes a non-empty value to the service and then nulls it, so a
     * second unsubscribe does nothing.
     */
    private String sessionToken = null;

    private final Map<String, UserRelation> relations = new HashMap<>();

    /**
     * Maps a CREATE_RELATION response for createRelationAndSend. On success it builds a
     * UserRelation from the service's current user id and the response's relation_id, or passes
     * null when the response has no data; on failure it forwards the error code and message.
     */
    private void handleCreateRelationResponse(Callback<UserRelation> callback, ApiResponse response, String binderId) {
        Log.d("UserRelationInteractorImpl", "createRelation(), response={}", response);
        if (response.isSuccess()) {
            UserRelation relation = null;
            ResponseData res = response.getData();
            if (res != null) {
                String relationId = res.getString("relation_id");
                relation = new UserRelation(service.getUserId(), relationId);
            }
            if (callback != null) {
                callback.onSuccess(relation);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Shared body of createSocialChannel and createSocialConnectionWithResend. type and email are
     * added unconditionally, while phone, the three name fields and userId are added only when
     * non-empty. resend is a Boolean so that null leaves resend_invitation_code out entirely,
     * while true or false is sent as given.
     */
    private void createSocialConnection(String email, String phone, int type,
                                     final String name, String firstName, String lastName,
                                     String userId,
                                     Boolean resend,
                                     final Callback<String> callback) {
        ApiRequest req = new ApiRequest(CMD_CREATE_SOCIAL_CONNECTION);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(service.getUserId());
        req.addParam("type", type);
        req.addParam("email", email);
        if (!TextUtils.isEmpty(phone)) {
            req.addParam("phone_num", phone);
        }
        if (!TextUtils.isEmpty(name)) {
            req.addParam("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.addParam("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            req.addParam("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            req.addParam("user_id", userId);
        }
        if (resend != null) {
            req.addParam("resend_invitation_code", resend);
        }
        Log.d("UserRelationInteractorImpl", "createSocialChannel, req={}", req);
        service.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String binderId) {
                Log.d("UserRelationInteractorImpl", "createSocialChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData res = response.getData();
                    if (res != null) {
                        boardId = res.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Tests getStatus() against ResponseStatus.SUCCESS instead of calling isSuccess() as the other
     * handlers do. Success reports onSuccess(null), since no value is passed back.
     */
    private static void handleReactivateResponse(Callback<Void> callback, ApiResponse response, String binderId) {
        Log.i("UserRelationInteractorImpl", "reactivateSocialConnection: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void createRelation(String name, String firstName, String lastName, String displayId, String email, String uniqueId, String phoneNumber, String welcomeMessage, boolean skipNotification, Callback<UserRelation> callback) {
        // At least one contact is required: with both email and phoneNumber empty, this throws
        // IllegalArgumentException before any request is built, so the callback is never called.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        ApiRequest req = new ApiRequest("CREATE_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(service.getUserId());
        if (!TextUtils.isEmpty(name)) {
            req.addParam("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.addParam("first_name", firstName);
        }
        // last_name is added even when null or empty, unlike name and first_name, which are
        // skipped when empty.
        req.addParam("last_name", lastName);
        if (!TextUtils.isEmpty(displayId)) {
            req.addParam("display_id", displayId);
        }
        if (!TextUtils.isEmpty(email)) {
            req.addParam("email", email);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            req.addParam("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addParam("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(welcomeMessage)) {
            req.addParam("welcome_message", welcomeMessage);
        }
        // no_relation_board is always true here and the invite feed is always suppressed; with
        // skipNotification, email and SMS are switched off too. The feed and notification flags go
        // through addOption, and everything else goes through addParam.
        req.addParam("no_relation_board", Boolean.TRUE);
        req.addOption("supress_invite_feed", Boolean.TRUE);
        if (skipNotification) {
            req.addOption("email_off", Boolean.TRUE);
            req.addOption("sms_off", Boolean.TRUE);
        }
        Log.d("UserRelationInteractorImpl", "createRelation: req={}", req);
        service.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String binderId) {
                // Uses the same mapping as handleCreateRelationResponse: a relation built from the
                // current user id and relation_id, null when data is missing, and the error code
                // and message on failure.
                Log.i("UserRelationInteractorImpl", "createRelation(), response={}", response);
                if (response.isSuccess()) {
                    UserRelation relation = null;
                    ResponseData res = response.getData();
                    if (res != null) {
                        String relationId = res.getString("relation_id");
                        relation = new UserRelation(service.getUserId(), relationId);
                    }
                    if (callback != null) {
                        callback.onSuccess(relation);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        // Runs unsubscribe before clearing relations. service and listener are left in place, so
        // request methods still work after release.
        unsubscribe();
        relations.clear();
    }

    @Override
    public void inviteInternal(String name, String firstName, String lastName, String email, String phoneNumber, String displayId, boolean skipNotification, Callback<Void> callback) {

        // Same contact rule as createRelation: if both are empty, this throws
        // IllegalArgumentException synchronously.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        ApiRequest req = new ApiRequest("INVITE_INTERNAL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        // Unlike every other request here, the object id is the binder description from the
        // MyProfileInteractorImpl singleton rather than the service's user id.
        req.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
        if (!TextUtils.isEmpty(name)) {
            req.addParam("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.addParam("first_name", firstName);
        }
        req.addParam("last_name", lastName);
        if (!TextUtils.isEmpty(email)) {
            req.addParam("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addParam("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(displayId)) {
            req.addParam("display_id", displayId);
        }

        if (skipNotification) {
            req.addOption("email_off", Boolean.TRUE);
            req.addOption("sms_off", Boolean.TRUE);
        }
        service.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String binderId) {
                // Success carries no data back, so the caller gets onSuccess(null).
                Log.i("UserRelationInteractorImpl", "inviteInternal(), response={}", response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void init(BinderService service, RelationListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void createRelationByEmail(String name, String firstName, String lastName,
                               String email, String uniqueId, String phoneNumber, String welcome, Callback<UserRelation> callback) {

        // displayId is passed as an empty string, which createRelation then omits, and
        // skipNotification is passed as false, so email and SMS stay on. The empty-contact check
        // in createRelation still applies, so passing both email and phoneNumber empty throws.
        createRelation(name, firstName, lastName, "", email, uniqueId, phoneNumber, welcome, false, callback);
    }

    /**
     * Passes a null welcome message, so confirmRelationInternal leaves welcome_message out of the
     * request.
     */
    @Override
    public void confirmRelation(UserRelation relation, boolean createBelrazoChannel, Callback<String> callback) {
        // createBelrazoChannel arrives as isResendInvitationRsp. When true, resend_email is added
        // and the follow-up binder fetch is skipped.
        confirmRelationInternal(relation, null, createBelrazoChannel, callback);
    }

    /**
     * Has no empty-contact check: with both email and phoneNumber empty, the request still goes
     * out with neither. Unlike createRelation, it always asks for both email and SMS resend, sends
     * no name fields and sets no supress_invite_feed option.
     */
    @Override
    public void createRelationAndSend(String email, String phoneNumber, Callback<UserRelation> callback) {
        ApiRequest req = new ApiRequest("CREATE_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(service.getUserId());
        if (!TextUtils.isEmpty(email)) {
            req.addParam("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addParam("phone_number", phoneNumber);
        }
        req.addParam("resend_email", Boolean.TRUE);
        req.addParam("resend_sms", Boolean.TRUE);
        req.addParam("no_relation_board", Boolean.TRUE);
        Log.d("UserRelationInteractorImpl", "createRelation: req={}", req);
        service.startRequestAsync(req, (response, binderId) -> handleCreateRelationResponse(callback, response, binderId));
    }

    /**
     * Confirms a relation and reports the response's board_id to the caller. After a successful
     * confirmation that is not a resend and returns a non-empty board id, it also fetches that
     * binder and archives it when BinderUtil.shouldApplyDefaultSettings allows. Results of that
     * follow-up are only logged and never decide what callback receives.
     */
    public void confirmRelationInternal(UserRelation relation, String welcomeMsg, boolean isResendInvitationRsp, Callback<String> callback) {
        ApiRequest req = new ApiRequest(CMD_CONFIRM_RELATION);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(service.getUserId());
        // relation.getId() is read unconditionally, so relation must not be null.
        req.addParam("relation_id", relation.getId());
        req.addOption("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(welcomeMsg)) {
            req.addParam("welcome_message", welcomeMsg);
        }
        if (isResendInvitationRsp) {
            req.addParam("resend_email", Boolean.TRUE);
        }
        Log.d("UserRelationInteractorImpl", "createBelrazoChannel, req={}", req);
        // A new UserBindersInteractorImpl is created per call and captured by the response
        // handler, so the follow-up fetch and archive use the same instance.
        final UserBinderInteractor binderInteractor = new UserBindersInteractorImpl();
        service.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String binderId) {
                Log.i("UserRelationInteractorImpl", "createBelrazoChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData res = response.getData();
                    if (res != null) {
                        boardId = res.getString("board_id");
                    }
                    Log.d("UserRelationInteractorImpl", "createBelrazoChannel: boardId={}, isResendInvitation={}", boardId, isResendInvitationRsp);
                    // For example, a resend that returns a non-empty board_id still reports it to
                    // the caller but starts no fetch. A first confirmation whose response has no
                    // data gives boardId null and also skips the fetch.
                    if (!TextUtils.isEmpty(boardId) && !isResendInvitationRsp) {
                        binderInteractor.fetchBinderById(boardId, new Callback<UserBinder>() {
                            @Override
                            public void onError3(int errorCode, String errorMessage) {
                                Log.e("UserRelationInteractorImpl", "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
                            }

                            @Override
                            public void onSuccess(UserBinder binder) {
                                Log.d("UserRelationInteractorImpl", "queryBinder: success==" + binder);
                                // Archiving happens only when
                                // BinderUtil.shouldApplyDefaultSettings returns true for the
                                // fetched binder.
                                if (BinderUtil.shouldApplyDefaultSettings(binder)) {
                                    // Archive success and failure are only logged, under messages
                                    // naming applyDefaultNotificationSettings, and neither is
                                    // reported to the caller's callback.
                                    binderInteractor.archiveBinder(binder, new Callback<Void>() {

                                        @Override
                                        public void onSuccess(Void data) {
                                            Log.d("UserRelationInteractorImpl", "applyDefaultNotificationSettings: success");
                                        }

                                        @Override
                                        public void onError3(int errorCode, String errorMessage) {
                                            Log.e("UserRelationInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                                        }
                                    });
                                }
                            }
                        });
                    }
                    // Reached on every successful response, whether or not the follow-up ran;
                    // boardId is null when the response had no data.
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    public void createSocialChannel(final String email, final String name, String firstName, String lastName, String phone, String userId, int type, final Callback<String> callback) {
        // resend is null, so no resend_invitation_code is sent. The argument order differs: this
        // method takes phone after the name fields, while createSocialConnection takes it right
        // after email.
        createSocialConnection(email, phone, type, name, firstName, lastName, userId, null, callback);
    }

    public void createSocialConnectionWithResend(String userId, String email, String phone, int type, final Callback<Void> callback) {
        // Adapts the Void callback to the String callback that createSocialConnection expects,
        // discarding the board id on success. With a null callback, c stays null and nothing is
        // reported. The name fields are passed as null, so none are sent, and resend is true.
        Callback<String> c = null;
        if (callback != null) {
            c = new Callback<String>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    callback.onError3(errorCode, errorMessage);
                }

                @Override
                public void onSuccess(String data) {
                    callback.onSuccess(null);
                }
            };
        }

        createSocialConnection(email, phone, type, null, null, null, userId, true, c);
    }

    public void reactivateSocialConnection(String boardId, int type, String reason, Callback<Void> callback) {
        ApiRequest req = new ApiRequest(CMD_REACTIVATE_SOCIAL_CONNECTION);
        req.setObjectId(service.getUserId());
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("board_id", boardId);
        req.addParam("type", type);
        if (!TextUtils.isEmpty(reason)) {
            // reason is sent only when it is non-empty and type is 30. For any other type it is
            // logged and dropped, yet the request still goes out; for example, type 20 with a
            // reason sends only board_id and type.
            if (type == 30) {
                req.addParam("reason_to_connect", reason);
            } else {
                Log.d("UserRelationInteractorImpl", "reactivateSocialConnection: reason to connect not supported for {}", type);
            }
        }
        Log.i("UserRelationInteractorImpl", "reactivateSocialConnection: req={}", req);
        service.startRequestAsync(req, (response, binderId) -> handleReactivateResponse(callback, response, binderId));
    }

    /**
     * Reuses CMD_CONFIRM_RELATION like confirmRelationInternal, but sends no welcome message, lets
     * the caller choose the email and SMS resend flags, and does no follow-up binder fetch.
     * no_relation_board is always sent, as true or false, whereas the resend flags are sent only
     * when true. relation must not be null.
     */
    public void resendInvitation(UserRelation relation, boolean resendEmail, boolean resendSMS, boolean noRelationBoard, Callback<String> callback) {
        ApiRequest req = new ApiRequest(CMD_CONFIRM_RELATION);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(service.getUserId());
        req.addParam("relation_id", relation.getId());
        req.addOption("supress_invite_feed", Boolean.TRUE);
        if (resendEmail) {
            req.addParam("resend_email", Boolean.TRUE);
        }
        if (resendSMS) {
            req.addParam("resend_sms", Boolean.TRUE);
        }
        req.addParam("no_relation_board", noRelationBoard);
        Log.d("UserRelationInteractorImpl", "resendInvitationForBelrazoChannel, req={}", req);
        service.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String binderId) {
                Log.d("UserRelationInteractorImpl", "resendInvitationForBelrazoChannel: response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData res = response.getData();
                    if (res != null) {
                        boardId = res.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });

    }

    public void unsubscribe() {
        Log.d("UserRelationInteractorImpl", "unsubscribe: ");

        // Only a non-empty token is handed to the service; nulling it afterwards makes a repeated
        // unsubscribe, such as the one inside release, a no-op.
        if (!TextUtils.isEmpty(sessionToken)) {
            service.setSessionToken(sessionToken);
            sessionToken = null;
        }
    }
}
