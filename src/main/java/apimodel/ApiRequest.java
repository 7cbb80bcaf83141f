/*
 * Collects one request to the client core as plain mutable state: a type fixed at construction, id
 * and flag fields, a text action, a JSON body, and two insertion-ordered maps, one for data items
 * and one for options. Most setters are aliases that forward to one canonical setter (setObjectId,
 * setItemId, setMember, setSubscribe, addDataItem, addOption), so every alias writes the same
 * field and whichever is called last wins. Callers fill the request through these setters and read
 * it back through the getters, getData and getOptions; nothing here checks or sends it.
 */
package apimodel;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the client core: a type (such as "CREATE_COMMENT" or "RETRIEVE_LIST"), the ids of
 * the object and item it acts on, named data items and named options. The callers use several
 * names for the same setter; each stands for one of these fields.
 */
public class ApiRequest {
    /**
     * The only final scalar field, so a request keeps the type it was built with for its whole
     * life.
     */
    private final String type;
    private String requestId;
    /**
     * Shared by setObjectId, setBinderId, setBoardId and setTargetId, so the last of these calls
     * replaces any earlier one.
     */
    private String objectId;
    /**
     * Shared by setItemId, setId, setEntityId, setFeedId, setFolderId and setResourceId; the last
     * of these calls wins.
     */
    private String itemId;
    private String userId;
    private String orgId;
    private boolean subscribe;
    private boolean member;
    private boolean uploadRequest;
    private boolean synchronous;
    private boolean download;
    private boolean includeAll;
    private boolean requireData;
    private boolean reportProgress;
    private boolean forceDelete;
    private boolean requiresCallback;
    private String action;
    private JSONObject body;
    /**
     * A LinkedHashMap, so getParams and toString list data items in the order they were first
     * added; putting an existing key again replaces its value but keeps its first position.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    /**
     * Kept apart from params: setFlag, addFlagName and addFilter store Boolean.TRUE here and never
     * touch the data items.
     */
    private final Map<String, Object> options = new LinkedHashMap<>();

    public ApiRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /** The item the request reads, as BinderTransaction.getSteps names its transaction. */
    public void setId(String itemId) {
        setItemId(itemId);
    }

    /** The object (binder, user, group...) the request acts on. */
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setBinderId(String binderId) {
        setObjectId(binderId);
    }

    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    public String getBoardId() {
        // Reads objectId whatever setter filled it, so a request built with setBinderId or
        // setTargetId returns that id here too.
        return objectId;
    }

    public void setTargetId(String targetId) {
        setObjectId(targetId);
    }

    /** The item inside the object (feed, file, folder, todo...) the request acts on. */
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setEntityId(String entityId) {
        setItemId(entityId);
    }

    public void setFeedId(String feedId) {
        setItemId(feedId);
    }

    public void setFolderId(String folderId) {
        setItemId(folderId);
    }

