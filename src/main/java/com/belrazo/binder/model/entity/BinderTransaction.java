/*
 * Wraps one stored transaction record and exposes its fields, its steps and the files it
 * references, reading values by key through the EntityBase getters. Some getters cache a value in
 * a field the first time it is non-empty. The custom_data JSON is parsed once, guarded by
 * customDataParsed, into listView, filter and stepGroupProgresses. Steps and the workflow step are
 * requested through client.send, whose callbacks fill the steps set and the workflowStep field, so
 * what the getters return depends on whether a response has already arrived. Nested classes model
 * steps, actions, action logs, display status, step groups and mandatory read attachments parsed
 * from JSON.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import android.util.ArrayMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

import app.feed.TeamAccess;

/**
 * Transaction(Request) information in a binder
 */
public class BinderTransaction extends EntityBase implements Parcelable {

    public static final String TAG = BinderTransaction.class.getSimpleName();

    /**
     * Keys into the stored record, passed to getString, getBoolean, getInt and getLong2 by the
     * getters below.
     */
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_SUB_TITLE = "sub_title";
    public static final String PROPERTY_SUB_TYPE = "sub_type";
    public static final String PROPERTY_CREATOR = "creator";
    public static final String PROPERTY_UPDATED_TIME = "updated_time";
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_STEP_GROUPS = "step_groups";
    public static final String PROPERTY_TEMPLATE_NAME = "template_name";
    public static final String PROPERTY_TEMPLATE_DESCRIPTION = "template_description";
    public static final String PROPERTY_IS_TEMPLATE = "is_template";
    public static final String PROPERTY_CALLBACK_URL = "callback_url";
    public static final String PROPERTY_TRANSACTION_REFERERENCES = "transaction_references";
    public static final String PROPERTY_DELETED_TRANSACTION_REFERERENCES = "deleted_transaction_references";
    public static final String PROPERTY_TXN_CUSTOM_DATA = "custom_data";

    public static final String PROPERTY_TXN_CARD = "card";
    public static final String PROPERTY_CONVERTED_PDF_RESOURCE = "converted_pdf_resource";
    public static final String PROPERTY_TXN_LISTVIEW = "listview";
    public static final String PROPERTY_DISPLAY_STATUS = "display_status";
    public static final String PROPERTY_STEP_TIMEOUT = "step_timeout";
    public static final String PROPERTY_EXPIRATION_DATE = "expiration_date";
    public static final String PROPERTY_TXN_FILTER = "filter";
    public static final String PROPERTY_TXN_MY_REMINDER_TIME = "my_reminder_time";
    public static final String PROPERTY_CUSTOM_FOLDER_NAME = "custom_folder_name";
    public static final String PROPERTY_HAS_CUSTOM_FOLDER = "has_custom_folder";
    public static final String PROPERTY_ATTACHMENT_FOLDER = "attachment_folder";
    public static final String PROPERTY_PIN = "pin";
    public static final String PROPERTY_RESOURCES = "resources";
    public static final String PROPERTY_TXN_IS_DELETED = "is_deleted";

    /**
     * Values returned by getViewType; hasActionableStep treats VIEW_TYPE_NORMAL specially by
     * skipping steps that already have action logs.
     */
    public static final int VIEW_TYPE_NORMAL = 100;
    public static final int VIEW_TYPE_CARD = 200;
    public static final int VIEW_TYPE_LIST_VIEW = 300;

    private long sequence = 0L;
    private String listView;
    private ArrayMap<String, String> filter;

    private String title;
    private String subTitle;
    private BoardUser creator;

    /**
     * Declared before steps because instance initializers run in declaration order, and the
     * TreeSet needs this comparator when it is built.
     */
    private final Comparator<Step> stepComparator = (lhs, rhs) -> compareStepsByOrder(lhs, rhs);

    /**
     * Replaced by parseCustomData only when custom_data holds a steps_groups array; otherwise it
     * stays empty.
     */
    private ArrayList<StepGroupProgress> stepGroupProgresses = new ArrayList<>();

    // sorted by order_number asc then sequence asc
    private final TreeSet<Step> steps = new TreeSet<>(stepComparator);

    /**
     * Written in the send callback of getWorkflowStep and read by getWorkflowStep; volatile makes
     * a write on one thread visible to readers on another.
     */
    private volatile WorkflowStep workflowStep;
    /**
     * Cache for getCard; it is refilled from the record only while it is empty.
     */
    private String card;
    private String content;
    /**
     * Set only through setCustomFolderName and read by getCustomFolderNameOrDefault;
     * getCustomFolderName reads the stored property instead.
     */
    private String customFolderName;
    /**
     * Zero means not read yet, so a stored created_time of 0 is read again on every call.
     */
    private long createdTime = 0L;

    /**
     * Zero means not computed yet; after getStepTimeout runs it is always at least 10000, so the
     * clamp runs once.
     */
    private long stepTimeout = 0L;
    /**
     * Set as the first step of parseCustomData, so custom_data is parsed at most once even when it
     * is empty or malformed.
     */
    private boolean customDataParsed;

