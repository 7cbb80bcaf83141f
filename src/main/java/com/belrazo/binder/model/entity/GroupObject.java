/*
 * Wraps one group entity and turns three of its JSON-string properties (tags, caps and settings)
 * into parsed stores that the many feature getters read, each with its own default for a missing
 * key. Other getters read plain entity properties through the inherited getString, getBoolean,
 * getInt and getLong2. Live updates come from a server subscription: subscribe2 registers a
 * callback under a random request id and then posts SUBSCRIBE_GROUP. Each response goes to
 * handleEvents2, which reloads the three stores and then notifies the registered GroupListeners.
 * The first addListener starts the subscription, and release or setGroupId ends it. The parcel
 * form carries only the object id, so a rebuilt object reads its properties again through the SDK
 * client.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import util.ListenerSet;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.util.Log;
import rpc.BinderService;
import app.util.JsonDefaults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * <p>
 * GroupObject represents a group entity.
 *
 */
public class GroupObject extends EntityBase implements Parcelable {

    /**
     * Tag values are stored as strings, so only "1" and "0" count as booleans here; any other
     * value falls back to the default, as does an empty or missing one. For example, with
     * defaultValue true, {"Enable_Call":"0"} gives false, while {"Enable_Call":"true"} gives true
     * only because that is the default.
     */
    final static class TagSettings extends SettingsStore {

        protected final boolean getBoolean(String name, boolean defaultValue) {
            final String value = getString(name);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            // optString turns a JSON boolean true into the text "true", which matches neither
            // branch, so a real boolean tag value also yields the default.
            if ("1".equals(value)) {
                return true;
            } else if ("0".equals(value)) {
                return false;
            }
            return defaultValue;
        }
    }

    /**
     * Caps and group settings keep the base getBoolean, which uses org.json optBoolean, so JSON
     * booleans and the strings "true"/"false" are understood, but "1"/"0" are not.
     */
    final static class CapsSettings extends SettingsStore {
    }

    final static class GroupSettings extends SettingsStore {
    }

    /**
     * Holds one parsed JSONObject per property. It starts from JsonDefaults.getEmptyObject()
     * instead of null, so every getter can read json before anything has been loaded.
     */
    private static class SettingsStore {
        /**
         * Not final and not private: setJson replaces it wholesale, and getContentEditableInterval
         * reads groupSettings.json directly.
         */
        protected JSONObject json = JsonDefaults.getEmptyObject();

        final String getStringWithDefault(String name, String defaultValue) {
            return json.optString(name, defaultValue);
        }

        final void setJson(JSONObject json) {
            this.json = json;
        }

        protected boolean getBoolean(String name, boolean defaultValue) {
            return json.optBoolean(name, defaultValue);
        }

        final String getString(String name) {
            return json.optString(name);
        }

        protected boolean hasKey(String key) {
            return json.has(key);
        }

        /**
         * An empty or null string returns early and keeps the object loaded before, rather than
         * clearing it. Text that does not parse is only logged, and the previous object also stays
         * in place.
         */
        final void loadJson(String tags) {
            if (TextUtils.isEmpty(tags)) {
                return;
            }
            try {
                json = new JSONObject(tags);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", tags);
            }
        }
    }

    private static final String TAG = "GroupObject";

    /**
     * Remembered so that setGroupId subscribes again under the new id even when no subscription
     * was active at that moment.
     */
    private final boolean autoSubscribe;
    /**
     * Non-empty exactly while a callback is registered with the client under this id. The same
     * value is the request id of both SUBSCRIBE_GROUP and UNSUBSCRIBE_GROUP, and addListener,
     * release and setGroupId test its emptiness.
     */
    private String subscriptionId;
    /**
     * addListener treats a false result from add as a failed subscribe and returns without
     * starting one.
     */
    private final Set<GroupListener> listeners = new ListenerSet<>();

    /**
     * Package-private so MockGroupObject can install its own JSON through setJson.
     */
    final TagSettings tagSettings = new TagSettings();
    final CapsSettings capsSettings = new CapsSettings();
    final GroupSettings groupSettings = new GroupSettings();

    /**
     * Set only when a GROUP_SUBSCRIBED event arrives, and cleared only by unsubscribe2. isReady
     * and addListener read it.
     */
    private boolean subscribed;
    /**
     * Static, so one value applies to every GroupObject. Any negative value means no override; see
     * getEffectiveEditableInterval.
     */
    public static long editableIntervalOverride = -1;

