/*
 * Answers the SDK's feature questions as static calls, each named query handing its bool resource
 * id to the private isOn helper, so each such query returns what FlagManager reports for that id
 * at the moment of the call; this class caches nothing. A few values take other paths:
 * isEnabled(Context) reads the bool straight from the given context's resources, getFlags reads an
 * integer through ApplicationDelegate, and getPrimaryColorOverride looks up a host color by name.
 * The only state kept here is the two observable fields, which start false; nothing in this class
 * changes them.
 */
package app.resources;

import android.content.Context;

import androidx.databinding.ObservableField;

import app.ApplicationDelegate;
import app.flags.FlagManager;

/**
 * The SDK's configurable features. Each switch is a bool resource (res/values/sdk_bools.xml) that
 * a host app overrides in its own res, read through FlagManager so that it can also be turned on
 * or off while the app runs. getFlags() holds the meet feature bits (1 audio, 2 video).
 */
public final class FeatureFlags {
    /**
     * Unlike the switches below, these two are exposed as bare resource ids with no query method
     * here, so a caller passes them to FlagManager or Resources itself.
     */
    public static final int FILE_DEDUPLICATION = R.bool.file_deduplication;
    public static final int ALT_UPLOAD_MESSAGE = R.bool.alt_upload_message;

    /**
     * Observed by the dashboard: whether meets, and account switching, are offered.
     */
    public static final ObservableField<Boolean> meetFlag = new ObservableField<>(Boolean.FALSE);
    public static final ObservableField<Boolean> accountFlag = new ObservableField<>(Boolean.FALSE);

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private FeatureFlags() {
    }

    /**
     * The one point through which the named queries read a switch, so adding a switch means a bool
     * resource plus a one-line method calling this. FlagManager.getInstance() is called on every
     * read, so the current instance is used each time.
     */
    private static boolean isOn(int flagId) {
        return FlagManager.getInstance().isEnabled(flagId);
    }

    /**
     * Reads the same bool as isEnabled(Context), but through FlagManager rather than directly from
     * resources.
     */
    public static boolean isEnabled() {
        return isOn(R.bool.feature_flags_enabled);
    }