    private String callbackUrl;

    /**
     * A step of the transaction, built from the transaction's object id and the step id; its
     * values come from the stored record, some cached on first read.
     */
    public static class Step extends EntityBase {

        /**
         * -1 marks the sequence as not read yet; a stored value of -1 is therefore read again on
         * every call.
         */
        private long sequence = -1L;
        private int orderNumber = -1;
        private String actionStyle;
        private ArrayList<StepAction> actions = new ArrayList<>(4);
        private ArrayList<ActionLog> actionLogs = new ArrayList<>(4);

        public Step(String workspaceId, String id) {
            super(workspaceId, id);
        }

        public long getSequence() {
            if (sequence == -1L)
                sequence = getLong2("sequence");
            return sequence;
        }

        /**
         * Reads the stored value directly, bypassing the cached sequence field.
         */
        public final long getRawSequence() {
            return super.getLong2("sequence");
        }

        /**
         * The order number is stored as a string; any value that Integer.parseInt rejects becomes
         * 0. Example: "3" gives 3, "abc" gives 0. A result of -1 is parsed again on the next call.
         */
        public int getOrderNumber() {
            if (orderNumber == -1) {
                try {
                    orderNumber = Integer.parseInt(getString("order_number"));
                } catch (NumberFormatException e) {
                    orderNumber = 0;
                }
            }

            return orderNumber;
        }

        public int getStatus() {
            return getInt("status");
        }

        public int getType() {
            return getInt("type");
        }

        public String getStepGroupId() {
            return super.getString("step_group_id");
        }

        /**
         * Statuses 20, 30 and 40 count as finished; any other value does not.
         */
        private static boolean isFinishedStatus(int status) {
            return (status == 20 || status == 30 || status == 40);
        }

        public boolean isFinished() {
            return isFinishedStatus(getStatus());
        }

        /**
         * Parses the actions JSON array once into the cached list; while the list is empty, for an
         * empty array or missing JSON, each call parses again.
         */
        public List<StepAction> getActions() {
            if (actions.isEmpty()) {
                String actionsJson = getActionsJson();
                if (!TextUtils.isEmpty(actionsJson)) {
                    try {
                        JSONArray array = new JSONArray(actionsJson);
                        int number = array.length();
                        for (int i = 0; i < number; i++) {
                            JSONObject object = array.getJSONObject(i);
                            actions.add(StepAction.parse(object));
                        }
                    } catch (Exception e) {
                        // The actions parsed before the error stay in the cache, and the rest of
                        // the array is skipped.
                        Log.w(TAG, "Malformed actions={}", actionsJson);
                    }
                }
            }

            // A copy, so callers cannot change the cached list.
            return new ArrayList<>(actions);
        }

        public String getActionsJson() {
            return getString("actions");
        }

        /**
         * Builds one ActionLog per id in action_logs under this step's object id, once; the list
         * is rebuilt on each call while it is empty.
         */
        public List<ActionLog> getActionLogs() {
            if (actionLogs.isEmpty()) {
                List<String> ids = getStringList("action_logs");
                if (ids != null && !ids.isEmpty()) {
                    for (String id : ids) {
                        ActionLog bas = new ActionLog(objectId, id);
                        actionLogs.add(bas);
                    }
                }
            }

            return new ArrayList<ActionLog>(actionLogs);
        }

        /**
         * Checks the cached list first so that a filled cache avoids the copy made by
         * getActionLogs.
         */
        public boolean hasActionLogs() {
            return (!actionLogs.isEmpty()) || (!getActionLogs().isEmpty());
        }

        /**
         * Cached once the stored value is non-empty.
         */
        public String getActionStyle() {
            if (TextUtils.isEmpty(actionStyle))
                actionStyle = getString("action_style");

            return actionStyle;
        }

        public String getCustomData() {
            return getString("custom_data");
        }

        /**
         * Builds a new BoardUser on each call, under the step's object id, from the stored
         * assignee id.
         */
        public BoardUser getAssignee() {
            String assignee = getString("assignee");
            return new BoardUser(objectId, assignee);
        }
    }

    /**
     * One button or action of a step, parsed from JSON; every field except forceRead is final.
     */
    public static class StepAction {
        public final String id;

        public final String style;

        public final String text;

        public final String payload;

        public final String feedMsg;

        /**
         * Records whether the JSON had a primary key at all, so toJson writes primary back only
         * when parse saw it, and getMandatoryReadAttachments can tell a missing flag from false.
         */
        private final boolean hasPrimary;

        public final boolean primary;

        public boolean forceRead;

        public final String type;

        public StepAction(String id, String style, String text,
                          String payload, String feedMsg,
                          boolean hasPrimary, boolean primary, boolean forceRead, String type) {
            this.id = id;
            this.style = style;
            this.text = text;
            this.payload = payload;
            this.feedMsg = feedMsg;
            this.hasPrimary = hasPrimary;
            this.primary = primary;
            this.forceRead = forceRead;
            this.type = type;
        }

