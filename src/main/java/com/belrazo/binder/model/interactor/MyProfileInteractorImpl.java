/*
 * Keeps the signed-in user's profile state on the client and turns each profile, tag, role and
 * meet-room operation into an asynchronous ApiRequest sent through the BinderService taken from
 * SdkManager. A lazily created singleton is reached through getInstance, which also calls refresh;
 * the first refresh with a known user id subscribes to user events, subscribes to the tag list and
 * asks for the user's role. Subscription callbacks fill tagsByKey, userRole, loadState and
 * upgradeState and pass events on to the StateListener, TagListener and StatusListener
 * collections. Most one-shot requests end in a static handler that maps a SUCCESS status to
 * Callback.onSuccess and anything else to onError3 with the server's code and message, skipping a
 * null callback. release clears the listeners, sends the unsubscribe steps and drops the
 * singleton, so the next getInstance builds and subscribes a new object.
 */
package com.belrazo.binder.model.interactor;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.util.Log;

import app.feed.CoreManager;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import rpc.BinderService;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import util.ListenerSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My profile interactor implementation
 */
public class MyProfileInteractorImpl implements BinderSettingsInteractor {
    private static final String TAG = "MyProfileInteractorImpl";

    /**
     * Listeners for profile-wide events; every read and write happens inside synchronized(this) or
     * a synchronized method, and addStateListener refuses duplicates.
     */
    private List<StateListener> profileListeners;
    /**
     * Tag listeners told by onTagsUpdated about adds, removals and updates; unlike
     * profileListeners these are iterated without taking the object lock.
     */
    private Set<TagListener> tagListeners = new ListenerSet<>();
    /**
     * Receives the cached role whenever a USER_ROLE_UPDATED event arrives.
     */
    private Set<StatusListener> roleListeners = new ListenerSet<>();
    /**
     * Starts at NONE and changes only when USER_UPGRADING or USER_UPGRADE_COMPLETE events are
     * handled.
     */
    private UpgradeState upgradeState = UpgradeState.NONE;
    /**
     * Request ids of SUBSCRIBE_USER requests; unsubscribeUser sends an UNSUBSCRIBE_USER for each
     * id and then empties the list.
     */
    private List<String> subscribedRequestIds;
    /**
     * Callbacks completed with onSuccess(null) on the next SUBCRIBE_ORG_CHANGED event, after which
     * the list is emptied so each one fires once.
     */
    private List<Callback<Void>> orgCallbacks = new ArrayList<>();
    /**
     * Maps a meet key to the request id used to subscribe it, so loadBinderInfo can reuse the id
     * and setLocale can unsubscribe with the same id.
     */
    private Map<String, String> meetRoomRequestIds;

    /**
     * Captured once in the constructor; every instance method sends through this reference, while
     * the static helpers and checkPermission ask SdkManager again.
     */
    private final BinderService sdk;

    /**
     * Group from the last successful loadGroup, cleared on its failure; getBinderDescription falls
     * back to its group id when the SDK has no user id.
     */
    private GroupObject mockOrg;

    /**
     * Lazily built by getSettings and rebuilt whenever the SDK's user id no longer matches its
     * user id.
     */
    private Member currentUser;

    /**
     * Tags keyed by Tag.getKey(); a LinkedHashMap keeps insertion order, so getTags returns tags
     * in the order they were first added.
     */
    private final HashMap<String, Tag> tagsByKey;

    /**
     * Stays null until the first USER_LOADING event sets it.
     */
    private LoadState loadState;

    /**
     * Id of the live tag-list subscription; a non-empty value means one is active and must be
     * unsubscribed before a new one starts.
     */
    private String tagsRequestId;

    /**
     * Cached role; null until a GET_USER_ROLE reply is parsed or getBinderStatus builds a default,
     * and reset to null by release.
     */
    private UserRole userRole;

    /**
     * Three-state flag: null means no GET_AI_TOKEN reply yet, which getNotifyFlag reports as true.
     */
    private Boolean aiServerDeployed = null;

    /**
     * volatile so the unlocked null check in getInstance sees a fully built object published by
     * another thread.
     */
    private static volatile BinderSettingsInteractor instance;
    /**
     * Set when refresh starts the subscriptions and cleared only by unsubscribeUser, so refresh
     * subscribes at most once per cycle.
     */
    private boolean subscribed;
    /**
     * Shared store for the last org tags JSON; while it is null, cacheOrgTags writes nothing and
     * toJson has no offline fallback.
     */
    private static SharedPreferences cachePrefs;