    /**
     * Reads the resource directly and needs no FlagManager instance; the context must be non-null,
     * since it is dereferenced at once.
     */
    public static boolean isEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.feature_flags_enabled);
    }

    /**
     * Callers test bits of the returned int: for example 3 has both audio (1) and video (2) set, 2
     * video only, and 0 neither. The value comes from an integer resource, not from FlagManager.
     */
    public static int getFlags() {
        return ApplicationDelegate.getInteger(R.integer.meet_feature_flags);
    }

    /**
     * The host app's primary color (a color resource named primary_color_override), or null when
     * it defines none.
     */
    public static Integer getPrimaryColorOverride() {
        // getIdentifier searches by name at run time in the app's own package, so the SDK builds
        // without declaring this resource and picks it up when present; it returns 0 when there is
        // none.
        Context context = ApplicationDelegate.getContext();
        int id = context.getResources().getIdentifier("primary_color_override", "color", context.getPackageName());
        // Null, not a color int, marks a missing override, so a defined override of 0 (transparent
        // black) is still told apart from none.
        return id == 0 ? null : Integer.valueOf(ApplicationDelegate.getColor(id));
    }

    public static boolean isAvatarEnabled() {
        return isOn(R.bool.avatar_enabled);
    }

    /**
     * isAvatarOptionDisabled and isAvatarOptionEnabled read two separate resources; nothing here
     * keeps them opposite, so both may be true or both false.
     */
    public static boolean isAvatarOptionDisabled() {
        return isOn(R.bool.avatar_option_disabled);
    }

    public static boolean isAvatarOptionEnabled() {
        return isOn(R.bool.avatar_option_enabled);
    }

    public static boolean isClientNotificationDisabled() {
        return isOn(R.bool.client_notification_disabled);
    }

    public static boolean isContactPhotoEnabled() {
        return isOn(R.bool.contact_photo_enabled);
    }

    public static boolean isContactPhotoHidden() {
        return isOn(R.bool.contact_photo_hidden);
    }

    public static boolean isContextMenuDisabled() {
        return isOn(R.bool.context_menu_disabled);
    }

    public static boolean isCoverFeatureEnabled() {
        return isOn(R.bool.cover_feature_enabled);
    }

    public static boolean isCoverFeatureLimited() {
        return isOn(R.bool.cover_feature_limited);
    }

    public static boolean isDefaultCoverOnly() {
        return isOn(R.bool.default_cover_only);
    }

    public static boolean isEditTextDecorationEnabled() {
        return isOn(R.bool.edit_text_decoration_enabled);
    }

    public static boolean isExternalRestricted() {
        return isOn(R.bool.external_restricted);
    }

    public static boolean isFabHiddenWhenEmbedded() {
        return isOn(R.bool.fab_hidden_when_embedded);
    }

    public static boolean isFeatureEnabled() {
        return isOn(R.bool.feature_enabled);
    }

    public static boolean isGuestRestricted() {
        return isOn(R.bool.guest_restricted);
    }

    public static boolean isInactiveFilterEnabled() {
        return isOn(R.bool.inactive_filter_enabled);
    }

    public static boolean isLegacyEditTextEnabled() {
        return isOn(R.bool.legacy_edit_text_enabled);
    }

    public static boolean isLimitedAccessEnabled() {
        return isOn(R.bool.limited_access_enabled);
    }

    public static boolean isMeetRestrictionEnabled() {
        return isOn(R.bool.meet_restriction_enabled);
    }

    public static boolean isMemberAvatarEnabled() {
        return isOn(R.bool.member_avatar_enabled);
    }

    public static boolean isMemberCoverEnabled() {
        return isOn(R.bool.member_cover_enabled);
    }

    public static boolean isMockGroupEnabled() {
        return isOn(R.bool.mock_group_enabled);
    }

    public static boolean isMuteHidden() {
        return isOn(R.bool.mute_hidden);
    }

    public static boolean isOthersAvatarHidden() {
        return isOn(R.bool.others_avatar_hidden);
    }

    public static boolean isPingUserAlertEnabled() {
        return isOn(R.bool.ping_user_alert_enabled);
    }

    public static boolean isPresenceAvailable() {
        return isOn(R.bool.presence_available);
    }

    public static boolean isPresenceDisabled() {
        return isOn(R.bool.presence_disabled);
    }

    /**
     * Like the other presence queries around it, this reads its own resource; no query here
     * combines with or derives from another.
     */
    public static boolean isPresenceEnabled() {
        return isOn(R.bool.presence_enabled);
    }

    public static boolean isPresenceFeatureEnabled() {
        return isOn(R.bool.presence_feature_enabled);
    }

    public static boolean isPresenceFeatureLimited() {
        return isOn(R.bool.presence_feature_limited);
    }

    public static boolean isPresenceHidden() {
        return isOn(R.bool.presence_hidden);
    }

    public static boolean isPresenceSupported() {
        return isOn(R.bool.presence_supported);
    }

    public static boolean isProfileFeatureEnabled() {
        return isOn(R.bool.profile_feature_enabled);
    }

    public static boolean isRemoveSupported() {
        return isOn(R.bool.remove_supported);
    }

    public static boolean isRestrictedMode() {
        return isOn(R.bool.restricted_mode);
    }

    public static boolean isRoleHidden() {
        return isOn(R.bool.role_hidden);
    }

    public static boolean isSelfAvatarHidden() {
        return isOn(R.bool.self_avatar_hidden);
    }

    public static boolean isSettingsMenuHidden() {
        return isOn(R.bool.settings_menu_hidden);
    }

    public static boolean isShareEnabled() {
        return isOn(R.bool.share_enabled);
    }

    public static boolean isSharingAllowed() {
        return isOn(R.bool.sharing_allowed);
    }

    public static boolean isSharingRestricted() {
        return isOn(R.bool.sharing_restricted);
    }

    public static boolean isSsoEnabled() {
        return isOn(R.bool.sso_enabled);
    }

    /**
     * Read independently of isSsoEnabled; this class does not make one imply the other.
     */
    public static boolean isSsoExclusive() {
        return isOn(R.bool.sso_exclusive);
    }

    public static boolean isTeamFeatureEnabled() {
        return isOn(R.bool.team_feature_enabled);
    }

    public static boolean isTitleEditEnabled() {
        return isOn(R.bool.title_edit_enabled);
    }
}