        /**
         * Missing string keys become empty strings, except type, which becomes null; missing
         * booleans become false.
         */
        public static StepAction parse(JSONObject jo) {
            return new StepAction(
                    jo.optString("id"),
                    jo.optString("style"),
                    jo.optString("text"),
                    jo.optString("payload"),
                    jo.optString("feed_msg"),
                    jo.has("primary"),
                    jo.optBoolean("primary", false),
                    jo.optBoolean("force_read", false),
                    jo.optString("type", null)
            );
        }

        /**
         * Maps the known ACTION_TYPE_ values to short names; an unknown type returns an empty
         * string, as a null type does.
         */
        public String getActionName() {
            // type is null when the action has no "type" field
            if (type == null) {
                return "";
            }
            switch (type) {
                case "ACTION_TYPE_FILL_FORM":
                    return "fill_out_form";
                case "ACTION_TYPE_UPLOAD":
                    return "upload";
                case "ACTION_TYPE_CONFIRM":
                    return "confirm";
                case "ACTION_TYPE_DECLINE":
                    return "decline";
                case "ACTION_TYPE_APPROVE":
                    return "approve";
                case "ACTION_TYPE_ACKNOWLEDGE":
                    return "acknowledge";
                case "ACTION_TYPE_DONE":
                    return "done";
                case "ACTION_TYPE_REOPEN":
                    return "reopen";
            }
            return "";
        }

        /**
         * Mirrors parse: primary is written only if it was present, type only if non-empty, so
         * parse then toJson keeps those keys absent when they were absent.
         */
        public JSONObject toJson() {
            JSONObject stepAction = new JSONObject();
            try {
                stepAction.put("id", id);
                stepAction.put("style", style);
                stepAction.put("text", text);
                stepAction.put("payload", payload);
                stepAction.put("feed_msg", feedMsg);
                if (hasPrimary) stepAction.put("primary", primary);
                stepAction.put("force_read", forceRead);
                if (!TextUtils.isEmpty(type)) stepAction.put("type", type);
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            return stepAction;
        }

        @Override
        public String toString() {
            return "StepAction{" +
                    "mId='" + id + '\'' +
                    ", mText='" + text + '\'' +
                    ", mPayload='" + payload + '\'' +
                    ", mFeedMsg='" + feedMsg + '\'' +
                    ", mIsPrimary=" + primary +
                    ", mForceRead=" + forceRead +
                    ", mType=" + type +
                    '}';
        }
    }

    /**
     * An action log entry of a step, built from a stored id; its type comes from the custom_action
     * JSON.
     */
    public static class ActionLog extends EntityBase {

        private String cachedType;

        ActionLog(String workspaceId, String id) {
            super(workspaceId, id);
        }

        private String getCustomAction() {
            return super.getString("custom_action");
        }

        public String getClickButtonId() {
            return super.getString("click_btn_id");
        }