    public void setResourceId(String resourceId) {
        setItemId(resourceId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /** The org a template request acts for: setOrgId under the name those requests use. */
    public void setCredential(String orgId) {
        setOrgId(orgId);
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public void setSubscription(boolean subscribe) {
        setSubscribe(subscribe);
    }

    public void setSubscribeFlag(boolean subscribe) {
        setSubscribe(subscribe);
    }

    /** Sent as a member of the object rather than as its owner. */
    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public void setAsMember(boolean member) {
        setMember(member);
    }

    public void setMemberRequest(boolean member) {
        setMember(member);
    }

    public void setMemberFlag(boolean member) {
        setMember(member);
    }

    public boolean isUploadRequest() {
        return uploadRequest;
    }

    public void setUploadRequest(boolean uploadRequest) {
        this.uploadRequest = uploadRequest;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public void setAsync(boolean async) {
        // Stores the inverse: setAsync(true) leaves synchronous false and setAsync(false) makes it
        // true.
        setSynchronous(!async);
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    public boolean isRequireData() {
        return requireData;
    }

    public void setRequireData(boolean requireData) {
        this.requireData = requireData;
    }

    public void setNeedResponse(boolean needResponse) {
        // Same field as setRequireData, so isRequireData reports the value whichever name set it.
        setRequireData(needResponse);
    }

    public void setReportProgress(boolean reportProgress) {
        this.reportProgress = reportProgress;
    }

    public boolean isForceDelete() {
        return forceDelete;
    }

    public void setForceDelete(boolean forceDelete) {
        this.forceDelete = forceDelete;
    }

    public boolean isRequiresCallback() {
        return requiresCallback;
    }

    public void setRequiresCallback(boolean requiresCallback) {
        this.requiresCallback = requiresCallback;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JSONObject getBody() {
        return body;
    }

    public boolean hasBody() {
        // True only while setBody or setJsonParams holds a non-null object; passing null to either
        // clears it again.
        return body != null;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setJsonParams(JSONObject json) {
        setBody(json);
    }

    /**************************************************************************
     * Data items
     **************************************************************************/
    public Map<String, Object> getParams() {
        // Returns the map itself, not a copy, so changes a caller makes through it show in
        // getParam, getString, getData and toString.
        return params;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public String getString(String key) {
        // A missing key and a key stored with a null value both give null; any other value becomes
        // text through String.valueOf, so a stored 5 gives "5" and Boolean.TRUE gives "true".
        Object value = params.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public boolean hasParam(String key) {
        // Unlike getParam, tells a key stored with a null value (true) apart from a key never
        // added (false).
        return params.containsKey(key);
    }

    /** The data items as JSON; collections become arrays. */
    public JSONObject getData() {
        // Builds a new JSONObject from params on each call, so keys added or replaced later do not
        // change an object already returned.
        return new JSONObject(params);
    }

    public void addDataItem(String key, Object value) {
        // The one writer of params: every data alias in this section forwards here, so they differ
        // only in name and a repeated key overwrites.
        params.put(key, value);
    }

    public void addParam(String key, Object value) {
        addDataItem(key, value);
    }

    public void putParam(String key, Object value) {
        addDataItem(key, value);
    }

    public void put(String key, Object value) {
        addDataItem(key, value);
    }

    public void setParam(String key, Object value) {
        addDataItem(key, value);
    }

    public void addArg(String key, Object value) {
        addDataItem(key, value);
    }

    public void addArgument(String key, Object value) {
        addDataItem(key, value);
    }

    public void addParameter(String key, Object value) {
        addDataItem(key, value);
    }

    public void putParameter(String key, Object value) {
        addDataItem(key, value);
    }

    public void putAttribute(String key, Object value) {
        addDataItem(key, value);
    }

    public void addBooleanArg(String key, Boolean value) {
        // Takes a boxed Boolean, so null is accepted and stored; hasParam then returns true while
        // getParam and getString return null.
        addDataItem(key, value);
    }

    public void addBooleanParam(String key, Boolean value) {
        addDataItem(key, value);
    }

    public void putBoolean(String key, Boolean value) {
        addDataItem(key, value);
    }

    /**************************************************************************
     * Options
     **************************************************************************/
    public Map<String, Object> getOptions() {
        return options;
    }

    public boolean getOption(String key) {
        // A Boolean value is returned as stored; any other non-null value counts as true and a
        // missing or null one as false. Example: addOption("x", "no") gives true, addOption("x",
        // Boolean.FALSE) gives false.
        Object value = options.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null;
    }

    public void addOption(String key, Object value) {
        options.put(key, value);
    }

    public void putOption(String key, Object value) {
        addOption(key, value);
    }

    public void addFlag(String key, Object value) {
        addOption(key, value);
    }

    public void putFlag(String key, Object value) {
        addOption(key, value);
    }

    public void setFlag(String key) {
        // After this getOption(key) returns true; addOption(key, Boolean.FALSE) makes it return
        // false again.
        addOption(key, Boolean.TRUE);
    }

    public void addFlagName(String key) {
        addOption(key, Boolean.TRUE);
    }

    public void addFilter(String key) {
        addOption(key, Boolean.TRUE);
    }

    @Override
    public String toString() {
        // Lists the type, the request, object and item ids and both maps, but leaves out userId,
        // orgId, every boolean flag, action and body.
        return "ApiRequest{type=" + type + ", requestId=" + requestId + ", objectId=" + objectId
                + ", itemId=" + itemId + ", params=" + params + ", options=" + options + '}';
    }
}
