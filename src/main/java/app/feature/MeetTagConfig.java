/*
 * Turns meet settings into per-feature codes 0, 1 or 2 that MeetFeatureConfig uses to narrow its
 * checks. loadTagSettings picks the source. Outside a meeting, it builds a fresh TagSettings from
 * the cached session config, where each boolean becomes 1 when off and 0 when on. During a
 * meeting, it rereads every tag from the live meet's custom fields into one reused TagSettings
 * object by comparing each value with a default string.
 */
package app.feature;

import android.text.TextUtils;

import app.binder.support.SharedCache;
import app.meet.MeetSessionController;
import app.session.MeetSessionConfig;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class MeetTagConfig {

    /**
     * Lazily created; reset() clears it, so the next getInstance builds a new object with no
     * stored TagSettings.
     */
    private static MeetTagConfig instance;

    /**
     * Every field starts at TAG_NO_SETTING, which is 2.
     */
    public static class TagSettings {
        public int audio = TAG_NO_SETTING;
        public int video = TAG_NO_SETTING;
        public int sharing = TAG_NO_SETTING;
        public int shareFile = TAG_NO_SETTING;

        public int invite = TAG_NO_SETTING;
        public int attendeeInvite = TAG_NO_SETTING;

        public int attendeeAnnotate = TAG_NO_SETTING;
        public int withoutParticipant = TAG_NO_SETTING;
        public int autoJoinAudio = TAG_NO_SETTING;

        public int attendeeMuteOnEntry = TAG_NO_SETTING;

        public int attendeeAudioWithoutUnmute = TAG_NO_SETTING;
        public int attendeeWithoutVideo = TAG_NO_SETTING;

        public int hostUnmuteAll = TAG_NO_SETTING;
        public int presenterUnmuteAll = TAG_NO_SETTING;
    }

    /**
     * MeetFeatureConfig tests these codes as the literals 0, 1 and 2, so any change here must be
     * matched there.
     */
    private static final int TAG_NO_SETTING = 2;
    private static final int TAG_SOLUTION_SETTING = 0;
    private static final int TAG_CUSTOMIZE_SETTING = 1;

    /**
     * Reused across in-meeting loads, so a caller still holding an earlier result sees it
     * overwritten by the next loadTagSettings call.
     */
    private TagSettings tagSettings;

    public static MeetTagConfig getInstance() {
        if (instance == null) {
            instance = new MeetTagConfig();
        }
        return instance;
    }

    // 0 - 值与默认值相同
    // 1 - 值不为空，且与默认值不同
    // 2 - 值为空
    public int getTagSetting(String tag) {
        // Uses "0" as the default, so a stored "0" gives 0 and any other non-empty text gives 1.
        return getTagSettingWithDefault(tag, "0");
    }



    /**
     * Null or empty values count as unset. defaultValue must not be null because equals is called
     * on it. Example: with default "1", a stored "1" gives 0 and a stored "0" gives 1.
     */
    public int getTagSettingWithDefault(String tag, String defaultValue) {
        String settingValue = LiveMeetManager.getInstance().getCustomFieldValue(tag, null);
        if (TextUtils.isEmpty(settingValue)) {
            return TAG_NO_SETTING;
        } else if (defaultValue.equals(settingValue)){
            return TAG_SOLUTION_SETTING;
        } else {
            return TAG_CUSTOMIZE_SETTING;
        }
    }

    /**
     * Drops the shared singleton; the object it is called on keeps working but is no longer
     * returned by getInstance.
     */
    public void reset() {
        instance = null;
    }

    /**
     * Sets only audio, video, invite, autoJoinAudio, attendeeAudioWithoutUnmute,
     * attendeeMuteOnEntry, hostUnmuteAll and presenterUnmuteAll. sharing, shareFile,
     * attendeeInvite, attendeeAnnotate, withoutParticipant and attendeeWithoutVideo stay 2, and
     * with no cached controller or config every field stays 2.
     */
    public TagSettings buildTagSettings() {
        TagSettings ts = new TagSettings();
        // 从缓存中读取数据
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(
                LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller == null || controller.getConfig() == null) {
            return ts;
        }
        MeetSessionConfig sessionConfig = controller.getConfig();
        // Audio gets 1 only when telephony and VoIP are both off; either one on gives 0.
        ts.audio = (!sessionConfig.isTelephonyEnabled() && !sessionConfig.isVoipEnabled()) ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;
        ts.video = !sessionConfig.isVideoEnabled() ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;
        ts.invite = !sessionConfig.isInviteEnabled() ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;

        ts.autoJoinAudio = !sessionConfig.isAutoJoinAudioEnabled() ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;
        ts.attendeeAudioWithoutUnmute = !sessionConfig.isAttendeeUnmuteEnabled() ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;
        ts.attendeeMuteOnEntry = !sessionConfig.isAttendeeMuteOnEntry() ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;

        ts.hostUnmuteAll = !sessionConfig.isHostUnmuteAllEnabled() ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;
        ts.presenterUnmuteAll = !sessionConfig.isPresenterUnmuteAllEnabled() ? TAG_CUSTOMIZE_SETTING : TAG_SOLUTION_SETTING;
        return ts;
    }

    public TagSettings loadTagSettings() {
        // 确保LiveMeetManager已创建
        LiveMeetManager.getInstance();
        boolean inMeet = LiveMeetManager.isMeetInProgress();
        // Meet 未开始时直接从meet session中获取配置信息（后台配置），不在重复读取策略
        if (!inMeet) {
            return buildTagSettings();
        }

        // Meet 开始后，从策略中读取配置信息
        if (tagSettings == null) {
            tagSettings = new TagSettings();
        }
        tagSettings.audio = getTagSetting("MEET_WITHOUT_AUDIO");
        tagSettings.video = getTagSetting("MEET_WITHOUT_VIDEO");

        tagSettings.sharing = getTagSetting("MEET_WITHOUT_SHARING");
        tagSettings.shareFile = getTagSetting("MEET_WITHOUT_SHARE_FILE");

        tagSettings.invite = getTagSetting("MEET_WITHOUT_INVITE");
        tagSettings.attendeeAnnotate = getTagSetting("MEET_ATTENDEE_WITHOUT_ANNOTATE");
        tagSettings.attendeeInvite = getTagSetting("MEET_ATTENDEE_WITHOUT_INVITE");
        // Fields read with default "1" map a stored "1" to 0 and "0" to 1, the reverse of the
        // fields read through getTagSetting.
        tagSettings.withoutParticipant = getTagSettingWithDefault("MEET_WITHOUT_PARTICIPANT", "1");

        tagSettings.autoJoinAudio = getTagSettingWithDefault("MEET_AUTO_JOIN_AUDIO", "1");
        tagSettings.attendeeAudioWithoutUnmute = getTagSetting("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE");
        tagSettings.attendeeMuteOnEntry = getTagSettingWithDefault("MEET_ATTENDEE_AUDIO_MUTEONENTRY", "1");

        tagSettings.attendeeWithoutVideo = getTagSetting("MEET_ATTENDEE_WITHOUT_VIDEO");

        tagSettings.hostUnmuteAll = getTagSettingWithDefault("MEET_HOST_ENABLE_UNMUTE_ALL", "1");
        tagSettings.presenterUnmuteAll = getTagSettingWithDefault("MEET_PRESENTER_ENABLE_UNMUTE_ALL", "1");
        return tagSettings;
    }
}
