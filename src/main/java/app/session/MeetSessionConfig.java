/*
 * Holds the meeting options as independent fields: every setter stores its argument as given and
 * every getter returns it, with no validation, no synchronization and no field affecting another.
 * Defaults are the field initializers: every boolean but attendeeMuteOnEntry starts true,
 * annotationConfig starts at 0 and menuItems at null. Paired options such as enabled and allowed
 * are kept apart here, so whatever reads them decides how they combine.
 */
package app.session;

import java.util.List;

import app.chat.settings.ChatConfig;

/**
 * What the app hosting the SDK allows in one meeting (app.meet.MeetSessionController holds it):
 * which kinds of audio, video, invitation, file sharing and annotation the meeting screens offer,
 * how attendees' microphones behave, and the host app's own entries in the add-file menu. Every feature is on until the host app turns it off; the
 * meeting starts muted.
 */
public class MeetSessionConfig {
    private boolean voipEnabled = true;
    private boolean telephonyEnabled = true;
    /**
     * Kept apart from telephonyEnabled; setting one leaves the other as it was, so a reader
     * needing both must check each.
     */
    private boolean telephonyAllowed = true;
    private boolean videoEnabled = true;
    private boolean attendeeVideoEnabled = true;
    private boolean inviteEnabled = true;
    private boolean meetLinkEnabled = true;
    private boolean chatEnabled = true;
    private boolean autoJoinAudioEnabled = true;
    private boolean attendeeUnmuteEnabled = true;
    /**
     * The only boolean that starts false, so this option stays off unless the host app turns it
     * on.
     */
    private boolean attendeeMuteOnEntry;
    /**
     * hostUnmuteAllEnabled and presenterUnmuteAllEnabled are separate fields; turning one off does
     * not affect the other.
     */
    private boolean hostUnmuteAllEnabled = true;
    private boolean presenterUnmuteAllEnabled = true;
    /**
     * Starts true independently of attendeeMuteOnEntry; neither setter touches the other field.
     */
    private boolean sessionMuted = true;
    private boolean sessionFeatureOn = true;
    private boolean addFileEnabled = true;
    /**
     * fileShareAllowed and fileAccessAllowed are separate from addFileEnabled; this class does not
     * make one depend on another.
     */
    private boolean fileShareAllowed = true;
    private boolean fileAccessAllowed = true;
    private boolean annotationEnabled = true;
    /**
     * Stored apart from annotationEnabled above, with the same true default.
     */
    private boolean annotationAllowed = true;
    /** The annotation tools offered, as the annotation panel reads them (0: all). */
    private int annotationConfig;
    /**
     * Starts null. The setter keeps the list reference it is given, not a copy, so later changes
     * the caller makes to that list are seen through getMenuItems.
     */
    private List<ChatConfig.ChatMenuItem> menuItems;

    public boolean isVoipEnabled() {
        return voipEnabled;
    }

    public void setVoipEnabled(boolean voipEnabled) {
        this.voipEnabled = voipEnabled;
    }

    public boolean isTelephonyEnabled() {
        return telephonyEnabled;
    }

    public void setTelephonyEnabled(boolean telephonyEnabled) {
        this.telephonyEnabled = telephonyEnabled;
    }

    public boolean isTelephonyAllowed() {
        return telephonyAllowed;
    }

    public void setTelephonyAllowed(boolean telephonyAllowed) {
        this.telephonyAllowed = telephonyAllowed;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isAttendeeVideoEnabled() {
        return attendeeVideoEnabled;
    }

    public void setAttendeeVideoEnabled(boolean attendeeVideoEnabled) {
        this.attendeeVideoEnabled = attendeeVideoEnabled;
    }

    public boolean isInviteEnabled() {
        return inviteEnabled;
    }

    public void setInviteEnabled(boolean inviteEnabled) {
        this.inviteEnabled = inviteEnabled;
    }

    public boolean isMeetLinkEnabled() {
        return meetLinkEnabled;
    }

    public void setMeetLinkEnabled(boolean meetLinkEnabled) {
        this.meetLinkEnabled = meetLinkEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public boolean isAutoJoinAudioEnabled() {
        return autoJoinAudioEnabled;
    }

    public void setAutoJoinAudioEnabled(boolean autoJoinAudioEnabled) {
        this.autoJoinAudioEnabled = autoJoinAudioEnabled;
    }

    public boolean isAttendeeUnmuteEnabled() {
        return attendeeUnmuteEnabled;
    }

    public void setAttendeeUnmuteEnabled(boolean attendeeUnmuteEnabled) {
        this.attendeeUnmuteEnabled = attendeeUnmuteEnabled;
    }

    public boolean isAttendeeMuteOnEntry() {
        return attendeeMuteOnEntry;
    }

    public void setAttendeeMuteOnEntry(boolean attendeeMuteOnEntry) {
        this.attendeeMuteOnEntry = attendeeMuteOnEntry;
    }

    public boolean isHostUnmuteAllEnabled() {
        return hostUnmuteAllEnabled;
    }

    public void setHostUnmuteAllEnabled(boolean hostUnmuteAllEnabled) {
        this.hostUnmuteAllEnabled = hostUnmuteAllEnabled;
    }

    public boolean isPresenterUnmuteAllEnabled() {
        return presenterUnmuteAllEnabled;
    }

    public void setPresenterUnmuteAllEnabled(boolean presenterUnmuteAllEnabled) {
        this.presenterUnmuteAllEnabled = presenterUnmuteAllEnabled;
    }

    public boolean isSessionMuted() {
        return sessionMuted;
    }

    public void setSessionMuted(boolean sessionMuted) {
        this.sessionMuted = sessionMuted;
    }

    public boolean isSessionFeatureOn() {
        return sessionFeatureOn;
    }

    public void setSessionFeatureOn(boolean sessionFeatureOn) {
        this.sessionFeatureOn = sessionFeatureOn;
    }

    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    public void setAddFileEnabled(boolean addFileEnabled) {
        this.addFileEnabled = addFileEnabled;
    }

    public boolean isFileShareAllowed() {
        return fileShareAllowed;
    }

    public void setFileShareAllowed(boolean fileShareAllowed) {
        this.fileShareAllowed = fileShareAllowed;
    }

    public boolean isFileAccessAllowed() {
        return fileAccessAllowed;
    }

    public void setFileAccessAllowed(boolean fileAccessAllowed) {
        this.fileAccessAllowed = fileAccessAllowed;
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public void setAnnotationEnabled(boolean annotationEnabled) {
        this.annotationEnabled = annotationEnabled;
    }

    public boolean isAnnotationAllowed() {
        return annotationAllowed;
    }

    public void setAnnotationAllowed(boolean annotationAllowed) {
        this.annotationAllowed = annotationAllowed;
    }

    public int getAnnotationConfig() {
        return annotationConfig;
    }

    public void setAnnotationConfig(int annotationConfig) {
        // Stores any int without a range check, negative values included; how the value is read is
        // up to the annotation panel.
        this.annotationConfig = annotationConfig;
    }

    /** The host app's entries for the meeting's add-file menu, or null for none. */
    public List<ChatConfig.ChatMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Passing null returns to the default of no entries.
     */
    public void setMenuItems(List<ChatConfig.ChatMenuItem> menuItems) {
        this.menuItems = menuItems;
    }
}
