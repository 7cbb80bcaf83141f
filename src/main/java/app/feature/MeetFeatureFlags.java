/*
 * Holds one lazily created, mutable set of meet feature switches that other classes read through
 * MeetFeatureFlags.getInstance().getFlags(). The Flags object is built with the singleton and
 * handed out by reference, so callers change a switch by assigning its public field, and later
 * readers of that object see the change. Defaults come from field initializers, and toString lists
 * most fields for logging.
 */
package app.feature;

/**
 * Meet拓展功能开关
 */
public class MeetFeatureFlags {
    /**
     * Created on the first getInstance call with no locking.
     */
    private static MeetFeatureFlags instance;
    /**
     * Built once with the singleton; getFlags returns this same object rather than a copy.
     */
    private Flags flags = new Flags();

    public static MeetFeatureFlags getInstance() {
        if (instance == null) {
            instance = new MeetFeatureFlags();
        }
        return instance;
    }

    public Flags getFlags() {
        return flags;
    }

    /**
     * Plain mutable holder with public fields and no synchronization. The switches that start off
     * are schedule editing, auto-join VoIP, auto-start video, the two auto-mute options, host and
     * presenter unmute, chat and panel disabling, hiding the meet ID, and the three join options.
     */
    public static class Flags {
        /**
         * meet telephony feature
         */
        public boolean telephonyEnabled = true;

        /**
         * meet voipEnabled feature
         */
        public boolean voiceIPEnabled = true;

        /**
         * meet share camera feature
         */
        public boolean videoEnabled = true;

        /**
         * meet share screen feature
         */
        public boolean shareScreenEnabled = true;

        /**
         * meet share file feature
         */
        public boolean shareDocumentEnabled = true;

        /**
         * meet record feature
         */
        public boolean meetRecordingEnabled = true;

        /**
         * 是否支持编辑Meet
         */
        private boolean scheduleMeetEnabled = false;

        /*
         * 是否在进入Meet界面时自动开启语音。
         */
        public boolean autoJoinVOIP = false;

        /*
         * 进入Meet界面时是否自动开启视频。
         */
        public boolean autoStartVideo = false;

        /*
         * 进入Meet界面时是否自动静音。
         */
        public boolean autoMuteOnEntry = false;

        /**
         * 邀请联系人加入Meet feature
         */
        public boolean inviteParticipants = true;
        /**
         * Attendee invite switch, read by isSaveFileAllowed and isAttendeeInviteEnabled in
         * MeetFeatureConfig.
         */
        public boolean inviteForAttendee = true;

        /**
         * 是否支持短信邀请 feature
         */
        public boolean inviteViaSMS = true;

        /**
         * 是否支持邮件邀请 feature
         */
        private boolean inviteViaEmail = true;

        /**
         * 是否支持Meet链接 feature
         */
        public boolean meetLinkEnabled = true;

        /**
         * 是否支持参与者标记
         */
        public boolean enableAnnotateOfParticipants = true;

        /**
         * 是否显示参与人列表
         */
        @Deprecated
        public boolean hasParticipantsList = true;

        /**
         * 参与者加入Meet后是否静音
         */
        public boolean attendeeJoinMeetMuted = false;

        /**
         * 参与者加入Meet后是否可以取消静音
         */
        public boolean hasUnmuteForAttendee = true;

        /**
         * 参与者加入Meet后是否可以开启视频
         */
        public boolean hasVideoForAttendee = true;

        /**
         * 主持人能否为参会者取消静音
         */
        public boolean unMuteAttendeeForHostEnabled = false;

        /**
         * 演讲人能否为参会者取消静音
         */
        public boolean unMuteAttendeeForPresenter = false;

        /**
         * 是否支持后台floating模式
         */
        public boolean supportMeetFloatMode = true;

        /**
         * meet 是否支持视频录制
         */
        public boolean clipMeetScreenEnabled = true;

        /**
         * meet是否支持保存文件
         */
        public boolean saveMeetFileEnabled = true;

        /**
         * 禁用Meet中聊天布局
         */
        public boolean chatDisabled = false;

        /**
         * 禁用Meet中参会人布局
         */
        public boolean participantPanelDisabled = false;

        /**
         * 开启来电振铃
         */
        public boolean ringCallEnabled = true;

        /**
         * 隐藏Meet ID
         */
        public boolean hideMeetID = false;

        /** Join options: whether autoMute overrides autoMuteOnEntry for this join, and whether to join muted. */
        public boolean hasAutoMute;
        /**
         * Has no initializer, so like hasAutoMute and muted it starts false.
         */
        public boolean autoMute;
        public boolean muted;

        /**
         * Builds one line of name=value pairs in field order. It includes the private
         * scheduleMeetEnabled and inviteViaEmail but leaves out autoMuteOnEntry, hasAutoMute,
         * autoMute and muted.
         */
        @Override
        public String toString() {
            // getSimpleName gives the nested class's own name, Flags, as the prefix.
            StringBuilder sb = new StringBuilder(Flags.class.getSimpleName());
            sb.append("[telephonyEnabled=").append(telephonyEnabled);
            sb.append(",voiceIPEnabled=").append(voiceIPEnabled);
            sb.append(",videoEnabled=").append(videoEnabled);
            sb.append(",shareScreenEnabled=").append(shareScreenEnabled);
            sb.append(",shareDocumentEnabled=").append(shareDocumentEnabled);
            sb.append(",meetRecordingEnabled=").append(meetRecordingEnabled);
            sb.append(",scheduleMeetEnabled=").append(scheduleMeetEnabled);
            sb.append(",autoJoinVOIP=").append(autoJoinVOIP);
            sb.append(",autoStartVideo=").append(autoStartVideo);
            sb.append(",inviteParticipants=").append(inviteParticipants);
            sb.append(",inviteForAttendee=").append(inviteForAttendee);
            sb.append(",inviteViaSMS=").append(inviteViaSMS);
            sb.append(",inviteViaEmail=").append(inviteViaEmail);
            sb.append(",meetLinkEnabled=").append(meetLinkEnabled);
            // The log key is spelled enableAnnotateOfPartcipants, unlike the field name, so log
            // searches must use that text.
            sb.append(",enableAnnotateOfPartcipants=").append(enableAnnotateOfParticipants);
            sb.append(",hasParticipantsList=").append(hasParticipantsList);
            sb.append(",attendeeJoinMeetMuted=").append(attendeeJoinMeetMuted);
            sb.append(",hasUnmuteForAttendee=").append(hasUnmuteForAttendee);
            sb.append(",hasVideoForAttendee=").append(hasVideoForAttendee);
            sb.append(",unMuteAttendeeForHostEnabled=").append(unMuteAttendeeForHostEnabled);
            sb.append(",unMuteAttendeeForPresenter=").append(unMuteAttendeeForPresenter);
            sb.append(",supportMeetFloatMode=").append(supportMeetFloatMode);
            sb.append(",clipMeetScreenEnabled=").append(clipMeetScreenEnabled);
            sb.append(",saveMeetFileEnabled=").append(saveMeetFileEnabled);
            sb.append(",chatDisabled=").append(chatDisabled);
            sb.append(",participantPanelDisabled=").append(participantPanelDisabled);
            sb.append(",ringCallEnabled=").append(ringCallEnabled);
            sb.append(",hideMeetID=").append(hideMeetID);
            sb.append("]");
            return sb.toString();
        }
    }
}
