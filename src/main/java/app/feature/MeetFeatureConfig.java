/*
 * Answers yes/no questions about which meet and chat features the current user may use by
 * combining app settings, flag-manager switches, user capability checks, the per-meeting session
 * config and tag settings. Most meet checks fetch the MeetSessionController cached in SharedCache
 * under the live meet id. When none is cached, the session term is either skipped or replaced by a
 * fixed answer, and that answer differs per method. In most checks the tag from
 * MeetTagConfig.loadTagSettings works like this: 2 returns the other terms unchanged, 0 keeps
 * them, and 1 forces false. A few values come from static fields or ObservableFields that callers
 * can set or observe.
 */
package app.feature;

import app.binder.support.SharedCache;
import app.chatmodel.AddFileEntryOptions;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.meet.MeetSessionController;
import app.resources.ChatFeature;
import app.resources.ClientInternal;
import app.resources.FeatureFlags;
import app.settings.AppSettings;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

public class MeetFeatureConfig {

    /**
     * Backs isRecordingEnabled and is set by setAudioEnabled; it starts false.
     */
    private static boolean audioEnabled; // 录制是否可用
    /**
     * Returned as is by isFloatModeAllowed.
     */
    private static boolean floatModeAllowed = true; // 小窗模式是否可用
    private static boolean featureEnabled = true;

    /**
     * meetLink feature
     */
    private static boolean meetLinkAllowed = true;

    /**
     * Data-binding switch that isUserPresenceEnabled ANDs with the group's presence setting; that
     * method unboxes the value, so it must hold a non-null Boolean.
     */
    public final static androidx.databinding.ObservableField<Boolean> userPresenceEnabled = new androidx.databinding.ObservableField<>(true);
    /**
     * Read by isOnlyOooShown, which unboxes the value, so a null here would throw a
     * NullPointerException there.
     */
    public final static androidx.databinding.ObservableField<Boolean> showOnlyOoo = new androidx.databinding.ObservableField<>(false);
    /**
     * Created on the first getPresenceStore call and reused after that.
     */
    private static AddFileEntryOptions presenceStore;

    /**
     * Each enabled account setting adds a required flag: phone signup needs the internal-user
     * flag, and integration apps need the client-user flag. If a required flag is off, the answer
     * is false. Otherwise the binder manager decides, and with no manager the answer is true.
     * Example: phone signup on with its flag on, integration apps off, and a manager that allows
     * adding gives true.
     */
    public static boolean canAddFile() {
        if (MyProfileInteractorImpl.getInstance().getSettings().isPhoneNumberSignUpEnabled()) {
            if (!FlagManager.getInstance().isEnabled(ChatFeature.ENABLE_ADD_FILE_FOR_INTERNAL_USER)) {
                Log.d("MXUIFeatureConfig", "canAddFile: enable_add_file_for_internal_user is false!");
                return false;
            }
        }
        if (MyProfileInteractorImpl.getInstance().getSettings().isOtherIntegrationAppsEnabled()) {
            if (!FlagManager.getInstance().isEnabled(ChatFeature.ENABLE_ADD_FILE_FOR_CLIENT_USER)) {
                Log.d("MXUIFeatureConfig", "canAddFile: enable_add_file_for_client_user is false!");
                return false;
            }
        }
        return CoreManager.getInstance().getBinderManager() == null ? true : CoreManager.getInstance().getBinderManager().isAddFileAllowed();
    }

    /**
     * Tests mask 2 of FeatureFlags.getFlags(), while isAudioEnabled tests mask 1; the masks are
     * independent, so a flags value of 3 makes both true and 2 makes only this one true.
     */
    public static boolean hasAudioPermission() {
        return (FeatureFlags.getFlags() & 2) == 2;
    }

    public static boolean isAudioEnabled() {
        return (FeatureFlags.getFlags() & 1) == 1;
    }

    public static boolean isFloatModeAllowed() {
        return floatModeAllowed;
    }

    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public static boolean isMeetEnabled() {
        return AppSettings.getInstance().isMeetEnabled();
    }