    /**
     * Private so objects are made only through getInstance; the sdk field is assigned before the
     * user id is read for the log line.
     */
    private MyProfileInteractorImpl() {
        this.sdk = SdkManager.getSdk();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", sdk.getUserId());

        this.profileListeners = new ArrayList<>();
        this.subscribedRequestIds = new ArrayList<>();
        this.tagsByKey = new LinkedHashMap<>();
        this.meetRoomRequestIds = new HashMap<>();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the singleton exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static BinderSettingsInteractor getInstance() {
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
            }
        }
        // Runs on every call, outside the lock; refresh does nothing once subscribed, so repeated
        // calls cost one user-id read.
        instance.refresh();
        return instance;
    }

    /**
     * Merges a full tag list into tagsByKey without notifying listeners; entries with an empty id
     * are skipped, and a tag for a key already present replaces it only if its updated time is
     * strictly greater (existing 5 and new 5 keeps the old entry).
     */
    private void onTagsRetrieved(ResponseData data) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "onTagsRetrieved: data={}", data);
        List<ResponseData> tags = data.getList("tags");

        for (ResponseData tagData : tags) {
            String tagId = tagData.getString("id");

            if (!TextUtils.isEmpty(tagId)) {

                Tag userTag = new Tag();
                userTag.setId(tagId);
                userTag.setObjectId(sdk.getUserId());

                // The key is read only after id and object id are set, because the map is keyed by
                // Tag.getKey() rather than by id.
                String key = userTag.getKey();

                if (tagsByKey.containsKey(key)) {
                    Tag existing = tagsByKey.get(key);
                    // A key mapped to null counts as updated time 0, so any newer tag replaces it.
                    long existingTs = existing == null ? 0L : existing.getUpdatedTime();
                    if (userTag.getUpdatedTime() <= existingTs) {
                        continue;
                    }
                }

                tagsByKey.put(key, userTag);
            }
        }
    }

    /**
     * Applies incremental tag changes: each entry with a non-empty id carries an operation of
     * DELETE, ADD or UPDATE, and any other operation is ignored.
     */
    private void onTagsUpdated(ResponseData data) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "onTagsUpdated: data={}", data);
        List<ResponseData> tags = data.getList("tags");

        for (ResponseData tagData : tags) {
            String tagId = tagData.getString("id");
            String operation = tagData.getString("operation");

            if (!TextUtils.isEmpty(tagId)) {

                // Lookup is by id through a linear scan, while the map itself is keyed by
                // Tag.getKey().
                Tag tag = findTagById(tagId);

                // A DELETE for an id not in the cache is dropped silently, and listeners hear only
                // about tags that were actually removed.
                if ("DELETE".equals(operation)) {
                    if (tag != null) {
                        tagsByKey.remove(tag.getKey());

                        for (TagListener listener :
                                tagListeners) {
                            listener.onTagRemoved(tag);
                        }
                    }
                } else if ("ADD".equals(operation)) {
                    // ADD creates a tag only when the id is unknown; an ADD for a cached id
                    // changes nothing and notifies no one.
                    if (tag == null) {
                        tag = new Tag();
                        tag.setObjectId(sdk.getUserId());
                        tag.setId(tagId);

                        String key = tag.getKey();

                        // Same rule as onTagsRetrieved: a tag that is not strictly newer than the
                        // cached one for its key is skipped, and continue also skips the
                        // onTagAdded notification.
                        if (tagsByKey.containsKey(key)) {
                            Tag existing = tagsByKey.get(key);
                            long existingTs = existing == null ? 0L : existing.getUpdatedTime();
                            if (tag.getUpdatedTime() <= existingTs) {
                                continue;
                            }
                        }

                        tagsByKey.put(key, tag);

                        for (TagListener listener :
                                tagListeners) {
                            listener.onTagAdded(tag);
                        }
                    }
                } else if ("UPDATE".equals(operation)) {
                    // UPDATE passes the cached Tag object to listeners as it stands; this method
                    // changes neither its value nor its map entry.
                    if (tag != null) {
                        Log.d(TAG, "Tag update and current decice tag key is " + tag.getKey() + "tag value is " + tag.getValue());
                        for (TagListener listener :
                                tagListeners) {
                            listener.onTagChanged(tag);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan over the cached tags that returns the first one whose id matches; an empty id
     * returns null without scanning.
     */
    private Tag findTagById(String tagId) {
        if (!TextUtils.isEmpty(tagId)) {
            for (Tag tag :
                    tagsByKey.values()) {
                if (tag.getId().equals(tagId)) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Sends two independent requests: a USER_DELETE_SINGATURE with no callback via
     * deleteSignature2, then UPDATE_ME_CLEAR_SIGNATURE, and the callback reports only the second
     * one's outcome.
     */
    @Override
    public void loadSettings(Callback<Void> callback) {
        deleteSignature2(null);
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());

        Log.d(TAG, "clearUserSignature(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onSignatureCleared(callback, response, requestId));
    }

    /**
     * Handles the UPDATE_ME_CLEAR_SIGNATURE reply; only ResponseStatus.SUCCESS counts as success,
     * any other status goes to onError3.
     */
    private static void onSignatureCleared(final Callback<Void> callback, ApiResponse response, String requestId) {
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

    /**
     * getSettings never returns null, so this reads the admin flag of a freshly built Member when
     * none was cached.
     */
    @Override
    public boolean isEditable() {
        return getSettings().isAdmin();
    }

    /**
     * The caller's JSON becomes the body of an UPDATE_ME_BUSY_TIME request unchanged; nothing here
     * validates it.
     */
    @Override
    public void updateSettingsJson(JSONObject json, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_BUSY_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.setBody(json);

        Log.d(TAG, "saveMeetAvailabilityData(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> {
            onMeetAvailabilitySaved(callback, response, requestId);
        });
    }

    private static void onMeetAvailabilitySaved(final Callback<Void> callback, ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Sends UPDATE_ME_CLEAR_INITIALS; the local tag cache is not touched.
     */
    @Override
    public void refreshTags(Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());

        Log.d(TAG, "clearUserInitials(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onInitialsCleared(callback, response, requestId));
    }

    private static void onInitialsCleared(final Callback<Void> callback, ApiResponse response, String requestId) {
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

    /**
     * An empty url is answered at once with onSuccess(null) and no request is sent.
     */
    @Override
    public void resolveName(String url, Callback<String> callback) {
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        ApiRequest req = new ApiRequest("READ_APP_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("url", url);

        Log.d(TAG, "readAppResource: req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> {
            onAppResourceRead(callback, response, requestId);
        });
    }

    /**
     * The result is properties.file_path from the reply; a successful reply lacking data or
     * properties still calls onSuccess, with null.
     */
    private static void onAppResourceRead(final Callback<String> callback, ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String filePath = null;
            ResponseData data = response.getData();
            if (data != null) {
                ResponseData props = data.getObject("properties");
                if (props != null) {
                    filePath = props.getString("file_path");
                }
            }
            if (callback != null) {
                callback.onSuccess(filePath);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Until checkPermission has a reply the flag is null, which is reported as true.
     */
    @Override
    public Boolean getNotifyFlag() {
        return aiServerDeployed != null ? aiServerDeployed : true;
    }

    /**
     * Sends GET_AI_TOKEN without a user id, through a fresh SdkManager.getSdk() lookup instead of
     * the sdk field.
     */
    @Override
    public void checkPermission(Function1<Boolean, Unit> resultCallback) {

        Log.d(TAG, "checkIfAIServerDeployed: ");

        ApiRequest req = new ApiRequest("GET_AI_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());

        com.belrazo.binder.model.SdkManager.getSdk().startRequestAsync(req, (response, requestId) -> {
            onAiServerChecked(resultCallback, response, requestId);
        });
    }

    /**
     * Only error code 400 marks the server as not deployed; success, 0 or any other code such as
     * 500 sets true, and the value is cached for getNotifyFlag.
     */
    private void onAiServerChecked(Function1<Boolean, Unit> resultCallback, ApiResponse response, String requestId) {
        int errorCode = response.getErrorCode();
        aiServerDeployed = errorCode != 400;
        Log.d(TAG, "checkIfAIServerDeployed: deployed? {}", aiServerDeployed);

        if (resultCallback != null) {
            resultCallback.invoke(aiServerDeployed);
        }
    }

    /**
     * Without an org id from getBinderDescription this returns null and makes no SDK lookup.
     */
    public String getOrgAlias() {
        String orgId = getBinderDescription();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }

        return sdk.getAccessToken(orgId, "", "alias");
    }

    /**
     * Looks up org_member_alias against the current user id rather than the org id.
     */
    public String getOrgMemberAlias() {
        return sdk.getAccessToken(sdk.getUserId(), "", "org_member_alias");
    }

    /**
     * Requests a QR token for the current user; the null check throws IllegalStateException before
     * any request is built.
     */
    @Override
    public void loadDescription(final Callback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Log.i(TAG, "createQRToken: ");
        ApiRequest req = new ApiRequest("CREATE_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        Log.d(TAG, "createQRToken: req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> {
            onQrTokenCreated(callback, response, requestId);
        });
    }

    /**
     * Success is judged by response.isSuccess() here, not by comparing the status; a reply without
     * data gives onSuccess(null).
     */
    private static void onQrTokenCreated(final Callback<String> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "createQRToken: response={}");
        if (response.isSuccess()) {
            String qrToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                qrToken = data.getString("qr_token");
            }

            if (callback != null) {
                callback.onSuccess(qrToken);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * False at once for a user with no org id; otherwise the answer of sdk.validate for
     * org_has_board_owner_delegate on that org.
     */
    @Override
    public boolean isSyncEnabled() {
        String orgId = getBinderDescription();
        return !TextUtils.isEmpty(orgId) && sdk.validate(orgId, "", "org_has_board_owner_delegate");
    }

    /**
     * An empty path returns after a warning without invoking the callback; duration is sent as
     * signature_style next to the path.
     */
    @Override
    public void setMemberRole(String path, int duration, final Callback<Void> callback) {
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("signature", path);
        req.put("signature_style", duration);

        Log.d(TAG, "updateUserSignature(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onSignatureUpdated(callback, response, requestId));
    }

    private static void onSignatureUpdated(final Callback<Void> callback, ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * The request is built before the check, so an empty name discards it and returns without
     * calling the callback.
     */
    @Override
    public void deleteSetting(String legalName, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());

        if (TextUtils.isEmpty(legalName)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        } else {
            req.put("legal_name", legalName);
        }

        Log.d(TAG, "updateUserInfo(), req3={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onLegalNameUpdated(callback, response, requestId));
    }

    private static void onLegalNameUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Upserts the hide_flow_welcome_page tag with "true" or "false": renameTag creates it when it
     * is not cached, attachTag updates it otherwise; no callback is passed and tagsByKey is not
     * changed here.
     */
    @Override
    public void setSilent(boolean hide) {
        Log.d(TAG, "hideFlowWelcomePage: hide={}", hide);
        Tag tag = getTag("hide_flow_welcome_page");
        Log.d(TAG, "hideFlowWelcomePage: tag={}", tag);
        String tagValue = String.valueOf(hide);
        Log.d(TAG, "hideFlowWelcomePage: new value={}", tagValue);
        if (tag == null) {
            renameTag("hide_flow_welcome_page", tagValue, null);
        } else {
            attachTag(tag, tagValue, null);
        }
    }

    /**
     * Returns the inverse of the stored boolean; a missing tag or empty value gives true, "true"
     * gives false, and any other text parses as false and so gives true.
     */
    @Override
    public boolean isArchived() {
        Tag tag = getTag("hide_flow_welcome_page");
        Log.d(TAG, "shouldShowFlowWelcomePage: tag={}", tag);
        if (tag != null) {
            String value = tag.getValue();
            if (!TextUtils.isEmpty(value)) {
                boolean hide = Boolean.parseBoolean(value);
                return !hide;
            }
        }
        return true;
    }

    /**
     * Sends UPDATE_ME_EMAIL with key as the email; value goes in as verification_code only when it
     * is not empty.
     */
    @Override
    public void updateTag(String key, String value, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("email", key);
        if (!TextUtils.isEmpty(value)) {
            req.put("verification_code", value);
        }

        Log.d(TAG, "updateUserEmail(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onEmailUpdated(callback, response, requestId));
    }

    private static void onEmailUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Reply handler for the UPDATE_ME_PHONE_NUMBER request sent by updateOwner.
     */
    private static void onPhoneUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Sends USER_SEND_FEEDBACK; an empty subject or message returns without calling the callback,
     * name and email are sent even when null, and each attachment field only when it is non-empty.
     */
    @Override
    public void createBinder(
            String subject,
            String message,
            String name,
            String email,
            String filePath,
            String fileName,
            Callback<Void> callback) {
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("USER_SEND_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("subject", subject);
        req.put("message", message);
        req.put("name", name);
        req.put("email", email);
        if (!TextUtils.isEmpty(fileName)) {
            req.put("attachment_name", fileName);
        }
        if (!TextUtils.isEmpty(filePath)) {
            req.put("attachment_path", filePath);
        }

        Log.d(TAG, "sendFeedback(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onFeedbackSent(callback, response, requestId));
    }

    private static void onFeedbackSent(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Sends VERIFY_PASSWORD with the password as given, empty or null included; the reply only
     * signals success or the server's error.
     */
    @Override
    public void removeMember(String password, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("VERIFY_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("password", password);
        sdk.startRequestAsync(req, (response, requestId) -> onPasswordVerified(callback, response, requestId));
    }

    private static void onPasswordVerified(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Creates a user tag; an empty key or value fails locally with onError3(400, ...) and no
     * request. The tag goes as a one-element list of key/value JSON objects under "tags".
     */
    @Override
    public void renameTag(String key, String value, Callback<Void> callback) {
        Log.d(TAG, "renameTag(), key={}, value={}", key, value);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (callback != null) {
                callback.onError3(400, "createUserTag Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        ApiRequest req = new ApiRequest("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());

        List<JSONObject> tags = new ArrayList<>();

        JSONObject tag = new JSONObject();
        try {
            tag.put("key", key);
            tag.put("value", value);
            tags.add(tag);
            req.put("tags", tags);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }

        sdk.startRequestAsync(req, (response, requestId) -> onUserTagCreated(callback, response, requestId));
    }

    private static void onUserTagCreated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        Log.d(TAG, "renameTag(), response={}", response);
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

    /**
     * Updates a cached tag: a null tag fails locally with 400, otherwise the request targets the
     * tag's id as object id, keeps its key and sends the value unchecked.
     */
    @Override
    public void attachTag(Tag tag, String value, final Callback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError3(400, "updateUserTag Invalid request");
            }
            Log.w(TAG, "updateUserTag invalid key or tagValue");
            return;
        }

        Log.d(TAG, "updateUserTag(), key={}, value={}", tag.getKey(), value);
        ApiRequest req = new ApiRequest("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.setObjectId(tag.getId());
        req.put("key", tag.getKey());
        req.put("value", value);
        sdk.startRequestAsync(req, (response, requestId) -> onUserTagUpdated(callback, response, requestId));
    }

    private static void onUserTagUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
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

    /**
     * All three thumbnail paths are put into the request unconditionally, null ones included.
     */
    @Override
    public void updateProfileField(String filePath,
                                   String filePath2x, String filePath4x,
                                   final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("thumbnail_path", filePath);
        req.put("thumbnail2x_path", filePath2x);
        req.put("thumbnail4x_path", filePath4x);
        Log.d(TAG, "updateUserProfilePicture(), req={}", req);

        sdk.startRequestAsync(req, (response, requestId) -> onProfilePictureUpdated(callback, response, requestId));
    }

    private static void onProfilePictureUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Sends UPDATE_ME carrying initials_text only.
     */
    @Override
    public void updateAvatar(String value, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("initials_text", value);
        Log.d(TAG, "updateUserInitials(), req={}", req);

        sdk.startRequestAsync(req, (response, requestId) -> onInitialsTextUpdated(callback, response, requestId));
    }

    private static void onInitialsTextUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Sends UPDATE_ME with the argument as the timezone field.
     */
    @Override
    public void updateTitle(String nativeUniqueId, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("timezone", nativeUniqueId);

        Log.d(TAG, "updateUserTimeZone(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onTimeZoneUpdated(callback, response, requestId));
    }

    private static void onTimeZoneUpdated(Callback<Void> callback, ApiResponse response, String requestId) {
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

    /**
     * An empty language still sends UPDATE_ME, just without the language field.
     */
    @Override
    public void updateLanguage(String language, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        if (!TextUtils.isEmpty(language)) {
            req.put("language", language);
        }

        Log.d(TAG, "updateUserLanguage(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onLanguageUpdated(callback, response, requestId));
    }

    /**
     * Shares onLanguageUpdated with updateLanguage, so its reply is logged under the
     * updateUserLanguage label.
     */
    @Override
    public void updateTimezone(String timezone, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("timezone", timezone);
        Log.d(TAG, "updateTimezone(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onLanguageUpdated(callback, response, requestId));
    }

    private static void onLanguageUpdated(final Callback<Void> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "updateUserLanguage(), response={}", response);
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

    /**
     * Each field is added only when non-empty; with both empty an UPDATE_ME_UPDATE_INITIALS
     * request is still sent with no fields.
     */
    @Override
    public void updateNote(String initials, String initialsText, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        if (!TextUtils.isEmpty(initials)) {
            req.put("initials", initials);
        }
        if (!TextUtils.isEmpty(initialsText)) {
            req.put("initials_text", initialsText);
        }

        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onInitialsUpdated(callback, response, requestId));
    }

    private static void onInitialsUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * name is left out when empty, while the other fields are left out only when null, so an empty
     * string for them is sent; binderId is written to the title field.
     */
    @Override
    public void updateBinderDetails(
            String memberName,
            String firstName,
            String lastName,
            String binderId,
            String phone,
            String ext,
            final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        if (!TextUtils.isEmpty(memberName)) {
            req.put("name", memberName);
        }
        if (firstName != null) {
            req.put("first_name", firstName);
        }
        if (lastName != null) {
            req.put("last_name", lastName);
        }
        if (binderId != null) {
            req.put("title", binderId);
        }
        if (phone != null) {
            req.put("phone_number", phone);
        }
        if (ext != null) {
            req.put("extension_phone_number", ext);
        }

        Log.d(TAG, "updateUserInfo_2(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onUserInfoUpdated(callback, response, requestId));
    }

    private static void onUserInfoUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Three cases: no tags cached or no default_notification_settings tag creates it; a cached tag
     * with a different value is updated; an equal value (tag "1", status 1) only logs and never
     * calls the callback.
     */
    @Override
    public void setStatus(int status, Callback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: ");
        // Deferred so both creation paths below run the same call.
        Runnable action = () -> createDefaultNotificationTag(status, callback);

        if (tagsByKey != null && !tagsByKey.isEmpty()) {
            Tag defaultNotificationTag = null;
            if (tagsByKey.containsKey("default_notification_settings")) {
                defaultNotificationTag = tagsByKey.get("default_notification_settings");
            }

            if (defaultNotificationTag != null && !TextUtils.equals(defaultNotificationTag.getValue(), String.valueOf(status))) {
                Log.d(TAG, "updateDefaultNotificationSettings: update existing tag");
                attachTag(defaultNotificationTag, String.valueOf(status), callback);
            } else if (defaultNotificationTag == null) {
                action.run();
            } else {
                Log.d(TAG, "updateDefaultNotificationSettings: tag value not changed");
            }
        } else {
            action.run();
        }
    }

    /**
     * Creates default_notification_settings with the status as a decimal string, for example 2
     * becomes "2".
     */
    private void createDefaultNotificationTag(int status, Callback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: create new tag");
        String value = String.valueOf(status);
        renameTag("default_notification_settings", value, callback);
    }

    /**
     * A successful reply with data replaces userRole, parsed with the current Member's internal
     * flag; a failed reply keeps the previous role.
     */
    private void onUserRoleRetrieved(ApiResponse response, String requestId) {
        Log.d(TAG, "retrieve user role: response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                User2 user = getSettings();
                userRole = UserRole.parse(data, user != null && user.isInternal());
                Log.d(TAG, "retrieve user role, " + userRole);
            }
        } else {
            Log.i(TAG, "retrieve user role failed!");
        }
    }

    private void retrieveUserRole() {
        String requestId = UUID.randomUUID().toString();

        ApiRequest req = new ApiRequest("GET_USER_ROLE");
        req.setRequestId(requestId);
        req.setUserId(sdk.getUserId());

        Log.d(TAG, "retrieve user role: req={}", req);
        sdk.startRequestAsync(req, (response, requestId1) -> onUserRoleRetrieved(response, requestId1));
    }

    /**
     * Replaces the tag subscription: the old one is dropped, a new id is stored, and the callback
     * is registered with fetchData under that id before the request goes to setLoginRequest. A
     * successful reply reaching onError goes to onTagsUpdated with listener events, one reaching
     * onRequestFailed goes to onTagsRetrieved without them, and failures there are ignored.
     */
    private void retrieveTags() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            unsubscribeTags();
        }

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        tagsRequestId = UUID.randomUUID().toString();
        req.setRequestId(tagsRequestId);
        req.setUserId(sdk.getUserId());
        req.setSubscribe(true);
        req.put("property", "tags");

        Log.d(TAG, "retrieveTags: req={}", req);

        sdk.fetchData(tagsRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    onTagsUpdated(response.getData());
                } else {
                    Log.e(TAG, "retrieveTags: response={}", response);
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    onTagsRetrieved(response.getData());
                }
            }
        });

        sdk.setLoginRequest(req);
    }

    /**
     * Hands the stored id to setSessionToken and forgets it; no unsubscribe request is sent here.
     */
    private void unsubscribeTags() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            sdk.setSessionToken(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Unsubscribes from the personal meet room.
     *
     * @param meetRoomId personal meet key.
     */
    @Override
    public void setLocale(String meetRoomId) {
        String requestId = meetRoomRequestIds.get(meetRoomId);

        // Only keys subscribed through loadBinderInfo have an id; the unsubscribe reuses that id,
        // sends with no callback and then drops the mapping so a later subscribe gets a new id.
        if (!TextUtils.isEmpty(requestId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");

            req.setRequestId(requestId);
            req.put("meet_key", meetRoomId);

            sdk.startRequestAsync(req, null);
            sdk.setSessionToken(requestId);
            meetRoomRequestIds.remove(meetRoomId);
        }
    }

    /**
     * Sends UPDATE_ME with enable_digest_email as a boolean.
     */
    @Override
    public void setPublic(boolean enable, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("enable_digest_email", enable);

        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onDigestEmailUpdated(callback, response, requestId));
    }

    private static void onDigestEmailUpdated(final Callback<Void> callback, ApiResponse response, final String requestId) {
        Log.d(TAG, "updateEnableDigestEmail(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Reads hasPassword from the cached Member, which getSettings creates if needed.
     */
    @Override
    public boolean isLoaded() {
        return getSettings().hasPassword();
    }

    @Override
    public String getLocalId() {
        return getSettings().getInitialsText();
    }

    @Override
    public String getProfileSummary() {
        return getSettings().getSummary();
    }

    @Override
    public String getProfileDetail() {
        return getSettings().getDetail();
    }

    /**
     * Returns the Member's rank.
     */
    @Override
    public int getVersion() {
        User2 member = getSettings();
        return member.getRank();
    }

    /**
     * Reports whether the cached Member has a signature.
     */
    @Override
    public boolean isDirty() {
        Member member = getSettings();
        return member.hasSignature();
    }

    /**
     * Subscribes only when the SDK has a user id and no subscription is active; subscribed is set
     * before the three requests, so a second call made meanwhile does nothing.
     */
    @Override
    public void refresh() {
        String userId = sdk.getUserId();
        if (TextUtils.isEmpty(userId) || subscribed) {
            if (TextUtils.isEmpty(userId)) {
                Log.w(TAG, "subscribe: user id is empty!");
            }
        } else {
            Log.d(TAG, "subscribe: ");
            subscribed = true;
            subscribeUser();
            retrieveTags();
            retrieveUserRole();
        }
    }

    /**
     * Every reply that reaches onError goes to handleUserUpdated2, while onRequestFailed only
     * logs; the id is kept in subscribedRequestIds for unsubscribeUser.
     */
    private void subscribeUser() {
        ApiRequest request = new ApiRequest("SUBSCRIBE_USER");
        String reqId = UUID.randomUUID().toString();
        sdk.fetchData(reqId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleUserUpdated2(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response, String requestId) {
                Log.d(TAG, "subscribeUser response={}", response);
            }
        });

        request.setRequestId(reqId);
        request.setSubscribe(true);
        request.setUserId(sdk.getUserId());
        Log.d(TAG, "subscribe(), req={}", request);

        sdk.setLoginRequest(request);
        subscribedRequestIds.add(reqId);
    }

    /**
     * Clearing subscribed lets a later refresh on this object subscribe again; each non-empty id
     * gets an UNSUBSCRIBE_USER with no callback and is passed to setSessionToken.
     */
    private void unsubscribeUser() {
        Log.d(TAG, "unsubscribe");
        subscribed = false;
        for (String requestIdToUnsubscribe :
                subscribedRequestIds) {
            if (!TextUtils.isEmpty(requestIdToUnsubscribe)) {
                ApiRequest request = new ApiRequest("UNSUBSCRIBE_USER");

                request.setRequestId(requestIdToUnsubscribe);
                sdk.startRequestAsync(request, null);
                sdk.setSessionToken(requestIdToUnsubscribe);
            }
        }

        subscribedRequestIds.clear();
    }

    /**
     * User info changed. get the result here.
     *
     * @param response: the result
     */
    private void handleUserUpdated2(ApiResponse response) {
        // A null or failed response, missing data or a missing event list does nothing; otherwise
        // events are handled in list order and unknown names are skipped.
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }

        if (response.isSuccess()) {
            ResponseData responseData = response.getData();

            if (responseData != null) {
                List<ResponseData> events = responseData.getList("event");
                if (events != null) {
                    for (ResponseData event : events) {
                        String name = event.getString("name");

                        // Listeners hear onDeleted only when is_verified is true.
                        if ("EMAIL_VERIFY_CHANGED".equals(name)) {
                            if (event.getBoolean("is_verified")) {
                                notifyEmailVerifyChanged();
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(name)) {
                            notifyUserLocalUpdated();
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(name)) {

                            // Listeners get onCancelled only when is_successed is true, but the
                            // pending org callbacks are completed with success either way.
                            if (event.getBoolean("is_successed")) {
                                synchronized (this) {
                                    for (StateListener l : profileListeners) {
                                        l.onCancelled();
                                    }
                                }

                            }

                            if (orgCallbacks.size() > 0) {
                                for (Callback<Void> c : orgCallbacks) {
                                    if (c != null) {
                                        c.onSuccess(null);
                                    }
                                }
                                orgCallbacks.clear();
                            }

                        } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(name)) {
                            // Resubscribes the personal meet room: setLocale drops the old
                            // subscription and its id, so loadBinderInfo sends a new one under a
                            // fresh id, and a successful reply goes to listeners via
                            // setBinderInfo.
                            UserBinder userBinder = getUserBinder();
                            if (userBinder != null) {
                                setLocale(userBinder.getMeetSessionKey());
                                loadBinderInfo(userBinder.getMeetSessionKey(), new Callback<BinderEntity>() {
                                    @Override
                                    public void onSuccess(BinderEntity binderEntity) {
                                        setBinderInfo(binderEntity);
                                    }

                                    @Override
                                    public void onError3(int errorCode, String errorMessage) {
                                        Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errorCode, errorMessage);
                                    }
                                });
                            }
                        } else if ("USER_UPGRADING".equals(name)) {
                            notifyUpgrading();
                        } else if ("USER_UPGRADE_COMPLETE".equals(name)) {
                            // getInstance is static, so this reaches the current singleton and
                            // also runs its refresh; the group is ensured for the org id before
                            // listeners are told.
                            CoreManager.getInstance().getUserManager()
                                    .ensureGroup(this.getInstance().getBinderDescription());
                            notifyUpgradeCompleted();
                        } else if ("ORG_UPTODATE".equals(name)) {
                            notifyOrgUptodate();
                        } else if ("USER_ROLE_UPDATED".equals(name)) {
                            // The role is fetched again only if one is already cached, and the
                            // fetch is asynchronous, so listeners receive the role cached now
                            // rather than the new one.
                            if (userRole != null) {
                                retrieveUserRole();
                            }
                            for (StatusListener l : roleListeners) {
                                l.onStatusChanged(userRole);
                            }
                        } else if ("USER_LOADING".equals(name)) {
                            // Listeners are told before CoreManager is stopped.
                            notifyUserLoading();
                            CoreManager.getInstance().stop();
                        } else if ("USER_LOAD_COMPLETE".equals(name)) {
                            // After loading completes the role and the tag subscription are
                            // requested again, CoreManager restarts, then listeners are told.
                            retrieveUserRole();
                            retrieveTags();
                            CoreManager.getInstance().restart();
                            notifyUserLoadCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Email verification is passed to listeners as onDeleted.
     */
    private void notifyEmailVerifyChanged() {
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onDeleted();
            }
        }
    }

    /**
     * loadState is set before the lock is taken; listeners hear onUpdated.
     */
    private void notifyUserLoading() {
        Log.d(TAG, "notifyUserLoading: ");
        loadState = LoadState.LOADING;
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onUpdated();
            }
        }
    }

    /**
     * loadState becomes LOAD_COMPLETE and listeners hear onClosed.
     */
    private void notifyUserLoadCompleted() {
        Log.d(TAG, "notifyUserLoadCompleted: ");
        loadState = LoadState.LOAD_COMPLETE;
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onClosed();
            }
        }
    }

    /**
     * ORG_UPTODATE is passed to listeners as onLoadFinished.
     */
    private void notifyOrgUptodate() {
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onLoadFinished();
            }
        }
    }

    /**
     * upgradeState becomes UPGRADE_COMPLETED and listeners hear onSaved.
     */
    private void notifyUpgradeCompleted() {
        upgradeState = UpgradeState.UPGRADE_COMPLETED;
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onSaved();
            }
        }
    }

    /**
     * upgradeState becomes UPGRADING and listeners hear onLoadFailed.
     */
    private void notifyUpgrading() {
        upgradeState = UpgradeState.UPGRADING;
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onLoadFailed();
            }
        }
    }

    /**
     * USER_LOCAL_UPDATED is passed to listeners as onLoadStarted.
     */
    private void notifyUserLocalUpdated() {
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onLoadStarted();
            }
        }
    }

    /**
     * Writes the JSON under the "tags" key only when it is non-null and differs from the stored
     * copy; apply() commits without blocking the caller.
     */
    private void cacheOrgTags(String json) {
        if (cachePrefs != null) {
            String cachedTag = cachePrefs.getString("tags", null);
            if (json != null && !json.equals(cachedTag)) {
                SharedPreferences.Editor editor = cachePrefs.edit();
                editor.putString("tags", json);
                editor.apply();
            }
        }
    }

    /**
     * Returns the integer value of default_notification_settings: "3" gives 3, while a missing tag
     * gives 0; a non-numeric or null value makes Integer.valueOf throw NumberFormatException,
     * which also yields 0.
     */
    @Override
    public int getTagCount() {

        if (tagsByKey != null && !tagsByKey.isEmpty()) {
            Tag tag = null;
            if (tagsByKey.containsKey("default_notification_settings")) {
                tag = tagsByKey.get("default_notification_settings");
            }

            if (tag != null) {
                try {
                    int value = Integer.valueOf(tag.getValue());
                    return value;
                } catch (NumberFormatException e) {
                    Log.d(TAG, "", e);
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public UpgradeState getUpgradeState() {
        return upgradeState;
    }

    /**
     * Sends UPDATE_ACTION_ITEM with the current time in milliseconds; the reply is only logged.
     */
    @Override
    public void clearCache() {
        ApiRequest req = new ApiRequest("UPDATE_ACTION_ITEM");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("action_accessed_time", System.currentTimeMillis());
        req.setUserId(sdk.getUserId());

        Log.d(TAG, "updateActionAccessTime: req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onActionAccessTimeUpdated(response, requestId));
    }

    private static void onActionAccessTimeUpdated(ApiResponse response, String requestId) {
        Log.d(TAG, "updateActionAccessTime: response={}", response);
    }


    /**
     * With no fetched role, a default is parsed from null data and the Member's internal flag,
     * then cached until a fetch replaces it or release clears it.
     */
    @Override
    public UserRole getBinderStatus() {
        if (userRole == null) {
            userRole = UserRole.parse(null, getSettings().isInternal());
        }
        return userRole;
    }


    /**
     * The mocked group id is used only when the SDK has no user id and loadGroup has succeeded;
     * otherwise the org id is the cached Member's group id.
     */
    @Override
    public String getBinderDescription() {
        Member member = getSettings();
        if (sdk != null && TextUtils.isEmpty(sdk.getUserId()) && mockOrg != null) {
            Log.w(TAG, "getOrgId: use mocked orgId!");
            return mockOrg.getGroupId();
        }
        return member.getUserGroupId();
    }

    /**
     * Objects.equals compares the ids null-safely; on a mismatch a new Member is created carrying
     * only the user id as object id, and the other getters in this class read from it.
     */
    @Override
    public Member getSettings() {

        if (currentUser == null ||
                !Objects.equals(currentUser.getUserId(), sdk.getUserId())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            this.currentUser = new Member();
            currentUser.setObjectId(sdk.getUserId());
        }

        return currentUser;
    }

    @Override
    public String getBinderTitle() {
        return getSettings().getOrgName();
    }

    /**
     * Builds a new UserBinder on each call from the personal_room value; an empty value returns
     * null.
     */
    @Override
    public UserBinder getUserBinder() {
        String meetRoom = sdk.getAccessToken(sdk.getUserId(), "", "personal_room");

        UserBinder userBinder = null;

        if (!TextUtils.isEmpty(meetRoom)) {
            userBinder = new UserBinder();
            userBinder.setId(meetRoom);
            userBinder.setObjectId(sdk.getUserId());
        }

        return userBinder;
    }


    /**
     * Sends UPDATE_ME_PHONE_NUMBER with username as the phone number and password as the
     * verification code, both unchecked.
     */
    @Override
    public void updateOwner(String username, String password,
                            Callback<Void> callback) {

        ApiRequest req = new ApiRequest("UPDATE_ME_PHONE_NUMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("phone_number", username);
        req.put("verification_code", password);

        Log.d(TAG, "updateUserPhone(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onPhoneUpdated(callback, response, requestId));

    }

    /**
     * Sends CHANGE_PASSWORD with both values as given; checks, if any, happen on the server.
     */
    @Override
    public void updateLabel(String oldPassword, String newPassword, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("old_password", oldPassword);
        req.put("new_password", newPassword);
        sdk.startRequestAsync(req, (response, requestId) -> onPasswordChanged(callback, response, requestId));
    }

    private static void onPasswordChanged(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Starts from the personal room's meet URL and, when both aliases exist, replaces its last
     * path segment with room/orgAlias/memberAlias; "base/meet/abc" with aliases "a" and "m"
     * becomes "base/meet/room/a/m". A missing alias returns the meet URL unchanged, no meet room
     * gives "".
     */
    @Override
    public String getOwnerId() {

        String serverUrl = "";
        UserBinder meetBinder = getUserBinder();
        if (meetBinder != null) {
            serverUrl = meetBinder.getMeetUrl();
        }

        if (!TextUtils.isEmpty(serverUrl)) {

            // personalMeetRoomId holds the org alias and orgAlias holds the member alias, in that
            // order in the built path.
            String personalMeetRoomId = getOrgAlias();
            String orgAlias = getOrgMemberAlias();
            String url = serverUrl.substring(0, serverUrl.lastIndexOf("/"));
            if (!TextUtils.isEmpty(personalMeetRoomId) && !TextUtils.isEmpty(orgAlias)) {

                serverUrl = String.format("%s/room/%s/%s",
                        url, personalMeetRoomId, orgAlias);
            }
        }
        return serverUrl;
    }

    /**
     * With no org id this returns without calling the callback; resource is parsed with
     * Integer.valueOf, so a non-numeric value throws NumberFormatException to the caller before
     * any request is sent.
     */
    @Override
    public void getDisplayName(String resource, final Callback<String> callback) {
        String orgId = getBinderDescription();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgResource: not an org user!");
            return;
        }

        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        // The org id, not the user id, is set as the request's user id.
        req.setUserId(orgId);
        req.put("sequence", Integer.valueOf(resource));
        Log.d(TAG, "getOrgResource: req={}", req);

        sdk.startRequestAsync(req, (response, requestId) -> onOrgResourceRetrieved(callback, response, requestId));
    }

    /**
     * A successful reply without data or properties never reaches the callback; only
     * properties.resource is returned.
     */
    private static void onOrgResourceRetrieved(final Callback<String> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "getOrgResource: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (response.getData() != null) {
                ResponseData props = response.getData().getObject("properties");
                String resource = null;
                if (props != null) {
                    resource = props.getString("resource");
                    if (callback != null) {
                        callback.onSuccess(resource);
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Requests an invitation token under the org id; an empty org id is still sent.
     */
    @Override
    public void loadBinderId(final Callback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("createInviteToken The SDK must not be null");
        }
        Log.i(TAG, "createInviteToken: ");
        ApiRequest req = new ApiRequest("CREATE_UPDATE_INVITATION_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(getBinderDescription());
        Log.d(TAG, "createInviteToken: req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> {
            onInviteTokenCreated(callback, response, requestId);
        });
    }

    private static void onInviteTokenCreated(final Callback<String> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "createInviteToken: response={}");
        if (response.isSuccess()) {
            String invitationToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                invitationToken = data.getString("invitation_token");
            }

            if (callback != null) {
                callback.onSuccess(invitationToken);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Always returns 0 at once; the logout outcome arrives only through the callback.
     */
    @Override
    public int logout(Callback<Void> callback) {
        ApiRequest req = new ApiRequest("LOGOUT");
        String request = UUID.randomUUID().toString();
        req.setRequestId(request);
        Log.d(TAG, "logout(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onLoggedOut(callback, response, requestId));
        return 0;
    }

    private static void onLoggedOut(final Callback<Void> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "logout(), response={}", response);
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

    /**
     * Same flow as logout but sends LOGOUT_WITH_NOFITICATION; it also returns 0 at once.
     */
    @Override
    public int upgradeBinder(Callback<Void> callback) {
        ApiRequest req = new ApiRequest("LOGOUT_WITH_NOFITICATION");
        String request = UUID.randomUUID().toString();
        req.setRequestId(request);
        Log.d(TAG, "logout(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onLoggedOutWithNotification(callback, response, requestId));
        return 0;
    }

    private static void onLoggedOutWithNotification(final Callback<Void> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "logout(), response={}", response);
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

    /**
     * The retrieved group becomes mockOrg and its tags JSON is cached before the caller is told; a
     * failure clears mockOrg, so getBinderDescription stops using it.
     */
    @Override
    public void loadGroup(String nextToken, final Callback<GroupObject> callback) {
        if (sdk == null) {
            throw new IllegalStateException("fetchMockOrgId The SDK must not be null");
        }

        CoreManager.getInstance().getUserManager().retrieveGroup(new Callback<GroupObject>() {
            @Override
            public void onSuccess(GroupObject group) {
                mockOrg = group;
                cacheOrgTags(mockOrg.getGroupTags());
                if (callback != null) {
                    callback.onSuccess(mockOrg);
                }
            }

            @Override
            public void onError3(int code, String error) {
                mockOrg = null;
                if (callback != null) {
                    callback.onError3(code, error);
                }
            }
        });
    }

    /**
     * Sends USER_DELETE_SINGATURE for the current user; loadSettings calls this with a null
     * callback.
     */
    public void deleteSignature2(Callback<Void> callback) {
        ApiRequest req = new ApiRequest("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());

        Log.d(TAG, "deleteSignature(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> onSignatureDeleted(callback, response, requestId));
    }

    private static void onSignatureDeleted(final Callback<Void> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Static so it can run without the singleton; the id list goes into the request as given.
     */
    public static void clearUnreadBadges(List<String> binderIds,
                                         final Callback<Void> callback) {
        BinderService sdk = SdkManager.getSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest req = new ApiRequest("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());
        req.put("userboard_ids", binderIds);

        sdk.startRequestAsync(req, (response, requestId) -> onUnreadBadgesCleared(callback, response, requestId));
    }

    private static void onUnreadBadgesCleared(final Callback<Void> callback, ApiResponse response, final String request) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Runs under the object lock; listeners and the role are cleared first, then user, tag and
     * meet-room subscriptions are dropped, and nulling instance makes the next getInstance build a
     * new object.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release");
        userRole = null;
        profileListeners.clear();
        tagListeners.clear();
        roleListeners.clear();
        unsubscribeUser();
        unsubscribeTags();

        UserBinder userBinder = getUserBinder();
        if (userBinder != null) {
            setLocale(userBinder.getMeetSessionKey());
        }

        instance = null;
    }

    /**
     * Sends GET_ANOYMOUS_USER with no user id set.
     */
    @Override
    public void loadOwnerName(Callback<String> callback) {
        ApiRequest request = new ApiRequest("GET_ANOYMOUS_USER");
        request.setRequestId(UUID.randomUUID().toString());

        Log.d(TAG, "getAnonymousUser: req={}", request);
        sdk.startRequestAsync(request, (response, requestId1) -> onAnonymousUserRetrieved(callback, response, requestId1));
    }

    /**
     * A successful reply without data never calls the callback; otherwise the callback gets the
     * user_id field.
     */
    private static void onAnonymousUserRetrieved(final Callback<String> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "getAnonymousUser: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                String userId = data.getString("user_id");
                if (callback != null) {
                    callback.onSuccess(userId);
                }
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Hands the entity to every StateListener through onInfoChanged, under the same lock as the
     * other notifications.
     */
    @Override
    public void setBinderInfo(BinderEntity binderEntity) {
        synchronized (this) {
            for (StateListener l : profileListeners) {
                l.onInfoChanged(binderEntity);
            }
        }
    }

    /**
     * Repeated calls for the same key reuse its stored request id until setLocale removes it; a
     * new key gets a fresh UUID recorded before the request is sent.
     */
    @Override
    public void loadBinderInfo(String binderId, Callback<BinderEntity> callback) {
        String requestId = meetRoomRequestIds.get(binderId);

        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            meetRoomRequestIds.put(binderId, requestId);
        }

        ApiRequest request = new ApiRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        request.setRequestId(requestId);
        request.put("meet_key", binderId);

        Log.d(TAG, "subscribeMeetRoom: req={}", request);
        sdk.startRequestAsync(request, (response, requestId1) -> onMeetRoomSubscribed(callback, response, requestId1));
    }

    /**
     * Wraps board_id in a new BinderEntity as its object id; a successful reply without data never
     * reaches the callback.
     */
    private static void onMeetRoomSubscribed(final Callback<BinderEntity> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                String boardId = data.getString("board_id");
                BinderEntity binderEntity = new BinderEntity();
                binderEntity.setObjectId(boardId);
                if (callback != null) {
                    callback.onSuccess(binderEntity);
                }
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Requests the org's group_bot_users list, using the org id as the request's user id.
     */
    @Override
    public void loadMembers(Callback<List<BizGroupMember>> callback) {
        String requestId = UUID.randomUUID().toString();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setUserId(getBinderDescription());
        req.put("property", "group_bot_users");

        Log.d(TAG, "fetchAllBots(), request={}", req);
        sdk.startRequestAsync(req, (response, requestId1) -> onBotsFetched(callback, response, requestId1));
    }

    /**
     * An instance method because each bot gets the current org id as object id; a reply without
     * the list gives onSuccess with an empty list.
     */
    private void onBotsFetched(final Callback<List<BizGroupMember>> callback, ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> bots = new ArrayList<>();
            List<ResponseData> botUsers = response.getData().getList("group_bot_users");
            if (botUsers != null) {
                for (ResponseData user : botUsers) {
                    String botId = user.getString("id");
                    BizGroupMember bot = new BizGroupMember();
                    bot.setId(botId);
                    bot.setObjectId(getBinderDescription());
                    bots.add(bot);
                }
            }

            if (callback != null) {
                callback.onSuccess(bots);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the cache.
     */
    @Override
    public List<Tag> getTags() {
        return new ArrayList<Tag>(tagsByKey.values());
    }

    /**
     * Missing keys return null.
     */
    @Override
    public Tag getTag(String key) {
        if (tagsByKey.containsKey(key)) {
            return tagsByKey.get(key);
        }
        return null;
    }

    /**
     * Needs currentUser, which only getSettings creates; before any getSettings call this logs and
     * returns. The initials property is requested as a download, and progress reaches the listener
     * through FileTransferCallbackAdapter.
     */
    @Override
    public void addEntityListener(final EntityBase.PropertyListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(currentUser.getObjectId());
        req.setObjectId(currentUser.getId());
        req.put("properties", Arrays.asList("initials"));

        req.setDownload(true);
        sdk.startRequestAsync(req, new FileTransferCallbackAdapter("initials", listener) {
            @Override
            public void onError(ApiResponse response, String requestId) {
                super.onError(response, requestId);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    /**
     * Same download flow as addEntityListener, but for the signature property.
     */
    @Override
    public void removeEntityListener(EntityBase.PropertyListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(currentUser.getObjectId());
        req.setObjectId(currentUser.getId());
        req.put("properties", Arrays.asList("signature"));

        req.setDownload(true);
        sdk.startRequestAsync(req, new FileTransferCallbackAdapter("signature", listener) {
            @Override
            public void onError(ApiResponse response, String requestId) {
                super.onError(response, requestId);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    @Override
    public void addTagListener(TagListener listener) {
        tagListeners.add(listener);
    }

    @Override
    public void removeTagListener(TagListener listener) {
        tagListeners.remove(listener);
    }

    /**
     * synchronized matches the notification loops, so the list is not changed while a notification
     * iterates it.
     */
    @Override
    public synchronized void addStateListener(StateListener l) {
        if (!profileListeners.contains(l)) {
            profileListeners.add(l);
        }
    }

    @Override
    public synchronized void removeStateListener(StateListener l) {
        profileListeners.remove(l);
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        roleListeners.remove(listener);
    }

    /**
     * With a user id, org_tags are read from the SDK and cached; without one, the cached copy is
     * used. An empty result or invalid JSON returns null.
     */
    @Override
    public JSONObject toJson() {
        String json = null;
        String userId = sdk.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            json = sdk.getAccessToken(userId, "", "org_tags");
            cacheOrgTags(json);
        } else if (cachePrefs != null) {
            json = cachePrefs.getString("tags", null);
            Log.i(TAG, "getOrgTags: use cache");
        }

        Log.d(TAG, "getOrgTags(), json={}", json);

        try {
            return !TextUtils.isEmpty(json) ? new JSONObject(json) : null;
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        return null;
    }

    @Override
    public void addStatusListener(StatusListener listener) {
        roleListeners.add(listener);
    }

    /**
     * Requests an access token for the current user.
     *
     * @param callback: the result callback
     */
    public static void generateAccessToken(final Callback<String> callback) {

        // Static so it works without the singleton; it throws when SdkManager has no SDK.
        BinderService sdk = SdkManager.getSdk();

        if (sdk == null) {
            throw new IllegalStateException("generateAccessToken The SDK must not be null");
        }

        ApiRequest req = new ApiRequest("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());

        sdk.startRequestAsync(req, (response, requestId) -> onAccessTokenGenerated(callback, response, requestId));
    }

    /**
     * The token is the access_token field; a successful reply without data gives onSuccess(null).
     */
    private static void onAccessTokenGenerated(final Callback<String> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String accessToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                accessToken = data.getString("access_token");
            }
            if (callback != null) {
                callback.onSuccess(accessToken);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * get a jwt token
     *
     * @param expire:   the token expiry
     * @param payload:  the content of jwt
     * @param callback: the result callback
     */
    public static void createJwt(long expire, String payload, final Callback<String> callback) {

        BinderService sdk = SdkManager.getSdk();

        if (sdk == null) {
            throw new IllegalStateException("createJWT The SDK must not be null");
        }

        // An empty payload fails locally with onError3(400, ...) and no request is sent; expire is
        // forwarded unchanged.
        if (TextUtils.isEmpty(payload)) {
            if (callback != null) {
                callback.onError3(400, "invalid payload");
            }
            return;
        }

        ApiRequest req = new ApiRequest("CREATE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(sdk.getUserId());

        req.put("expire", expire);
        req.put("payload", payload);

        sdk.startRequestAsync(req, (response, requestId) -> onJwtCreated(callback, response, requestId));
    }

    /**
     * The JWT is the token field; a successful reply without data gives onSuccess(null).
     */
    private static void onJwtCreated(final Callback<String> callback, ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String jwt = null;
            ResponseData data = response.getData();
            if (data != null) {
                jwt = data.getString("token");
            }
            if (callback != null) {
                callback.onSuccess(jwt);
            }
        } else {
            if (callback != null) {
                callback.onError3(
                        response.getErrorCode(),
                        response.getErrorMessage());
            }
        }
    }

    /**
     * Null until a USER_LOADING event arrives, then LOADING or LOAD_COMPLETE.
     */
    @Override
    public LoadState getLoadState() {
        return loadState;
    }

    /**
     * Returns the cached Member's signature.
     */
    @Override
    public String getUpgradeMessage() {
        return getSettings().getSignature();
    }

    /**
     * Returns the cached Member's name.
     */
    @Override
    public String getProfileName() {
        return getSettings().getName();
    }
}