    /**
     * Lazy cache for getOrgDomain; null until the first non-empty org_domain has been read.
     */
    private AtomicReference<String> orgDomain = new AtomicReference<>(null);

    /**
     * Rebuilds an instance from the single string that writeToParcel writes.
     */
    public static final Creator<GroupObject> CREATOR = new Creator<GroupObject>() {
        @Override
        public GroupObject createFromParcel(Parcel source) {
            return new GroupObject(source);
        }

        @Override
        public GroupObject[] newArray(int size) {
            return new GroupObject[size];
        }
    };

    /**
     * Uses the client from SdkManager.getSdk() and does not subscribe.
     */
    public GroupObject(String objectId) {
        this(SdkManager.getSdk(), objectId, false);
    }

    public GroupObject(BinderService mockClient, String binderId) {
        this(mockClient, binderId, false);
    }

    protected GroupObject(Parcel in) {
        this(in.readString());
    }

    /**
     * super must run first so objectId and the client exist before the three get*() property reads
     * fill the stores. The flag getters therefore work before any subscription; with subscribe
     * true, SUBSCRIBE_GROUP is posted here without waiting for a listener.
     */
    public GroupObject(BinderService client, String binderId, boolean subscribe) {
        super(client, binderId, null);

        this.autoSubscribe = subscribe;
        tagSettings.loadJson(getGroupTags());
        capsSettings.loadJson(getGroupCaps());
        groupSettings.loadJson(getGroupSettings());
        if (subscribe) {
            subscribe2();
        }
    }

    @Deprecated
    public final boolean isLegacyFlagOff() {
        // Deprecated and returns false whatever the group's properties are.
        return false;
    }