    /**
     * Needs the VoIP capability, the branding toggle and, when a controller is cached, the
     * session's VoIP flag; then the audio tag applies. The log line prints the result before the
     * tag step, so with every check true and tag 1 it logs true while the method returns false.
     */
    public static boolean hasVOIP() {
        boolean meetAudioBrandingToggle = AppSettings.getInstance().isMeetAudioShown();
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().audio;

        boolean meetAudioBizPkg = UserCapUtil.isMeetVoipAllowed();
        // The cached capability is required as well only while a meeting is in progress.
        if (LiveMeetManager.isMeetInProgress()) {
            meetAudioBizPkg = meetAudioBizPkg && UserCapUtil.isMeetVoipAllowedCached();
        }
        boolean effectiveFeature = meetAudioBizPkg && meetAudioBrandingToggle;
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            effectiveFeature = effectiveFeature && controller.getConfig().isVoipEnabled();
        }
        Log.i("MXUIFeatureConfig", "hasVOIP bizPkg = " + meetAudioBizPkg + " branding = " + meetAudioBrandingToggle + " tagSetting = " + meetTag + " result = " + effectiveFeature);

        if (meetTag == 2) {
            return effectiveFeature;
        } else {
            return effectiveFeature && meetTag == 0;
        }
    }

    public static boolean isMeetAudioAllowed() {
        /**
         * 条件 1. isTelephonyEnabled()
         *      2. isMeetVideoAllowed()
         *      3. inviteViaSMS
         */

        if (!isTelephonyEnabled()) {
            return false;
        }

        return isMeetVideoAllowed() && MeetFeatureFlags.getInstance().getFlags().inviteViaSMS;
    }

    /**
     * With no cached controller for the current meet id, this reports the session as muted.
     */
    public static boolean isMeetSessionMuted() {
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getConfig().isSessionMuted();
        }
        return true;
    }

    /**
     * A cached session's meet-link setting takes precedence; with no controller, the global
     * meetLinkEnabled flag is used instead.
     */
    public static boolean isMeetVideoAllowed() {
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getConfig().isMeetLinkEnabled();
        }

        return MeetFeatureFlags.getInstance().getFlags().meetLinkEnabled;
    }

    /**
     * A group telephony toggle that is off returns false at once. Otherwise the recording
     * capability (plus its cached form during a meeting) and, if a controller is cached, the
     * session's telephony-allowed value must all hold. No tag is consulted.
     */
    public static boolean isTelephonyAllowed() {
        boolean telephonyToggle = CoreManager.getInstance().getUserManager().getGroup().isTelephonyEnabled();
        if (!telephonyToggle) {
            return false;
        }
        boolean meetTelephonyBizPkg = UserCapUtil.isMeetRecordingAllowed();

        if (LiveMeetManager.isMeetInProgress()) {
            meetTelephonyBizPkg = meetTelephonyBizPkg && UserCapUtil.isMeetRecordingAllowedCached();
        }
        boolean effectiveFeature = meetTelephonyBizPkg;
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            effectiveFeature = effectiveFeature && controller.getConfig().isTelephonyAllowed();
        }
        return effectiveFeature;
    }

    /**
     * With no controller the session term starts at true, so outside a meeting only the invite tag
     * decides: 2 or 0 gives true, and 1 gives false.
     */
    public static boolean isTelephonyEnabled() {
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().invite;
        // 邀请参会人会受到会话 invite权限控制
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        boolean effectiveFeature = true;
        if (controller != null) {
            effectiveFeature = controller.getConfig().isInviteEnabled();
        }
        if (meetTag == 2) {
            return effectiveFeature;
        } else {
            return effectiveFeature && meetTag == 0;
        }
    }

    /**
     * The DISABLE_TELEPHONY flag overrides everything else. The rest follows hasVOIP with
     * telephony checks but still reads the audio tag, so an audio tag of 1 hides both VoIP and
     * telephony.
     */
    public static boolean hasTelephony() {
        if (FlagManager.getInstance().isEnabled(ChatFeature.DISABLE_TELEPHONY)) {
            return false;
        }
        // 品牌开关
        boolean meetTelephonyBrandingToggle = AppSettings.getInstance().isMeetTelephonyEnabled();
        // 产品开关
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().audio;
        // 业务包
        boolean meetTelephonyBizPkg = UserCapUtil.isMeetTelephonyAllowed();
        if (LiveMeetManager.isMeetInProgress()) {
            meetTelephonyBizPkg = meetTelephonyBizPkg && UserCapUtil.isMeetTelephonyAllowedCached();
        }
        boolean effectiveFeature = meetTelephonyBizPkg && meetTelephonyBrandingToggle;
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            effectiveFeature = effectiveFeature && controller.getConfig().isTelephonyEnabled();
        }

        Log.i("MXUIFeatureConfig", "hasTelephony bizPkg = " + meetTelephonyBizPkg + " branding = " + meetTelephonyBrandingToggle + " tagSetting = " + meetTag + " result = " + effectiveFeature);
        if (meetTag == 2) {
            return effectiveFeature;
        } else {
            return effectiveFeature && meetTag == 0;
        }
    }

    /**
     * Starts from the branding recording setting, narrows it with the session's video value when a
     * controller is cached, and then applies the video tag.
     */
    public static boolean isMeetVoiceEnabled() {
        // 品牌开关
        boolean meetVoiceBrandingToggle = AppSettings.getInstance().isRecordingAllowed();
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().video;
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        boolean effectiveFeature = meetVoiceBrandingToggle;
        if (controller != null) {
            effectiveFeature = effectiveFeature && controller.getConfig().isVideoEnabled();
        }
        if (meetTag == 2) {
            return effectiveFeature;
        } else {
            return effectiveFeature && meetTag == 0;
        }
    }

    /**
     * Needs isTelephonyAllowed and a cached controller; with no controller the answer is false,
     * unlike checks that default to true.
     */
    public static boolean isAnnotationAllowed() {
        boolean meetTelephonyAllowed = isTelephonyAllowed();
        if (!meetTelephonyAllowed) {
            return false;
        }
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getConfig().isAnnotationAllowed();
        }
        return false;
    }

    /**
     * Unlike the usual tag checks, only tag 0 passes here, so no setting (2) already gives false
     * before the session is read. Example: tag 0 with session mute-on-entry true gives true.
     */
    public static boolean isMuteAllowed() {
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().attendeeMuteOnEntry;
        boolean effectiveFeature = (meetTag == 0);

        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            effectiveFeature = effectiveFeature && controller.getConfig().isAttendeeMuteOnEntry();
        }
        return effectiveFeature;
    }

    /**
     * Any tag other than 1 passes, so both 2 and 0 leave the decision to the session's
     * attendee-unmute value when a controller is cached, and give true when none is.
     */
    public static boolean isInviteAllowed() {
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().attendeeAudioWithoutUnmute;
        boolean effectiveFeature = (meetTag != 1);

        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            effectiveFeature = effectiveFeature && controller.getConfig().isAttendeeUnmuteEnabled();
        }
        return effectiveFeature;
    }

    /**
     * Gated first on isMeetVoiceEnabled; after that only tag 1 blocks, and a cached session must
     * also allow attendee video.
     */
    public static boolean isParticipantListAllowed() {
        boolean meetVoiceAllowed = isMeetVoiceEnabled();
        if (!meetVoiceAllowed) {
            return false;
        }
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().attendeeWithoutVideo;
        boolean effectiveFeature = (meetTag != 1);

        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            effectiveFeature = effectiveFeature && controller.getConfig().isAttendeeVideoEnabled();
        }
        return effectiveFeature;
    }

    /**
     * The panel-disabled flag blocks in every case, and the tag adds a block only when it is 1;
     * during a meeting this tag compares against the default "1", so a stored "1" yields 0.
     */
    public static boolean isParticipantPanelEnabled() {
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().withoutParticipant;
        boolean panelDisabled = MeetFeatureFlags.getInstance().getFlags().participantPanelDisabled;
        if (meetTag == 2) {
            return !panelDisabled;
        } else {
            return meetTag == 0 && !panelDisabled;
        }
    }

    /**
     * Returns the value last passed to setAudioEnabled, or false before any call.
     */
    public static boolean isRecordingEnabled() {
        return audioEnabled;
    }

    /**
     * Combines the attendee-annotate tag with the participant-annotate flag; outside a meeting
     * buildTagSettings leaves this tag at 2, so the flag alone decides there.
     */
    public static boolean isRecordingAllowed() {
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().attendeeAnnotate;
        boolean hasRecordPermission = MeetFeatureFlags.getInstance().getFlags().enableAnnotateOfParticipants;
        if (meetTag == 2) {
            return hasRecordPermission;
        } else {
            return hasRecordPermission && meetTag == 0;
        }
    }

    /**
     * Needs hasVOIP first. The auto-join audio setting, narrowed by the session's auto-join value,
     * then goes through the autoJoinAudio tag, whose custom field is compared with "1", so a
     * stored "1" counts as 0.
     */
    public static boolean isScreenShareAllowed() {
        boolean vioceAllowed = hasVOIP();
        if (!vioceAllowed) {
            return false;
        }
        // 参会人加入Meet后是否自动开启语音
        boolean meetToggle = !AppSettings.getInstance().isAutoJoinAudioDisabled();
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().autoJoinAudio;
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            meetToggle = meetToggle && controller.getConfig().isAutoJoinAudioEnabled();
        }
        if (meetTag == 2) {
            return meetToggle;
        } else {
            return meetToggle && meetTag == 0;
        }
    }

    /**
     * Gated on client feature B value 4, then combines the share-document flag with
     * isFileShareAllowed and filters the result through the shareFile tag.
     */
    public static boolean isScreenAllowed() {
        if (!ClientInternal.hasFeatureFlagB(4)) {
            return false;
        }
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().shareFile;

        boolean meetScreenAllowed = MeetFeatureFlags.getInstance().getFlags().shareDocumentEnabled;
        /**
         * meet feature 由会话层控制
         */
        boolean effectiveFeature = meetScreenAllowed && isFileShareAllowed();
        if (meetTag == 2) {
            return effectiveFeature;
        } else {
            return effectiveFeature && meetTag == 0;
        }
    }

    /**
     * Gated on client feature B value 2. Guest access and the share-screen flag must both hold
     * before the sharing tag applies, and outside a meeting that tag stays 2.
     */
    public static boolean isDocumentShareAllowed() {
        if (!ClientInternal.hasFeatureFlagB(2)) {
            return false;
        }

        boolean appSetting = AppSettings.getInstance().isGuestAccess();
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().sharing;
        boolean effectiveFeature = appSetting && MeetFeatureFlags.getInstance().getFlags().shareScreenEnabled;
        if (meetTag == 2) {
            return effectiveFeature;
        } else {
            return effectiveFeature && meetTag == 0;
        }
    }

    //meet file access
    /**
     * Files are unrestricted unless a meeting has a session controller whose config withholds
     * file access; outside a meeting nothing restricts them.
     */
    public static boolean isUnrestricted() {
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        return controller == null || controller.getConfig().isFileAccessAllowed();
    }

    /**
     * Unlike isUnrestricted, a missing controller gives false here, and isMeetVoiceEnabled must
     * pass first.
     */
    public static boolean isFileAccessAllowed() {
        if (!isMeetVoiceEnabled()) {
            return false;
        }
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getConfig().isFileAccessAllowed();
        }
        return false;
    }

    /**
     * With no cached controller, file sharing counts as allowed.
     */
    public static boolean isFileShareAllowed() {
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getConfig().isFileShareAllowed();
        }
        return true;
    }


    public static boolean isCoBrowseAllowed() {
        return false;
    }

    /**
     * Assigning the Boolean to a primitive unboxes it, which throws if showOnlyOoo holds null.
     */
    public static boolean isOnlyOooShown() {
        Boolean show = showOnlyOoo.get();
        boolean shown = show;
        Log.d("MXUIFeatureConfig", "isShowOOOOnly: {}", show);
        return shown;
    }

    /**
     * The group check runs first, so userPresenceEnabled is read and unboxed only when the group
     * allows presence.
     */
    public static boolean isUserPresenceEnabled() {
        boolean enabled = CoreManager.getInstance().getUserManager().getGroup().isPresenceStatusEnabled() && userPresenceEnabled.get();
        Log.d("MXUIFeatureConfig", "isUserPresenceEnabled: {}", enabled);
        return enabled;
    }

    /**
     * Client feature B value 1 must be set. A controller with a config then decides alone;
     * otherwise, including a null controller, either of the group's two meet settings is enough.
     */
    public static boolean isSessionFeatureOn(MeetSessionController controller) {
        if (!ClientInternal.hasFeatureFlagB(1)) {
            return false;
        }
        if (controller != null && controller.getConfig() != null) {
            return controller.getConfig().isSessionFeatureOn();
        }
        // controller == null or controller.getConfig() == null
        GroupObject team = CoreManager.getInstance().getUserManager().getGroup();
        if (team.isMeetFeatureEnabled() || team.isMeetFeatureIncluded()) {
            return true;
        }
        return false;
    }

    /**
     * Created lazily with no locking and reused for later calls.
     */
    public static AddFileEntryOptions getPresenceStore() {
        if (presenceStore == null) {
            presenceStore = new AddFileEntryOptions();
        }
        return presenceStore;
    }

    public static void setAudioEnabled(boolean isAudioEnabled) {
        MeetFeatureConfig.audioEnabled = isAudioEnabled;
    }


    public static boolean isAttendeeInviteAllowed() {
        return false;
    }

    /**
     * Needs isTelephonyEnabled and the attendee-invite flag, then the attendeeInvite tag, which
     * stays 2 outside a meeting.
     */
    public static boolean isSaveFileAllowed() {
        int meetTag = MeetTagConfig.getInstance().loadTagSettings().attendeeInvite;
        boolean effectiveFeature = isTelephonyEnabled() && MeetFeatureFlags.getInstance().getFlags().inviteForAttendee;
        if (meetTag == 2) {
            return effectiveFeature;
        } else {
            return effectiveFeature && meetTag == 0;
        }
    }

    public static boolean isQuickLinkAllowed() {
        return false;
    }

    public static boolean isGuestJoinAllowed() {
        return false;
    }

    /**
     * Both the group's show-video setting and client feature B value 8 must hold.
     */
    public static boolean isVideoPermitted() {
        return CoreManager.getInstance().getUserManager().getGroup().isShowMeetVideo() && ClientInternal.hasFeatureFlagB(8);
    }

    public static boolean isInviteAllowedFlag() {
        return false;
    }

    /**
     * Gives the same answer as isMeetLinkAllowed.
     */
    public static boolean isBrandingAllowed() {
        return isMeetLinkAllowed();
    }

    /**
     * Only one branch applies, and phone signup is checked before integration apps, so when both
     * are on only the internal-user flag matters. If the chosen branch's flag is off, control
     * falls through to false; with neither setting on, the stored meetLinkAllowed value is
     * returned.
     */
    public static boolean isMeetLinkAllowed() {
        if (MyProfileInteractorImpl.getInstance().getSettings().isPhoneNumberSignUpEnabled()) {
            if (FlagManager.getInstance().isEnabled(ChatFeature.ENABLE_MEET_LINK_FOR_INTERNAL_USER)) {
                return meetLinkAllowed;
            }
        } else if (MyProfileInteractorImpl.getInstance().getSettings().isOtherIntegrationAppsEnabled()) {
            if (FlagManager.getInstance().isEnabled(ChatFeature.ENABLE_MEET_LINK_FOR_CLIENT_USER)) {
                return meetLinkAllowed;
            }
        } else {
            return meetLinkAllowed;
        }
        return false;
    }

    /**
     * The app's switch for quick replies from an incoming call screen.
     */
    public static boolean isQuickReplyEnabled() {
        return FlagManager.getInstance().isEnabled(ChatFeature.ENABLE_QUICK_REPLY);
    }

    /** Whether a host may unmute attendees. */
    public static boolean isHostUnmuteEnabled() {
        return MeetFeatureFlags.getInstance().getFlags().unMuteAttendeeForHostEnabled;
    }

    /** Whether a presenter may unmute attendees. */
    public static boolean isPresenterUnmuteEnabled() {
        return MeetFeatureFlags.getInstance().getFlags().unMuteAttendeeForPresenter;
    }

    /** Whether participants may be invited into the meet. */
    public static boolean isInviteEnabled() {
        return MeetFeatureFlags.getInstance().getFlags().inviteParticipants;
    }

    /** Whether an attendee may invite others. */
    public static boolean isAttendeeInviteEnabled() {
        // Returns the same field that isSaveFileAllowed combines with telephony and tag checks,
        // here with no other check.
        return MeetFeatureFlags.getInstance().getFlags().inviteForAttendee;
    }
}