        /**
         * Parses custom_action once and caches its type; while the cached type is empty, each call
         * parses again.
         */
        public String getType() {
            if (TextUtils.isEmpty(cachedType)) {
                String ca = getCustomAction();
                if (!TextUtils.isEmpty(ca)) {
                    try {
                        JSONObject jo = new JSONObject(ca);
                        cachedType = jo.optString("type");
                    } catch (JSONException e) {
                        // Malformed custom_action JSON is not swallowed here and reaches the
                        // caller as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            }

            return cachedType;
        }
    }

    /**
     * Text and style shown for the transaction's status, with an optional customized style.
     */
    public static class DisplayStatus {
        public final String text;

        public final String style;

        public final CustomizedStyle customizedStyle;

        private DisplayStatus(String text, String style, CustomizedStyle customizedStyle) {
            this.text = text;
            this.style = style;
            this.customizedStyle = customizedStyle;
        }

        /**
         * customizedStyle is null when the JSON has no customized_style object.
         */
        static DisplayStatus parse(JSONObject jo) {
            JSONObject custom = jo.optJSONObject("customized_style");
            return new DisplayStatus(jo.optString("text"), jo.optString("style"),
                    custom == null ? null : CustomizedStyle.parse(custom));
        }
    }

    public static class CustomizedStyle {
        public final String textColor;
        public final String backgroundColor;

        CustomizedStyle(String textColor, String backgroundColor) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Missing color keys become empty strings through optString.
         */
        static CustomizedStyle parse(JSONObject jo) {
            return new CustomizedStyle(
                    jo.optString("text_color"),
                    jo.optString("background_color")
            );
        }
    }

    /**
     * A step group parsed from the step_groups JSON: its id, completion type and name.
     */
    public static class StepGroup {
        private final String groupId;
        private final int completionType;
        private final String name;

        public StepGroup(String groupId, int completionType, String name) {
            this.groupId = groupId;
            this.completionType = completionType;
            this.name = name;
        }

        /**
         * Missing keys give an empty id and name and a completion type of 0.
         */
        static StepGroup parse(JSONObject jo) {
            return new StepGroup(
                    jo.optString("step_group_id"),
                    jo.optInt("completion_type"),
                    jo.optString("name")
            );
        }

        public String getGroupId() {
            return groupId;
        }

        public int getCompletionType() {
            return completionType;
        }

        @Override
        public String toString() {
            return "StepGroup{" +
                    "groupId='" + groupId + '\'' +
                    ", name='" + name + '\'' +
                    ", completionType=" + completionType +
                    '}';
        }
    }

    /**
     * Progress data for one group of steps, keyed by the order number its steps share.
     */
    public static class StepGroupProgress {
        private final int orderNumber;
        private final int requiredAssignees;
        private final String groupName;

        private StepGroupProgress(int orderNumber, int requiredAssignees, String groupName) {
            this.orderNumber = orderNumber;
            this.requiredAssignees = requiredAssignees;
            this.groupName = groupName;
        }

        public String getGroupName() {
            return groupName;
        }

        /**
         * Uses req_assignees when present; otherwise counts the steps whose order number equals
         * the group's. Example: steps with order numbers 1, 1 and 2 and a group with order_number
         * 1 give 2 required assignees.
         */
        static StepGroupProgress parse(JSONObject jo, List<Step> steps) {
            int orderNumber = jo.optInt("order_number");

            if (jo.has("req_assignees")) {
                return new StepGroupProgress(
                        orderNumber,
                        jo.optInt("req_assignees"),
                        jo.optString("group_name")
                );
            } else {
                // no req_assignees: count the steps sharing this order number
                int reqAssignees = 0;
                for (Step step : steps) {
                    if (step.getOrderNumber() == orderNumber) {
                        ++reqAssignees;
                    }
                }

                return new StepGroupProgress(
                        orderNumber,
                        reqAssignees,
                        jo.optString("group_name")
                );
            }
        }

        public int getOrderNumber() {
            return this.orderNumber;
        }

        public int getRequiredAssignees() {
            return this.requiredAssignees;
        }
    }

    public BinderTransaction() {
    }

    public BinderTransaction(String workspaceId, String transId) {
        super(workspaceId, transId);
    }

    /**
     * Factory that only calls the two-argument constructor.
     */
    public static BinderTransaction create(String workspaceId, String transId) {
        return new BinderTransaction(workspaceId, transId);
    }

    public int getType() {
        return getInt("type");
    }

    /**
     * Reads the stored title on every call; the field just keeps the last value read.
     */
    public final String getTitle() {
        title = getString(PROPERTY_TITLE);

        return title;
    }

    public final String getSubTitle() {
        subTitle = getString(PROPERTY_SUB_TITLE);

        return subTitle;
    }

    public String getSubType() {
        return super.getString(BinderTransaction.PROPERTY_SUB_TYPE);
    }

    public final long getSequence() {
        return super.getLong2("sequence");
    }

    public int getStatus() {
        return getInt(PROPERTY_STATUS);
    }

    /**
     * isStarted, isOpen and isCompleted compare the raw status with 30: status 30 satisfies all
     * three, status 10 is open but not started.
     */
    public boolean isStarted() {
        return getStatus() >= 30;
    }

    public boolean isOpen() {
        return getStatus() <= 30;
    }

    public boolean isCompleted() {
        return getStatus() == 30;
    }

    /**
     * Cached once non-zero; see createdTime.
     */
    public long getCreatedTime() {
        if (createdTime == 0L) {
            createdTime = getLong2("created_time");
        }
        return createdTime;
    }

    // checks if current BinderTransaction has actionable steps.
    public final boolean hasActionableStep() {
        // Only status 10 can have an actionable step; any other status returns false at once.
        if (getStatus() != 10) {
            return false;
        }

        // getSteps sends a new steps request on each call and returns the steps known now, sorted
        // by order number then sequence.
        Collection<Step> steps = getSteps();
        Integer currOrderSeqNum = null;
        for (Step s : steps) {
            //when viewType is normal, we can check action_log first to filter finished step
            if (getViewType() == VIEW_TYPE_NORMAL && s.hasActionLogs() || s.isFinished()) {
                continue;
            }
            // check order_number of current step to avoid checking its assignee when it is not processed yet.
            int orderSeqNum = s.getOrderNumber();
            if (currOrderSeqNum == null) {
                currOrderSeqNum = orderSeqNum;
            } else if (orderSeqNum > currOrderSeqNum) {
                return false;
            }
            // True when the assignee is a board member of a team TeamAccess reports the user
            // belongs to, or is the current user.
            final BoardUser assignee = s.getAssignee();
            if (assignee != null && ((assignee.isBoardMemberType()
                    && TeamAccess.isTeamMember(assignee.getUserGroupId()))
                    || assignee.isMyself())) {
                return true;
            }
        }
        return false;
    }

    public final boolean isTemplate() {
        return getBoolean(PROPERTY_IS_TEMPLATE);
    }

    public final String getTemplateDescription() {
        return getString(PROPERTY_TEMPLATE_DESCRIPTION);
    }

    public final String getTemplateName() {
        return getString(PROPERTY_TEMPLATE_NAME);
    }

    public long getUpdatedTime() {
        return super.getLong2(PROPERTY_UPDATED_TIME);
    }

    /**
     * Sends a RETRIEVE_LIST request for the steps property and returns a copy of the steps set as
     * it stands when send returns; handleStepsResponse replaces the set's contents when the
     * response is handled.
     */
    public final List<Step> getSteps() {
        String transactionId = UUID.randomUUID().toString();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(transactionId);
        request.setId(id);
        request.setObjectId(objectId);
        request.put("property", "steps");
        client.send(request, (response, transId) -> {
            handleStepsResponse(response, transId);
        });

        return new ArrayList<>(steps);
    }

    /**
     * Triggers the one-time custom_data parse and returns a copy of the progress list.
     */
    public List<StepGroupProgress> getStepGroupProgressList() {
        if (!customDataParsed)
            parseCustomData();

        return new ArrayList<>(stepGroupProgresses);
    }

    /**
     * Parses step_groups on each call; a missing or malformed value is logged and gives the groups
     * parsed before the error, possibly none.
     */
    public List<StepGroup> getStepGroups() {
        List<StepGroup> groups = new ArrayList<>();

        String json = super.getString(BinderTransaction.PROPERTY_STEP_GROUPS);
        try {
            JSONArray jo = new JSONArray(json);
            int size = jo.length();
            for (int i = 0; i < size; i++) {
                groups.add(StepGroup.parse(jo.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Malformed StepGroup={}", json);
        }

        return groups;
    }

    /**
     * Example: a non-empty listview gives VIEW_TYPE_LIST_VIEW; with no listview, an empty card and
     * type 0 give VIEW_TYPE_NORMAL; a card or a non-zero type gives VIEW_TYPE_CARD.
     */
    public int getViewType() {
        // getListView runs the one-time custom_data parse, which itself calls getSteps.
        if (!TextUtils.isEmpty(getListView())) {
            return VIEW_TYPE_LIST_VIEW;
        }

        if (TextUtils.isEmpty(getCard()) && getType() == 0) {
            return VIEW_TYPE_NORMAL;
        }

        return VIEW_TYPE_CARD;
    }

    public String getCustomData() {
        return getString(PROPERTY_TXN_CUSTOM_DATA);
    }

    /**
     * Cached once non-empty; while empty, the stored card is read again on each call.
     */
    public final String getCard() {
        if (TextUtils.isEmpty(card))
            card = getString(PROPERTY_TXN_CARD);

        return card;
    }

    public String getListView() {
        if (!customDataParsed)
            parseCustomData();

        return listView;
    }

    /**
     * Null when custom_data has no filter object; an empty filter object gives an empty map.
     */
    public Map<String, String> getFilter() {
        if (!customDataParsed)
            parseCustomData();

        return filter;
    }

    public final String getContent() {
        if (TextUtils.isEmpty(content)) {
            content = getString("content");
        }
        return content;
    }

    /**
     * Null when no converted_pdf_resource id is stored; otherwise a Resource that carries this
     * transaction's object id and the stored resource id.
     */
    public Resource getConvertedPdfResource() {
        Resource ir = null;

        String resourceId = super.getString(PROPERTY_CONVERTED_PDF_RESOURCE);
        if (!TextUtils.isEmpty(resourceId)) {
            ir = new Resource();
            ir.objectId = objectId;
            ir.id = resourceId;
        }
        return ir;
    }

    /**
     * Parses the resources JSON on each call; missing name, client_uuid or url become empty
     * strings, and a JSON error returns the resources parsed before it.
     */
    public List<TxnResource> getResources() {
        List<TxnResource> resources = new ArrayList<>();
        String json = super.getString(PROPERTY_RESOURCES);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.optJSONObject(i);
                    resources.add(new TxnResource(jo.optString("name", ""), jo.optString("client_uuid", ""),
                            jo.optString("url", "")));
                }
            } catch (JSONException e) {
                Log.d(TAG, "getResources: {}", e.getMessage());
            }
        }
        return resources;
    }

    /**
     * Null when display_status is empty or not valid JSON.
     */
    public final DisplayStatus getDisplayStatus() {
        String ds = super.getString(PROPERTY_DISPLAY_STATUS);
        if (!TextUtils.isEmpty(ds)) {
            try {
                return DisplayStatus.parse(new JSONObject(ds));
            } catch (JSONException e) {
                Log.w(TAG, "Malformed display_status={}", ds);
                return null;
            }
        }

        return null;
    }

    public String getCardData() {
        return super.getString(PROPERTY_TXN_CARD);
    }

    /**
     * Reads step_timeout and clamps it to between 10000 and 180000, with 30000 for 0. Example:
     * 5000 becomes 10000, 200000 becomes 180000, 60000 stays.
     */
    public long getStepTimeout() {
        if (stepTimeout == 0L) {
            stepTimeout = getInt(PROPERTY_STEP_TIMEOUT);

            if (stepTimeout == 0L) {
                stepTimeout = 30000L;
            } else if (stepTimeout < 10000L) {
                stepTimeout = 10000L;
            } else if (stepTimeout > 180000L) {
                stepTimeout = 180000L;
            }
        }

        return stepTimeout;
    }

    public long getMyReminderTime() {
        return super.getLong2(BinderTransaction.PROPERTY_TXN_MY_REMINDER_TIME);
    }

    public final long getExpirationDate() {
        return getLong2(BinderTransaction.PROPERTY_EXPIRATION_DATE);
    }

    public boolean isDeleted() {
        return super.getBoolean(BinderTransaction.PROPERTY_TXN_IS_DELETED);
    }

    /**
     * Only affects getCustomFolderNameOrDefault and so the object id of the folder built by
     * getAttachmentFolder.
     */
    public void setCustomFolderName(String folderName) {
        customFolderName = folderName;
    }

    public String getCustomFolderName() {
        return getString(PROPERTY_CUSTOM_FOLDER_NAME);
    }

    public boolean hasCustomFolder() {
        return getBoolean(PROPERTY_HAS_CUSTOM_FOLDER);
    }

    /**
     * Null when no attachment folder id is stored; otherwise a Folder whose object id is the
     * custom folder name if one was set, else this transaction's object id.
     */
    public Folder getAttachmentFolder() {
        String fid = getString(PROPERTY_ATTACHMENT_FOLDER);
        if (TextUtils.isEmpty(fid)) {
            return null;
        }
        Folder folder = new Folder();
        folder.setObjectId(getCustomFolderNameOrDefault());
        folder.setId(fid);
        return folder;
    }

    public String getCustomFolderNameOrDefault() {
        if (TextUtils.isEmpty(customFolderName)) {
            return objectId;
        }
        return customFolderName;
    }

    public String getCallbackUrl() {
        if (TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = getString(PROPERTY_CALLBACK_URL);
        }
        return callbackUrl;
    }

    /**
     * Sends GET_WORKFLOW_STEP_BY_BASE_OBJECT with this transaction's id as the base object while
     * no step is cached.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep == null) {
            List<WorkflowStep> steps = new ArrayList<>();

            String transactionId = UUID.randomUUID().toString();
            ApiRequest request = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            request.setRequestId(transactionId);
            request.setObjectId(objectId);
            request.put("base_object_id", id);
            // The callback keeps the first step, also when the answer comes after send returns;
            // until then null is returned, and on failure the next call sends the request again.
            client.send(request, (response, transId) -> {
                addWorkflowStepFromResponse(steps, response, transId);
                if (workflowStep == null && !steps.isEmpty()) {
                    workflowStep = steps.get(0);
                }
            });
        }
        return workflowStep;
    }

    /**
     * Adds a step only for a successful response whose data carries a non-empty step_id; every
     * other response leaves the list unchanged.
     */
    private void addWorkflowStepFromResponse(List<WorkflowStep> steps,
                                             ApiResponse response, String transId) {
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }

        ResponseData data = response.getData();
        if (data == null) {
            return;
        }

        String stepId = data.getString("step_id");
        if (TextUtils.isEmpty(stepId)) {
            return;
        }

        steps.add(new WorkflowStep(objectId, stepId));
    }

    /**
     * A failed response, missing data or an empty steps list leaves the current steps untouched.
     */
    private void handleStepsResponse(ApiResponse response, String transId) {
        if (!response.isSuccess()) {
            Log.d(TAG, "retrieve steps failed, errorCode={}, errorMsg={}",
                    response.getErrorCode(), response.getErrorMessage());
            return;
        }

        ResponseData data = response.getData();
        if (data == null) {
            Log.w(TAG, "retrieve steps, empty data, resp={}", response);
            return;
        }

        List<ResponseData> stepList = data.getList("steps");
        if (CollectionUtils.isEmpty(stepList)) {
            Log.w(TAG, "retrieve steps, empty steps, resp={}", response);
            return;
        }

        // Cleared only once a non-empty list has arrived, so the set holds exactly the steps of
        // the latest successful response; two steps that compare equal, by the same order number
        // and sequence, keep just one entry.
        steps.clear();

        for (ResponseData step : stepList) {
            String stepId = step.getString("id");
            steps.add(new Step(objectId, stepId));
        }
    }

    /**
     * Orders by order number, then by sequence. Example: (order 1, seq 5) comes before (order 2,
     * seq 1), and (order 1, seq 2) before (order 1, seq 5). Null on either side compares equal.
     */
    private static int compareStepsByOrder(Step lhs, Step rhs) {
        if (lhs == null || rhs == null) {
            return 0;
        }

        int lo = lhs.getOrderNumber();
        int ro = rhs.getOrderNumber();

        if (lo < ro) {
            return -1;
        }

        if (lo > ro) {
            return 1;
        }

        return Long.compare(lhs.getSequence(), rhs.getSequence());
    }

    /**
     * Compares sequence only; transactionComparator sorts reference lists with it.
     */
    private static int compareReferencesById(BinderEntity lhs, BinderEntity rhs) {
        return Long.compare(lhs.getSequence(), rhs.getSequence());
    }

    // sorted by sequence asc
    private final Comparator<BinderEntity> transactionComparator = (lhs, rhs) -> compareReferencesById(lhs, rhs);

    /**
     * Parses custom_data into listView, filter and stepGroupProgresses; on a parse error, the
     * fields set before it keep their new values and the rest keep their old ones.
     */
    private void parseCustomData() {
        // Set before parsing, so an empty or malformed custom_data is never parsed again.
        customDataParsed = true;

        String json = getCustomData();

        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject jo = new JSONObject(json);
            listView = jo.optString(PROPERTY_TXN_LISTVIEW);

            JSONObject fjo = jo.optJSONObject(PROPERTY_TXN_FILTER);
            if (fjo != null) {
                JSONArray fieldNames = fjo.names();
                // names() is null for an empty object
                int size = fieldNames == null ? 0 : fieldNames.length();
                // Entries with an empty key are skipped; values are read with optString.
                filter = new ArrayMap<>(size);
                for (int i = 0; i < size; ++i) {
                    String key = fieldNames.optString(i);
                    if (!TextUtils.isEmpty(key)) {
                        String value = fjo.optString(key);
                        filter.put(key, value);
                    }
                }
            }

            // The key is steps_groups, distinct from the step_groups property read by
            // getStepGroups.
            JSONArray sgps = jo.optJSONArray("steps_groups");
            if (sgps != null) {
                int size = sgps.length();
                stepGroupProgresses = new ArrayList<>(size);
                // Required-assignee counts without req_assignees are computed against the steps
                // known at this moment.
                List<Step> ss = getSteps();
                for (int i = 0; i < size; ++i) {
                    stepGroupProgresses.add(StepGroupProgress.parse(sgps.getJSONObject(i), ss));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Malformed custom_data={}", json);
        }
    }

    /**
     * Null when custom_data is empty, not valid JSON or has no integration object; the object is
     * parsed fresh on each call.
     */
    public JSONObject getIntegrationData() {
        String json = getCustomData();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject dso = new JSONObject(json);
                return dso.optJSONObject("integration");
            } catch (JSONException e) {
                Log.e(TAG, "getIntegrationData: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Same as getIntegrationData, for the docusign object.
     */
    public JSONObject getDocuSignData() {
        String json = getCustomData();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject dso = new JSONObject(json);
                return dso.optJSONObject("docusign");
            } catch (JSONException e) {
                Log.e(TAG, "getDocuSignData: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the mandatory read attachments from custom_data that match a current transaction
     * reference and apply to the given step. An empty result is the immutable
     * Collections.emptyList; action must not be null.
     */
    public final List<MandatoryReadAttachment> getMandatoryReadAttachments(Step step, StepAction action) {
        List<MandatoryReadAttachment> ret = Collections.emptyList();

        // skip if the action is secondary
        if (action.hasPrimary && !action.primary) {
            // An action that explicitly sets primary to false gets no attachments; an action
            // without the key is treated as primary.
            return ret;
        }
        // With a null filter, getTransactionReferences keeps only references of binder type 0.
        List<BinderEntity> binder2List = getTransactionReferences(null);
        if (CollectionUtils.isEmpty(binder2List)) {
            return ret;
        }
        String customData = getCustomData();
        if (TextUtils.isEmpty(customData)) {
            return ret;
        }

        try {
            JSONObject rootJson = new JSONObject(customData);
            JSONArray attachmentsJson = rootJson.optJSONArray("mandatory_read_attachments");
            if (attachmentsJson == null) {
                return ret;
            }
            int attachmentNumber = attachmentsJson.length();
            ret = new ArrayList<>(attachmentNumber);
            for (int i = 0; i < attachmentNumber; i++) {
                JSONObject attachmentJson = attachmentsJson.optJSONObject(i);
                if (attachmentJson == null) {
                    continue;
                }
                // The attachment id is matched against reference sequences, not ids; an attachment
                // with no matching reference is skipped.
                long reference = attachmentJson.optLong("id");

                {
                    BinderEntity binder2Found = null;
                    for (BinderEntity b : binder2List) {
                        if (b.getSequence() == reference) {
                            binder2Found = b;
                            break;
                        }
                    }
                    if (binder2Found == null) {
                        continue;
                    }

                    // A null steps array means the attachment applies to every step; otherwise the
                    // step's sequence must be in it.
                    MandatoryReadAttachment result = MandatoryReadAttachment.parse(binder2Found, attachmentJson);

                    if (result.steps != null) {
                        boolean stepMatch = false;
                        for (long stepSequence : result.steps) {
                            if (stepSequence == step.getSequence()) {
                                stepMatch = true;
                                break;
                            }
                        }

                        if (!stepMatch) {
                            continue;
                        }
                    }

                    ret.add(result);
                }
            }
        } catch (Exception e) {
            // Attachments added before the error are still returned.
            Log.w(TAG, "Unable to get mandatory read attachments: malformed custom_data={}", customData);
        }
        return ret;
    }

    /** getTransactionReferences under the name other callers use. */
    public final List<BinderEntity> getReferences(Function1<BinderEntity, Boolean> filter) {
        return getTransactionReferences(filter);
    }

    /**
     * Builds one BinderEntity per stored reference string, keeps those the filter accepts, or
     * those of binder type 0 when filter is null, and sorts them by sequence.
     */
    public final List<BinderEntity> getTransactionReferences(Function1<BinderEntity, Boolean> filter) {
        final List<BinderEntity> files = new ArrayList<>();
        ArrayList<String> txnRefs = super.getStringList(PROPERTY_TRANSACTION_REFERERENCES);
        if (txnRefs != null) {
            for (String seq : txnRefs) {
                BinderEntity binder2 = new BinderEntity(objectId, seq);
                if (filter != null) {
                    if (!filter.invoke(binder2)) continue;
                } else if (binder2.getBinderType() != 0) {
                    continue;
                }
                // For type 0 transactions, a reference is kept only if its original file is not
                // deleted and it has at least one reference file.
                if (getType() != 0) {
                    files.add(binder2); // non-zero types are added without checking reference files
                    continue;
                }
                List<EntityBase> refs = binder2.getReferenceFiles();
                if (binder2.isOriginalFileDeleted() || refs == null || refs.isEmpty()) {
                    continue;
                }
                files.add(binder2);
            }
        }

        // Sorted ascending by sequence with transactionComparator.
        Collections.sort(files, transactionComparator);

        return files;
    }

    /**
     * Like getTransactionReferences for deleted_transaction_references, but without the
     * transaction type or reference file checks.
     */
    public final List<BinderEntity> getDeletedReferences(Function1<BinderEntity, Boolean> filter) {
        final List<BinderEntity> files = new ArrayList<>();
        ArrayList<String> txnRefs = super.getStringList(PROPERTY_DELETED_TRANSACTION_REFERERENCES);
        if (txnRefs != null) {
            for (String seq : txnRefs) {
                BinderEntity binder = new BinderEntity(objectId, seq);
                if (filter != null) {
                    if ((filter.invoke(binder))) {
                        files.add(binder);
                    }
                } else if (binder.getBinderType() == 0) {
                    files.add(binder);
                }
            }
        }

        Collections.sort(files, transactionComparator);

        return files;
    }

    /**
     * Cached once a non-empty creator id is stored; null while none is.
     */
    public final BoardUser getCreator() {
        if (creator == null) {
            String creatorId = super.getString(BinderTransaction.PROPERTY_CREATOR);
            if (!TextUtils.isEmpty(creatorId)) {
                creator = new BoardUser(objectId, creatorId);
            }
        }

        return creator;
    }

    public String getPin() {
        return getString(PROPERTY_PIN);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id and object id are written, in this order, and the Parcel constructor reads
        // them back in the same order; other fields start at their defaults in the new instance.
        dest.writeString(getId());
        dest.writeString(getObjectId());
    }

    protected BinderTransaction(Parcel in) {
        setId(in.readString());
        setObjectId(in.readString());
    }

    public static final Creator<BinderTransaction> CREATOR = new Creator<BinderTransaction>() {
        @Override
        public BinderTransaction createFromParcel(Parcel source) {
            return new BinderTransaction(source);
        }

        @Override
        public BinderTransaction[] newArray(int size) {
            return new BinderTransaction[size];
        }
    };

    /**
     * A mandatory read attachment: the referenced entity, the step sequences it applies to and its
     * read settings.
     */
    public static class MandatoryReadAttachment {
        public final BinderEntity transaction;

        /**
         * Null means no steps list was given, which getMandatoryReadAttachments treats as all
         * steps.
         */
        private final long[] steps;

        public final String readButtonLabel;

        public final String readDisclaimer;

        public final boolean readUntilLastPage;

        private MandatoryReadAttachment(BinderEntity transaction, long[] steps,
                                        String readButtonLabel, String readDisclaimer, boolean readUntilLastPage) {
            this.transaction = transaction;
            this.steps = steps;
            this.readButtonLabel = readButtonLabel;
            this.readDisclaimer = readDisclaimer;
            this.readUntilLastPage = readUntilLastPage;
        }

        static MandatoryReadAttachment parse(BinderEntity transaction, JSONObject jo) {
            long[] steps = null;
            JSONArray stepsJson = jo.optJSONArray("steps");
            if (stepsJson != null) {
                steps = new long[stepsJson.length()];
                for (int k = 0; k < stepsJson.length(); k ++) {
                    // Entries that are not numbers become -1.
                    long step = stepsJson.optLong(k, -1L);
                    steps[k] = step;
                }
            }

            return new MandatoryReadAttachment(
                    transaction,
                    steps,
                    jo.optString("read_button_label"),
                    jo.optString("read_disclaimer"),
                    jo.optBoolean("read_until_last_page")
            );
        }
    }

    /**
     * The binder this transaction belongs to: the entity's object id.
     */
    public String getBinderId() {
        return getObjectId();
    }

    public boolean isLocked() {
        return super.getBoolean("is_locked");
    }
}