    /**
     * Ignores null. With no subscription id, the first listener starts the subscription. When one
     * exists and GROUP_SUBSCRIBED has already arrived, the new listener is told at once, because
     * that event will not be delivered again. While the subscription is still pending,
     * handleEvents2 notifies the listener later.
     */
    public void addListener(GroupListener messageListener) {
        if (messageListener == null) {
            return;
        }
        if (!listeners.add(messageListener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }
        if (TextUtils.isEmpty(subscriptionId)) {
            subscribe2();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            if (subscribed) {
                messageListener.onGroupSubscribed();
            }
        }
    }

    /**
     * Iterates over a copy, so a listener that adds or removes listeners inside onError does not
     * change the set being looped over.
     */
    private void notifyError(int code, String message) {
        Collection<GroupListener> collection = new ArrayList<>(listeners);
        for (GroupListener listener : collection) {
            listener.onError(code, message);
        }
    }

    /**
     * Each call makes a new id and overwrites subscriptionId. Both callback methods handle a
     * response the same way: an ok response with data goes to handleEvents2, an ERROR status goes
     * to listeners through notifyError, and any other status is ignored.
     */
    private void subscribe2() {

        subscriptionId = UUID.randomUUID().toString();
        // First listen to the responses
        client.registerListener(subscriptionId, new BinderService.RequestFailureCallback() {
            // Despite the method name, an ok response here is still processed as events.
            @Override
            public void onRequestFailed(ApiResponse apiResponse, String requestId) {
                Log.d(TAG, "subscribe(), resp={}", apiResponse);
                if (apiResponse.isOk()) {
                    ResponseData event = apiResponse.getData();
                    if (event != null) {
                        handleEvents2(event);
                    }
                } else if (apiResponse.getStatus() == ApiResponse.ResponseStatus.ERROR) {
                    notifyError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }

            @Override
            public void onError(ApiResponse apiResponse, String requestId) {
                if (apiResponse.isOk()) {
                    ResponseData event = apiResponse.getData();
                    if (event != null) {
                        handleEvents2(event);
                    }
                } else if (apiResponse.getStatus() == ApiResponse.ResponseStatus.ERROR) {
                    notifyError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });

        // Subscribe group events from server
        ApiRequest apiRequest = new ApiRequest("SUBSCRIBE_GROUP");
        apiRequest.setRequestId(subscriptionId);
        apiRequest.setSubscription(true);
        apiRequest.setObjectId(objectId);
        Log.d(TAG, "subscribe(), request={}", apiRequest);
        // Posted with no per-request callback; every response comes back through the listener
        // registered above under the same id.
        client.postRequest(apiRequest);

    }

    /**
     * Never unsubscribes, even when the last listener leaves. The server subscription stays open
     * until release or setGroupId.
     */
    public void removeListener(GroupListener messageListener) {
        if (messageListener == null) {
            return;
        }
        listeners.remove(messageListener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    /**
     * Listeners are dropped first, so nothing is notified after this point. The server-side
     * unsubscribe happens only when a subscription id exists.
     */
    public void release() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe2();
        }
    }

    /**
     * Uses the same request id as the subscribe request. The result is ignored (null callback).
     * Resetting subscriptionId and subscribed makes isReady false and lets the next addListener
     * subscribe again.
     */
    private void unsubscribe2() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            // Unsubscribe group events from server
            ApiRequest apiRequest = new ApiRequest("UNSUBSCRIBE_GROUP");
            apiRequest.setRequestId(subscriptionId);
            apiRequest.setObjectId(objectId);
            Log.d(TAG, "unsubscribe(), request={}", apiRequest);
            client.sendRequest(apiRequest, null);
            // Make sure the listener has been removed.
            client.unregisterListener(subscriptionId);
            subscriptionId = null;
            subscribed = false;
        }
    }

    /**
     * Collects flags over the whole event batch, so each listener gets at most one
     * onGroupSubscribed and one onGroupUpdated per response, even if an event repeats. The stores
     * are reloaded before any listener runs, so listeners read the new values. For example, the
     * batch [GROUP_UPDATED, GROUP_SUBSCRIBED] reloads once, then each listener gets
     * onGroupSubscribed followed by onGroupUpdated.
     */
    private void handleEvents2(ResponseData eventData) {
        boolean update = false;
        // This local shadows the field: it marks only the current batch, while this.subscribed
        // stays true across later batches.
        boolean subscribed = false;
        for (ResponseData event : eventData.getDataList("event")) {
            String eventName = event.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);
            if ("GROUP_UPDATED".equals(eventName)) {
                update = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                subscribed = true;
                this.subscribed = true;
            } else if ("GROUP_PLAN_CODE_UPDATED".equals(eventName)) {
                // A plan-code change only refetches user caps. It neither reloads the stores nor
                // notifies listeners unless the same batch also holds an update or subscribe
                // event.
                UserCapInteractorImpl.getInstance().fetchUserCap2(null);
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }

        if (update || subscribed) {
            tagSettings.loadJson(getGroupTags());
            capsSettings.loadJson(getGroupCaps());
            groupSettings.loadJson(getGroupSettings());

            // Copied for the same reason as in notifyError: callbacks may change the listener set.
            Collection<GroupListener> collection = new ArrayList<>(listeners);
            for (GroupListener listener : collection) {
                if (subscribed) {
                    listener.onGroupSubscribed();
                }
                if (update) {
                    listener.onGroupUpdated();
                }
            }
        }
    }

    /**
     * Maps the Google sign-in cap to enabled and the Apple sign-in cap to verified. The label is
     * the brand-name tag, or the group name when that tag is empty.
     */
    public OrgConfig getOrgConfig() {
        final OrgConfig orgConfig = new OrgConfig(getOrgDomain(), getGroupId());
        orgConfig.setEnabled(isGoogleSignInEnabled());
        orgConfig.setVerified(isAppleSignInEnabled());
        orgConfig.setLabel(getOrgConfigBrandNameOrName());
        return orgConfig;
    }

    public final String getTimezone() {
        return getString("timezone");
    }

    /**
     * An absent or empty timezone property falls back to the fixed zone id below. getTimezone, in
     * contrast, returns the raw, possibly empty, value.
     */
    public final String getTimezoneOrDefault() {
        String value = getString("timezone");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = "America/Los_Angeles";
        return value;
    }

    public boolean isGoogleSignInEnabled() {
        return capsSettings.getBoolean("enable_google_sign_in", false);
    }

    public boolean isAppleSignInEnabled() {
        return capsSettings.getBoolean("enable_apple_sign_in", false);
    }

    public boolean isClientGroupEnabled() {
        return groupSettings.getBoolean("enable_client_group", false);
    }

    public final boolean isMeetPasswordEnabled() {
        return groupSettings.getBoolean("enable_meet_password", false);
    }

    public boolean hasEmailPrivacy() {
        return capsSettings.getBoolean("has_email_privacy", false);
    }

    /**
     * Checks only that the key exists, whatever its value. This lets callers tell "not configured"
     * apart from "configured as false", which isMeetAutoRecordingEnabled cannot show.
     */
    public final boolean hasEnableMeetAutoRecording() {
        return groupSettings.hasKey("enable_meet_auto_recording");
    }

    public final boolean isMeetAutoRecordingEnabled() {
        return groupSettings.getBoolean("enable_meet_auto_recording", false);
    }

    /**
     * Set when members may not switch a meet's auto recording off.
     */
    public final boolean isMeetAutoRecordingLocked() {
        return groupSettings.getBoolean("lock_meet_auto_recording", false);
    }

    public final boolean isUserCreationDisabled() {
        return capsSettings.getBoolean("disable_user_creation", false);
    }

    public final boolean isCbProxyEnabled() {
        return tagSettings.getBoolean("enable_cb_proxy", false);
    }

    /**
     * True only when both caps are true; each one alone is not enough.
     */
    public final boolean isPhoneNumberPrimarySignUp() {
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhoneNumber();
    }

    public final boolean isPrimarySignUpPhoneNumber() {
        return capsSettings.getBoolean("primary_sign_up_phone_number", false);
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return capsSettings.getBoolean("enable_phone_number_sign_up", false);
    }

    /**
     * Reads the entity property directly, not a parsed store. MockGroupObject overrides this to
     * read its integrations array instead.
     */
    public boolean hasLineIntegration() {
        return getBoolean("has_line_integration");
    }

    public boolean hasWhatsappIntegration() {
        return getBoolean("has_whatsapp_integration");
    }

    /**
     * Goes through the overridable per-integration getters, so subclasses change the result too.
     * The check stops at the first true.
     */
    public final boolean hasAnyIntegration() {
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    public boolean hasWechatIntegration() {
        return getBoolean("has_wechat_integration");
    }

    public boolean isDisableAcdLeaveMessage() {
        return getBoolean("disable_acd_leave_message");
    }

    public final boolean isShowMeetingRecordingMsg() {
        // Tag keys are matched exactly as written, case included, and the keys in use mix naming
        // styles, so a key must be copied with its exact spelling.
        return tagSettings.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isShowAddFile() {
        return tagSettings.getBoolean("Show_Add_File", true);
    }

    public final boolean isSaveMeetingFiles() {
        return tagSettings.getBoolean("save_meeting_files", true);
    }

    public boolean isUseBrowserOpenJwt() {
        return groupSettings.getBoolean("use_browser_open_jwt", false);
    }

    public boolean isFlowTemplateLibraryEnabled() {
        return groupSettings.getBoolean("enable_flow_template_library", false);
    }

    public final boolean isContentLibraryEnabled() {
        return groupSettings.getBoolean("enable_content_library", true);
    }

    /**
     * With no override (negative), returns the stored interval or 1800000. With an override and no
     * stored key, the override wins; otherwise the smaller value wins. For example, override
     * 600000 with stored 3600000 gives 600000, and with stored 300000 gives 300000. A stored value
     * that optLong cannot read comes back as -1 and then wins the min.
     */
    public final long getEffectiveEditableInterval() {
        final long interval = getContentEditableInterval();
        if (editableIntervalOverride < 0) {
            return interval;
        }
        if (!hasContentEditableInterval()) {
            return editableIntervalOverride;
        }
        return Math.min(editableIntervalOverride, interval);
    }

    /**
     * Returns 1800000 when the key is absent, and -1 when the key is present but not readable as a
     * long.
     */
    private long getContentEditableInterval() {
        if (hasContentEditableInterval()) {
            // Reads the JSON directly because SettingsStore has no long getter.
            return groupSettings.json.optLong("content_editable_interval", -1L);
        }
        return 1800000L;
    }

    public final boolean hasContentEditableInterval() {
        return groupSettings.json.has("content_editable_interval");
    }

    public final boolean isVoiceMessageEnabled() {
        return tagSettings.getBoolean("Enable_Voice_Message", true);
    }

    public final boolean isVcfEnabled() {
        return tagSettings.getBoolean("Enable_VCF", true);
    }

    public final boolean isAcdEnabled() {
        return capsSettings.getBoolean("enable_acd", false);
    }

    public final boolean isShowTransaction() {
        return tagSettings.getBoolean("Show_Transaction", false);
    }

    public final boolean isShowTodo() {
        return tagSettings.getBoolean("Show_Todo", false);
    }

    public final boolean isStartWithRecording() {
        return tagSettings.getBoolean("START_WITH_RECORDING", false);
    }

    public final boolean isIdleAlertEnabled() {
        return tagSettings.getBoolean("Enable_Idle_Alert", false);
    }

    public final boolean isWelcomeMessageEnabled() {
        return tagSettings.getBoolean("Enable_Welcome_Message", true);
    }

    public final boolean isRecordingMeetingsEnabled() {
        return tagSettings.getBoolean("Enable_Recording_Meetings", true);
    }

    public final boolean isQrCodeEnabled() {
        return tagSettings.getBoolean("Enable_QRCode", true);
    }

    /**
     * Returns the raw JSON text. The constructor, handleEvents2 and refresh parse it into
     * tagSettings; MockGroupObject overrides all three of these getters.
     */
    public String getGroupTags() {
        return getString("group_tags");
    }

    public String getGroupCaps() {
        return getString("group_caps");
    }

    public String getGroupSettings() {
        return getString("group_settings");
    }

    public final boolean isPresenceStatusEnabled() {
        return tagSettings.getBoolean("Enable_Presence_Status", true);
    }

    public final boolean isCallEnabled() {
        return tagSettings.getBoolean("Enable_Call", true);
    }

    public final boolean isShareFileWarningEnabled() {
        return tagSettings.getBoolean("Enable_Share_File_Warning", false);
    }

    public final boolean isDocuSignEnabled() {
        return tagSettings.getBoolean("Enable_DocuSign", false);
    }

    public final boolean isFormEnabled() {
        return tagSettings.getBoolean("Enable_Form", true);
    }

    public final boolean isESignEnabled() {
        return tagSettings.getBoolean("enable_e-sign", true);
    }

    public final boolean isCopyToEnabled() {
        return tagSettings.getBoolean("enable_copy_to", true);
    }

    public final boolean isJumioEnabled() {
        return tagSettings.getBoolean("Enable_Jumio", false);
    }

    public final boolean isFileRequestEnabled() {
        return tagSettings.getBoolean("Enable_File_Request", true);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return capsSettings.getBoolean("enable_channel_subscription", false);
    }

    public final boolean isChatWorkspaceEnabled() {
        return capsSettings.getBoolean("enable_chat_workspace", true);
    }

    public final boolean isWorkspaceLinkEnabled() {
        return tagSettings.getBoolean("Enable_Workspace_Link", true);
    }

    public final boolean isServiceRequestEnabled() {
        return capsSettings.getBoolean("enable_service_request", false);
    }

    public final boolean isOnlineBilling() {
        return capsSettings.getBoolean("is_online_billing", false);
    }

    public final boolean isScheduleMeetingUiEnabled() {
        return tagSettings.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    public final boolean isShowDeletedUserName() {
        return tagSettings.getBoolean("Show_Deleted_User_Name", true);
    }

    public final boolean isApprovalEnabled() {
        return tagSettings.getBoolean("Enable_Approval", true);
    }

    public final boolean isAcknowledgementEnabled() {
        return tagSettings.getBoolean("Enable_Acknowledgement", true);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return tagSettings.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isHostPresenterChatInMeetEnabled() {
        return tagSettings.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    public final boolean isAttendeeChatInMeetEnabled() {
        return tagSettings.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final boolean isAttendeeAnnotateInMeetEnabled() {
        return tagSettings.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public final boolean isDirectInvitationEnabled() {
        return capsSettings.getBoolean("enable_direct_invitation", false);
    }

    public final String getWorkspaceTermSet() {
        return tagSettings.getString("B_Term_Set_Workspace");
    }

    public final boolean isMeetRequestEnabled() {
        return tagSettings.getBoolean("Enable_Meet_Request", true);
    }

    public final boolean isShowMeetLink() {
        return tagSettings.getBoolean("SHOW_MEET_LINK", true);
    }

    public final boolean isShowMeetAudio() {
        return tagSettings.getBoolean("Show_Meet_Audio", true);
    }

    public final boolean isShowMeetVideo() {
        return tagSettings.getBoolean("Show_Meet_Video", true);
    }

    public final boolean isShowMeetShareScreen() {
        return tagSettings.getBoolean("Show_Meet_Share_Screen", true);
    }

    public final boolean isMeetingFileSharingAllowed() {
        return tagSettings.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // The stored key turns sharing off, so the result is its inverse; a missing key means
        // sharing is enabled.
        return !groupSettings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final boolean isIgnoreEmailVerification() {
        return capsSettings.getBoolean("ignore_email_verification", false);
    }

    public final boolean isHideClientDashboard() {
        return capsSettings.getBoolean("hide_client_dashboard", false);
    }

    public final boolean isHideTeamInDashboard() {
        return tagSettings.getBoolean("hide_team_in_dashboard", false);
    }

    public final boolean isHideTermsPolicy() {
        return tagSettings.getBoolean("Hide_Terms_Policy", false);
    }

    public final boolean isShowPreviewsForLinks() {
        return tagSettings.getBoolean("Show_Previews_for_Links", true);
    }

    public final boolean isClientNotificationSettingsEnabled() {
        return tagSettings.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean isPasswordShowButtonEnabled() {
        return tagSettings.getBoolean("Enable_Password_Show_Button", true);
    }

    public final boolean isAnyoneStartRecordingEnabled() {
        return tagSettings.getBoolean("enable_anyone_start_recording", false);
    }

    public final boolean isPrivateMeetEnabled() {
        return groupSettings.getBoolean("enable_private_meet", false);
    }

    public final boolean isConversationEmailAddressForClientEnabled() {
        return tagSettings.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public final boolean isShowBinderEmailAddress() {
        return tagSettings.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean isShowHelpSupport() {
        return tagSettings.getBoolean("Show_Help_Support", true);
    }

    /**
     * getGroupId uses this to strip the three-character prefix.
     */
    private boolean isAnPrefixedId() {
        return objectId != null && objectId.startsWith("AN_");
    }

    public final boolean isUserBehaviorLoggingEnabled() {
        return tagSettings.getBoolean("Enable_User_Behavior_Logging", true);
    }

    public final boolean isCreateCollaboratorConversationDisabled() {
        return tagSettings.getBoolean("Disable_Create_Collaborator_Conversation", false);
    }

    public final boolean isExposeContactInfoToClients() {
        return groupSettings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean isExposeClientContactInfoToInternals() {
        return groupSettings.getBoolean("expose_client_contact_info_to_internals", true);
    }

    public final boolean isOrgConfigCustomizeLinkEnabled() {
        return tagSettings.getBoolean("OrgConfig_Enable_Customize_Link", false);
    }

    public final String getOrgConfigBrandName() {
        return tagSettings.getString("OrgConfig_BrandName");
    }

    /**
     * An empty brand-name tag falls back to the group name, which may itself be empty.
     */
    public final String getOrgConfigBrandNameOrName() {
        final String brandName = getOrgConfigBrandName();
        if (TextUtils.isEmpty(brandName)) {
            return getGroupName();
        }
        return brandName;
    }

    public final String getOrgConfigCustomizeLink() {
        return tagSettings.getString("OrgConfig_Customize_Link");
    }

    public final String getOrgConfigCustomizeLinkLabel() {
        return tagSettings.getString("OrgConfig_Customize_Link_Label");
    }

    public final boolean isAllowEditInternalDisplayId() {
        return tagSettings.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    public final boolean isEditingClientNameDisabled() {
        return tagSettings.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isAllowEditClientDisplayId() {
        return tagSettings.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final boolean isAllowEditInternalPersonalInfo() {
        return tagSettings.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    public final String getSignDateFormat() {
        return tagSettings.getStringWithDefault("Sign_Date_Formator", "");
    }

    public final boolean isFileUploadEnabled() {
        return tagSettings.getBoolean("enable_file_upload", false);
    }

    public final boolean isWeblinkUploadEnabled() {
        return tagSettings.getBoolean("Enable_Weblink_Upload", true);
    }

    public final String getClientPortalCustomization() {
        return tagSettings.getStringWithDefault("Client_Portal_Customization", "");
    }

    public final String getBrandLogoUrl() {
        return tagSettings.getString("Belrazo_Logo_Url");
    }

    public final String getMainColorRectangleLogoLeft() {
        return tagSettings.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final String getMainWhiteRectangleLogo() {
        return tagSettings.getString("Main_White_Rectangle_Logo");
    }

    public final String getMainColorSquareLogo() {
        return tagSettings.getString("Main_Color_Square_Logo");
    }

    public final boolean isCalendarEnabled() {
        return tagSettings.getBoolean("Enable_Calendar", true);
    }

    public final boolean isHideActionEntries() {

        return tagSettings.getBoolean("Hide_Action_Entries", false);

    }

    public final boolean isShowInviteInMeeting() {

        return tagSettings.getBoolean("UI_ShowInviteInMeeting", true);

    }

    public final boolean isShowCallInClientPortal() {

        return tagSettings.getBoolean("Show_Call_In_ClientPortal", false);

    }

    public final boolean isUseNewCb() {

        return tagSettings.getBoolean("Use_New_CB", false);

    }

    public final boolean isApiAcdShowAddFile() {

        return tagSettings.getBoolean("API_Acd_Show_Add_File", true);

    }

    public String getMeetingDefaultPassword() {
        return groupSettings.getString("meeting_default_password");
    }

    public final String getPromptLeaveMessage() {
        return getString("prompt_leave_message");
    }

    public final String getClientPortalDirectConversationSectionTitle() {
        // An empty or missing tag yields the literal key "your_team" rather than display text.
        String title = tagSettings.getString("Client_Portal_Direct_Conversation_Section_title");
        if (TextUtils.isEmpty(title)) {
            title = "your_team";
        }
        return title;
    }

    public boolean isOooMandateBackupUser() {
        return tagSettings.getBoolean("OOO_Mandate_Backup_User", false);
    }

    /**
     * Prefers the id property. When that is empty and objectId starts with AN_, the rest of
     * objectId is used, so "AN_abc" gives "abc". Otherwise the result may be empty.
     */
    public String getGroupId() {
        String groupId = getString("id");
        if (TextUtils.isEmpty(groupId) && isAnPrefixedId()) {
            groupId = objectId.substring(3);
        }
        return groupId;
    }

    /**
     * Empty ids and the current id are ignored. The unsubscribe runs before setObjectId, so
     * UNSUBSCRIBE_GROUP still names the old object. A new subscription follows when one was active
     * or autoSubscribe is set. The three stores are not reloaded here.
     */
    public void setGroupId(String newId) {

        if (TextUtils.isEmpty(newId)) {
            return;
        }

        if (newId.equals(this.objectId)) {
            return;
        }

        boolean wasSubscribed = !TextUtils.isEmpty(subscriptionId);
        if (wasSubscribed) {
            unsubscribe2();
        }

        setObjectId(newId);

        if (wasSubscribed || autoSubscribe) {
            subscribe2();
        }
    }

    public String getGroupName() {
        return getString("name");
    }

    /**
     * Caches the first non-empty value, which then stays even if org_domain changes later. While
     * the property is empty, it is read again on every call.
     */
    public String getOrgDomain() {
        if (TextUtils.isEmpty(orgDomain.get())) {
            orgDomain.set(getString("org_domain"));
        }
        return orgDomain.get();
    }

    public String getWebappId() {
        return getString("webapp_id");
    }

    public String getSupportEmail() {
        return getString("support_email");
    }

    public final String getOfficeHour() {
        return getString("office_hour");
    }

    /**
     * Any failure, including a missing or empty guest_role (which new JSONObject rejects), is
     * logged and returns null, so callers must handle null.
     */
    public UserRole getGuestRole() {
        try {
            final String json = getString("guest_role");
            final JSONObject obj = new JSONObject(json);
            return UserRole.parse(new ResponseData(obj), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public String getClientSupportEmail() {
        return getString("client_support_email");
    }

    public String getInvitationToken() {
        return getString("invitation_token");
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLong2("invitation_token_last_updated_time");
    }

    public final String getSessionServiceType() {
        // Returns SERVICE_DEFAULT when the tag is missing.
        return tagSettings.getStringWithDefault("Session_Service_Type", "SERVICE_DEFAULT");
    }

    public boolean canScheduleMeet() {
        return getBoolean("can_schedule_meet");
    }

    public final boolean isOtherIntegrationAppsEnabled() {
        return tagSettings.getBoolean("Enable_Other_Integration_Apps", false);
    }

    public String getSharedContentLibraryGroupId(){
        return getString("shared_content_library_group_id");
    }

    /**
     * onError fires for ERROR responses on the subscription. onGroupSubscribed fires once per
     * batch holding GROUP_SUBSCRIBED, or at once from addListener when that event has already
     * arrived. onGroupUpdated fires after the stores have been reloaded.
     */
    public static interface GroupListener {

        void onError(int code, String message);

        void onGroupSubscribed();

        void onGroupUpdated();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Only the id crosses the parcel. Listeners, the subscription and cached values are not
        // written, and createFromParcel rebuilds through the SDK client with no subscription.
        dest.writeString(objectId);

    }

    public String getName() {
        return getGroupName();
    }

    /**
     * Inbox chats and active guests in them show the org rather than a person.
     */
    public final String getDisplayName() {
        return getOrgConfigBrandNameOrName();
    }

    /**
     * True once GROUP_SUBSCRIBED has arrived for this object.
     */
    public final boolean isReady() {
        // unsubscribe2 resets this, so it turns false again after release or a setGroupId that had
        // to unsubscribe.
        return subscribed;
    }

    /**
     * Reloads the parsed tags, caps and settings from the group's current properties.
     */
    public void refresh() {
        // Listeners are not notified; callers that need the new values read them after this
        // returns.
        tagSettings.loadJson(getGroupTags());
        capsSettings.loadJson(getGroupCaps());
        groupSettings.loadJson(getGroupSettings());
    }

    public final boolean isOrgConfigEnabled() {
        return tagSettings.getBoolean("OrgConfig_Enable_Invitation_Message", true);
    }

    public final boolean isDetailsEnabled() {
        return tagSettings.getBoolean("Enable_Workspace_Details", true);
    }

    public final boolean isLeaveConfirmEnabled() {
        return tagSettings.getBoolean("Enable_Leave_Confirm", false);
    }

    public final boolean canEditOfficeBinders() {
        return groupSettings.getBoolean("enable_edit_office_binders", true);
    }

    public final String getBotName() {
        return getString("bot_name");
    }

    public final boolean isGetStartedDone() {
        return tagSettings.getBoolean("Get_Started_Done", false);
    }

    public final String getHelpUrl() {
        return tagSettings.getString("OrgConfig_Help_Url");
    }

    public final boolean isRouteEnabled() {
        return tagSettings.getBoolean("Enable_Route", false);
    }

    public final boolean isClientLastNameEnabled() {
        return tagSettings.getBoolean("Enable_Client_Last_Name", true);
    }

    public final boolean isInternalLastNameEnabled() {
        return tagSettings.getBoolean("Enable_Internal_Last_Name", true);
    }

    public final boolean isManagedClientEnabled() {
        return capsSettings.getBoolean("enable_managed_client", false);
    }

    public final boolean isForwardTextEnabled() {
        return tagSettings.getBoolean("Enable_Forward_Text", false);
    }

    public final boolean isRestrictedOrg() {
        return capsSettings.getBoolean("is_restricted_org", false);
    }

    public final boolean isMeetRoleRequestEnabled() {
        return tagSettings.getBoolean("Enable_Meet_Role_Request", false);
    }

    public final boolean isMeetOnBehalfRequestEnabled() {
        return tagSettings.getBoolean("Enable_Meet_On_Behalf_Request", false);
    }

    public final boolean isTrialGroup() {
        return capsSettings.getBoolean("is_trial", false);
    }

    public final boolean isPremiumGroup() {
        return capsSettings.getBoolean("is_premium", false);
    }

    public String getBundleId() {
        return getString("bundle_id");
    }

    public final boolean isTelephonyEnabled() {
        return tagSettings.getBoolean("Enable_Meet_Telephony", true);
    }

    /**
     * Separate from isMeetFeatureIncluded: this reads a tag, while that one reads a cap key of a
     * different name, so the two can disagree.
     */
    public final boolean isMeetFeatureEnabled() {
        return tagSettings.getBoolean("Enable_Meet_Feature", false);
    }

    public final boolean isMeetFeatureIncluded() {
        return capsSettings.getBoolean("include_meet_feature", false);
    }

    public final boolean isSessionLimitEnabled() {
        return capsSettings.getBoolean("enable_session_users_limitation", false);
    }

    public final boolean isQuickReplyAllowed() {
        return tagSettings.getBoolean("Enable_Quick_Reply", true);
    }

    public final boolean isReassignEnabled() {
        return tagSettings.getBoolean("Enable_Reassign", true);
    }

    public final boolean isFlipCameraEnabled() {
        return tagSettings.getBoolean("Enable_Flip_Camera", true);
    }

    public final boolean isMultipleAssigneesEnabled() {
        return groupSettings.getBoolean("enable_multiple_assignees", false);
    }

    public final boolean isPaid() {
        return capsSettings.getBoolean("is_paid", false);
    }

    /** Whether the organization's own board is of type 700; logos are then shown at a fixed size. */
    public final boolean isBoardType700() {
        return getInt("board_type") == 700;
    }

    public final boolean isArchiveEnabled() {
        return groupSettings.getBoolean("enable_archive", true);
    }

    public final boolean isAuditExportEnabled() {
        return tagSettings.getBoolean("Enable_Audit_Export", true);
    }

    public final boolean isWebClipEnabled() {
        return tagSettings.getBoolean("Enable_Web_Clip", true);
    }
}
