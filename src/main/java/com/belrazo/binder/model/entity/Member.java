/*
 * Exposes a user's profile, org and permission flags, mostly as direct reads of stored properties,
 * and overrides User2 getters to read this object's own keys. Several answers come from elsewhere.
 * getOrgName prefers a brand name from BrandingInteractorImpl. isLoading and isAllowed ask
 * MyProfileInteractorImpl, and isMeetEnabled asks MeetFeatureConfig. Two org settings come from
 * the current group of CoreManager's user manager, and isOffline asks the client. User id and
 * member type are cached after their first read.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import apimodel.ApiResponse;

import java.util.UUID;

public class Member extends User2 {
    private String userId2;
    /**
     * Stays null until the first getMemberType call. As an Integer, it tells an unread value apart
     * from a stored 0.
     */
    private Integer memberType2;

    @Override
    public int getMemberType() {
        if (memberType2 == null) {
            // Later calls return this cached value without reading member_type again.
            memberType2 = getInt("member_type");
        }
        return memberType2;
    }

    @Override
    public String getUserId() {
        // Read again while the cache is null or empty; a non-empty user id is kept.
        if (TextUtils.isEmpty(userId2)) {
            userId2 = getString("user_id");
        }

        return userId2;
    }

    @Override
    public String getUserGroupId() {
        // The group id of a member is its org_id; getOrgId returns the same value.
        return super.getString("org_id");
    }

    @Override
    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    public boolean hasReadReceipt() {
        // Read receipts are checked per org. With no org id the answer is false and the client is
        // not asked.
        String userGroupId = getUserGroupId();
        if (TextUtils.isEmpty(userGroupId)) {
            return false;
        }
        // Asks the client to validate has_read_receipt for the org, passing an empty string as the
        // middle argument.
        return client.validate(userGroupId, "", "has_read_receipt");
    }

    public int getBadgeNumberActive() {
        return getInt("badge_number_active");
    }

    @Override
    public void loadPicture2x(PropertyListener listener) {
        // Passes a new random UUID string to retrieveProperty on every call, so nothing here stops
        // two picture2x fetches from running at once.
        super.retrieveProperty("picture2x", UUID.randomUUID().toString(),//
            new FileTransferCallbackAdapter("picture2x", listener) {
                @Override
                public void onError(ApiResponse resp, String msg) {
                    super.onError(resp, msg);
                    resp.isFinished();
                }
            });
    }

    public int getBadgeNumberInactive() {
        return getInt("badge_number_inactive");
    }

    @Override
    public void loadPicture4x(PropertyListener listener) {
        // Same as the picture2x fetch, but for the picture4x property.
        super.retrieveProperty("picture4x", UUID.randomUUID().toString(),//
            new FileTransferCallbackAdapter("picture4x", listener) {
                @Override
                public void onError(ApiResponse resp, String msg) {
                    super.onError(resp, msg);
                    resp.isFinished();
                }
            });
    }

    public String getInitialsText() {
        return super.getString("initials_text");
    }

    public String getLegalName() {
        return super.getString("legal_name");
    }

    public String getSummary() {
        return super.getString("summary");
    }

    public String getDetail() {
        return super.getString("detail");
    }

    /**
     * Set when relation binders count only if their board item belongs to the related user.
     */
    public boolean isFilterByUser() {
        return super.getBoolean("filter_by_user");
    }

    /**
     * The key that per-user preferences are stored under: the user's id.
     */
    public String getUserKey() {
        return getUserId();
    }

    public String getOrgId() {
        // Same value as getUserGroupId, the org_id property.
        return getUserGroupId();
    }

    public String getBusyTime() {
        return super.getString("busy_time");
    }

    @Override
    public boolean isMyself2() {
        return super.getBoolean("is_myself");
    }

    public String getOutOfOfficeBackupUserId() {
        return getString("out_of_office_backup_user_id");
    }

    public long getOutOfOfficeEndTime() {
        // The out-of-office start and end are returned as the stored longs, with no unit
        // conversion here.
        return getLong2("out_of_office_end_time");
    }

    public PresenceInteractor.MessageData getOutOfOfficeMessage() {
        // The stored string goes straight to MessageData.parse, so that method decides how a
        // missing message is handled.
        return PresenceInteractor.MessageData.parse(getString("out_of_office_message"));
    }

    @Override
    public String getUniqueId() {
        return super.getString("unique_id");
    }

    public long getOutOfOfficeStartTime() {
        return getLong2("out_of_office_start_time");
    }

    public String getQrToken() {
        return getString("qr_token");
    }

    public long getAppproxyServerTime() {
        return getLong2("appproxy_server_time");
    }

    @Override
    public String getTitle() {
        return super.getString("title");
    }

    public String getSignature() {
        return super.getString("signature");
    }

    public int getSignatureStyle() {
        return getInt("signature_style");
    }

    public long getTimelineBottomFeedTimestamp() {
        return super.getLong2("timeline_bottom_feed_timestamp");
    }

    public long getNotificationAccessedTime() {
        return getLong2("notification_accessed_time");
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    @Override
    public String getOrgName() {
        // For branding
        BrandingInteractorImpl interactor = new BrandingInteractorImpl();
        // A non-empty OrgConfig_BrandName overrides the org's own name. null is passed as the
        // default, so a missing brand falls through to org_name.
        String brandName = interactor.getString("OrgConfig_BrandName", null);
        interactor.clear();

        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        }

        return super.getString("org_name");
    }

    public boolean hasInitials() {
        return super.getBoolean("has_initials");
    }

    public boolean hasSignature() {
        return super.getBoolean("has_signature");
    }

    public boolean isAdmin() {
        // Admin means member type 3 exactly; any other type is not admin.
        return (getMemberType() == 3);
    }

    @Override
    public String getPicture2x() {
        return super.getString("picture2x");
    }

    @Override
    public String getPicture4x() {
        return super.getString("picture4x");
    }

    @Override
    public int getRank() {
        // Example: presence_status 2 gives rank 2, while 666 gives User2's own rank instead.
        int presenceStatus = getInt("presence_status");
        return presenceStatus == 666 ? super.getRank() : presenceStatus;
    }

    @Override
    public String getName() {
        return super.getString("name");
    }

    /*
     * Flags of the signed-in member that its callers read through GroupManager.getCurrentUser().
     */
    public boolean canInviteToMeet() {
        return super.getBoolean("can_invite_to_meet");
    }

    public boolean hasCustomIdleStatus() {
        return super.getBoolean("has_custom_idle_status");
    }

    public boolean isAcdEnabled() {
        return super.getBoolean("is_acd_enabled");
    }

    public boolean isAttachmentEnabled() {
        return super.getBoolean("is_attachment_enabled");
    }

    public boolean isBannerEnabled() {
        return super.getBoolean("is_banner_enabled");
    }

    public boolean isHeavyUser() {
        return super.getBoolean("is_heavy_user");
    }

    public boolean isMegaUser() {
        return super.getBoolean("is_mega_user");
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public boolean isMeet() {
        return super.getBoolean("is_meet");
    }

    public boolean isRecordingAllowed() {
        return super.getBoolean("is_recording_allowed");
    }

    public boolean isSocialChannelEnabled() {
        return super.getBoolean("is_social_channel_enabled");
    }

    public boolean isTeamFilesDisabled() {
        return super.getBoolean("is_team_files_disabled");
    }

    public boolean isTemplateEnabled() {
        return super.getBoolean("is_template_enabled");
    }

    public boolean isTemplateAllowed() {
        return super.getBoolean("is_template_allowed");
    }

    public boolean isEditRestricted() {
        return super.getBoolean("is_edit_restricted");
    }

    /**
     * No member is signed in while the object has no user id.
     */
    public boolean isEmpty() {
        // A member counts as empty when its user id is null or empty. The cached id from getUserId
        // is used when it is set.
        return TextUtils.isEmpty(getUserId());
    }

    public boolean isLoading() {
        // Loading lasts until MyProfileInteractorImpl reports its profile loaded; this member's
        // own properties are not consulted.
        return !MyProfileInteractorImpl.getInstance().isLoaded();
    }

    /**
     * Whether this member's role lets it send files for signature.
     */
    public boolean isAllowed() {
        // With no role from MyProfileInteractorImpl the answer is false; otherwise it is the
        // role's canCreateSign.
        UserRole role = MyProfileInteractorImpl.getInstance().getBinderStatus();
        return role != null && role.canCreateSign();
    }

    public boolean isEnabled() {
        // The negation of isDisabled, so it follows is_disabled.
        return !isDisabled();
    }

    public boolean isMeetEnabled() {
        // Comes from the app-wide meet feature configuration rather than from this member's
        // properties.
        return app.feature.MeetFeatureConfig.isMeetEnabled();
    }

    /**
     * The server's clock as the app proxy last reported it.
     */
    /*
     * Org settings callers read through the signed-in member: those of the current org.
     */
    public boolean isOtherIntegrationAppsEnabled() {
        // The current group must be set when this is called, because the result of getCurrentGroup
        // is dereferenced directly.
        return app.feed.CoreManager.getInstance().getUserManager().getCurrentGroup().isOtherIntegrationAppsEnabled();
    }

    /** Whether the signed-in member is an internal user: its callers gate the internal users' features on it. */
    public boolean isPhoneNumberSignUpEnabled() {
        return isInternal();
    }

    public boolean isContactInfoVisible() {
        // Maps to the current group's expose-contact-info-to-clients setting, not to a member
        // property, and has the same need for a current group.
        return app.feed.CoreManager.getInstance().getUserManager().getCurrentGroup().isExposeContactInfoToClients();
    }

    public boolean isPrivateMeetingDefault() {
        // These meeting defaults, and the flags after them, are read through getBoolean on each
        // call, with nothing kept in this object.
        return super.getBoolean("is_private_meeting_default");
    }

    public boolean isPasswordMeetingDefault() {
        return super.getBoolean("is_password_meeting_default");
    }

    public boolean isSettingEnabled() {
        return super.getBoolean("is_setting_enabled");
    }

    public boolean isOrgContactsEnabled() {
        return super.getBoolean("is_org_contacts_enabled");
    }

    public boolean isFeedStatusHidden() {
        return super.getBoolean("is_feed_status_hidden");
    }

    public boolean isPrivileged() {
        return super.getBoolean("is_privileged");
    }

    public boolean isInvitationMessageEnabled() {
        return super.getBoolean("is_invitation_message_enabled");
    }

    public boolean canEditOthersContent() {
        return super.getBoolean("can_edit_others_content");
    }

    public boolean canReviseTransactions() {
        return super.getBoolean("can_revise_transactions");
    }

    public boolean isFeatureEnabled() {
        return super.getBoolean("is_feature_enabled");
    }

    public boolean isDarkMode() {
        return super.getBoolean("is_dark_mode");
    }

    public boolean isInviteRestricted() {
        return super.getBoolean("is_invite_restricted");
    }

    public boolean isProfileSetupRequired() {
        return super.getBoolean("is_profile_setup_required");
    }

    public boolean isBackupUserEnabled() {
        return super.getBoolean("is_backup_user_enabled");
    }

    public boolean useAlternateSearchHint() {
        return super.getBoolean("use_alternate_search_hint");
    }

    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    public boolean hasSharingPolicy() {
        return super.getBoolean("has_sharing_policy");
    }

    public boolean isFeatureFlagsEnabled() {
        return super.getBoolean("is_feature_flags_enabled");
    }

    public boolean isBotsDisabled() {
        return super.getBoolean("is_bots_disabled");
    }

    public boolean isBotsOwnerOnly() {
        return super.getBoolean("is_bots_owner_only");
    }

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public boolean isRemindMeDisabled() {
        return super.getBoolean("is_remind_me_disabled");
    }

    public boolean isZoomSetupRemindDisabled() {
        return super.getBoolean("is_zoom_setup_remind_disabled");
    }

    public boolean isMeetNowConfigured() {
        return super.getBoolean("is_meet_now_configured");
    }

    public boolean canEditBinder() {
        return super.getBoolean("can_edit_binder");
    }

    public boolean isRemindEnabled() {
        return super.getBoolean("is_remind_enabled");
    }

    public boolean canScheduleMeet() {
        return super.getBoolean("can_schedule_meet");
    }

    public boolean canEditPin() {
        return super.getBoolean("can_edit_pin");
    }

    /**
     * The signed-in user works offline while the client core has no connection: only what is held
     * locally can be shown then.
     */
    public boolean isOffline() {
        // Derived from the client connection rather than a stored property, so it changes as the
        // connection does.
        return !client.isConnected();
    }

    public boolean isAcdBlocked() {
        return super.getBoolean("is_acd_blocked");
    }

    public boolean canManageTeams() {
        return super.getBoolean("can_manage_teams");
    }

    public boolean isPageAccessible() {
        return super.getBoolean("is_page_accessible");
    }

    public boolean isWebNoteEnabled() {
        return super.getBoolean("is_web_note_enabled");
    }
}
