/*
 * Describes one participant of a meeting session and exposes it through MeetParticipant2. Most
 * values are read from keyed fields of the underlying entity through getString, getBoolean, getInt
 * and getLong. A few values live only in this object and are pushed in through setters: the audio
 * level, the in-session flag, a VoIP mute flag and an audio component status. Once set, the audio
 * component status takes precedence over the stored fields in getShareStatus and isInVoipChannel,
 * so what those return depends on whether a caller has set it yet. Two rosters are equal when they
 * have the same class and roster id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import app.util.NameFormatter;
import app.util2.StringUtils;
import com.belrazo.binder.model.ApprovalStatus;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.Objects;

public class SessionRoster extends User2 implements MeetParticipant2 {
    /**
     * Held only in this object and changed only by setVoipMuted. getShareStatus reads the stored
     * "is_voip_muted" field instead, so this flag has no effect on isAudioMuted.
     */
    private boolean voipMuted;

    /**
     * Only one type is ever reported, because getUpdateType picks the lowest set bit of the stored
     * mask.
     */
    public enum UpdateType {
        None,
        Voip,
        Telephony,
        Video,
        Tag
    }

    /**
     * Each constant carries the integer stored under "invite_response", and fromValue maps that
     * integer back to a constant.
     */
    public enum InviteResponse {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        int value;

        InviteResponse(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in order; any number that matches none of them, such as 7, falls
         * back to WAIT_FOR_RESPONSE instead of failing.
         */
        public static InviteResponse fromValue(int value) {
            for (InviteResponse inviteResponse : InviteResponse.values()) {
                if (inviteResponse.getValue() == value) {
                    return inviteResponse;
                }
            }
            return WAIT_FOR_RESPONSE;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Holds the last team built by getTeam, which is reused while the stored team id stays the
     * same.
     */
    private UserTeam cachedTeam;

    /**
     * Null until setAudioComponentStatus is called. While it is non-null it overrides the stored
     * VoIP fields in getShareStatus and isInVoipChannel, and setting it back to null restores the
     * fallback to those fields.
     */
    private ShareStatus audioComponentStatus = null;
    private boolean inSession;
    private int audioLevel = 0;

    public SessionRoster(BinderService service, String id, String name) {
        super(id, name);
    }

    /**
     * Returns null when any of the three arguments is null; otherwise returns whatever the service
     * answers for the "id" entry of that unique id and email.
     */
    public static String findRosterId(BinderService service, String uniqueId, String email) {
        if (service != null && uniqueId != null && email != null) {
            return service.getAccessToken(uniqueId, email, "id");
        } else {
            return null;
        }
    }

    @Override
    public String getUserGroupId() {
        return getString("org_id");
    }

    @Override
    public String getEmail() {
        return getString("email");
    }

    @Override
    public boolean isPending() {
        return getBoolean("isonline");
    }

    public String getUniqueId() {
        return getString("unique_id");
    }

    public InviteResponse getInviteResponse() {
        return InviteResponse.fromValue(getInt("invite_response"));
    }

    public long getParticipantNumber() {
        return super.getLong("participant_number");
    }

    public int getAudioLevel() {
        return audioLevel;
    }

    public long getSsrc() {
        return getLong("ssrc");
    }

    /**
     * A null or empty stored team id clears the cache and yields null. Otherwise a new UserTeam is
     * built only when none is cached or the cached id differs: a stored id that changes from "a"
     * to "b" replaces the team, while repeated calls with "a" return the same instance. The team's
     * object id is the SDK user id at the moment the team was built.
     */
    public UserTeam getTeam() {
        String teamId = super.getString("team");
        if (StringUtils.isNullOrEmpty(teamId)) {
            cachedTeam = null;
            return cachedTeam;
        }

        if (cachedTeam == null || !teamId.equals(cachedTeam.getId())) {
            cachedTeam = new UserTeam();
            cachedTeam.setId(teamId);
            cachedTeam.setObjectId(SdkManager.getSdk().getUserId());
        }
        return cachedTeam;
    }

    @Override
    public boolean isMyself2() {
        return getBoolean("is_myself");
    }

    /**
     * Bits are tested from lowest to highest and the first set bit wins. A mask of 6 (bits 2 and
     * 4) gives Telephony, 9 gives Voip, and 16, which has none of the four low bits, gives None.
     */
    public UpdateType getUpdateType() {
        int type = getInt("update_types");
        if (type == 0)
            return UpdateType.None;
        if ((type & 1) == 1)
            return UpdateType.Voip;
        else if ((type & 2) == 2)
            return UpdateType.Telephony;
        else if ((type & 4) == 4)
            return UpdateType.Video;
        else if ((type & 8) == 8)
            return UpdateType.Tag;
        else
            return UpdateType.None;
    }

    /**
     * Falls back to the stored "display_email" only when the email is null or empty.
     */
    @Override
    public String getDisplayEmail() {
        String email = getEmail();
        if (!StringUtils.isNullOrEmpty(email)) {
            return email;
        } else {
            return super.getString("display_email");
        }
    }

    public ApprovalStatus getWaitingUserStatus() {
        return ApprovalStatus.fromValue(super.getInt("waiting_user_status"));
    }

    public boolean isInSession() {
        return inSession;
    }

    /**
     * Two rosters are equal when they have exactly the same class and equal roster ids; two null
     * roster ids also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SessionRoster binderRosterEntity = (SessionRoster) o;
        return Objects.equals(binderRosterEntity.getRosterId(), this.getRosterId());
    }


    /**
     * Uses the same fallback rule as getDisplayEmail, with "display_phone_number" as the fallback
     * field.
     */
    @Override
    public String getDisplayPhoneNumber() {
        String phoneNumber = getPhoneNumber();
        if (!StringUtils.isNullOrEmpty(phoneNumber)) {
            return phoneNumber;
        } else {
            return super.getString("display_phone_number");
        }
    }

    public boolean hasNoPhone() {
        return TextUtils.isEmpty(getUserId());
    }

    /**
     * True only for the Voip and Telephony types. Because getUpdateType reports a single type, a
     * mask of 5 counts as Voip, while 4 alone gives Video and returns false.
     */
    public boolean isInPhoneCall() {
        final UpdateType type = getUpdateType();
        return type == UpdateType.Voip || type == UpdateType.Telephony;
    }

    @Override
    public String getFirstName() {
        return getString("first_name");
    }

    public boolean isHost() {
        return getBoolean("is_host");
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Outside a video session the result is NotIn, whatever the broadcast flag holds; inside one,
     * the broadcast flag decides between camera on and camera off.
     */
    @Override
    public VideoStatus getVideoStatus() {
        if (isInVideoSession()) {
            return isBroadcast() ? VideoStatus.InCameraOn : VideoStatus.InCameraOff;
        }
        return VideoStatus.NotIn;
    }

    public boolean isInTelephonySession() {
        return getBoolean("is_in_telephony_Session");
    }

    public boolean isInVideoSession() {
        return getBoolean("is_in_video_session");
    }

    /**
     * When an audio component status is set, the result is true unless that status is None, except
     * that another participant in a telephony session always gets false. Without the status,
     * another participant's stored "is_in_voip_session" value is used, and the local user always
     * gets false. Every call writes log lines.
     */
    public boolean isInVoipChannel() {
        if (audioComponentStatus != null) {
            Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = " + isInTelephonySession() + " isMyself() = " + isMyself2());
            // other participants on telephony are not shown in the VoIP channel
            if (!isMyself2() && isInTelephonySession()) {
                return false;
            }
            return audioComponentStatus != ShareStatus.None;
        } else {
            if (!isMyself2()) {
                boolean isInVoipSession = getBoolean("is_in_voip_session");
                Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: " + isInVoipSession);
                return isInVoipSession;
            }
            Log.i("SessionRoster", "isInVoipChannel: false");
            return false;
        }
    }

    /**
     * When the inherited id field is null or empty, an empty string replaces getName(), so the
     * stored name is not offered to the formatter.
     */
    @Override
    public String getDisplayName() {
        return NameFormatter.resolveDisplayName(getFirstName(), getLastName(), getEmail(), getPhoneNumber(), TextUtils.isEmpty(id) ? "" : getName());
    }

    public boolean isPresenter() {
        return getBoolean("is_presenter");
    }

    @Override
    public String getRosterId() {
        return getString("id");
    }

    public boolean isPureTelephonyRoster() {
        return getBoolean("is_pure_telephony_roster");
    }

    public boolean isOnline() {
        return getBoolean("isonline");
    }

    @Override
    public String getPhoneNumber() {
        return getString("phone_number");
    }

    public boolean isVoipMuted() {
        return voipMuted;
    }

    public boolean isTeam() {
        return getBoolean("is_team");
    }

    public boolean isTelephoneMuted() {
        return getBoolean("is_telephone_muted");
    }

    public boolean isBroadcast() {
        return getBoolean("is_broadcast");
    }

    /**
     * Reports only the telephony side: outside a telephony session the result is None, whatever
     * the mute field holds.
     */
    @Override
    public AudioStatus getAudioStatus() {
        if (!isInTelephonySession())
            return AudioStatus.None;
        if (isTelephoneMuted())
            return AudioStatus.Mute;
        return AudioStatus.Unmute;
    }

    /**
     * Follows getShareStatus, so a set audio component status of Mute makes this true even when
     * the stored VoIP mute field says otherwise.
     */
    public boolean isAudioMuted() {
        return getShareStatus() == ShareStatus.Mute;
    }

    /**
     * A set audio component status is returned as it is. Otherwise the local user gets None, and
     * every other participant gets Mute or Unmute from the stored "is_voip_muted" field.
     */
    @Override
    public ShareStatus getShareStatus() {
        if (audioComponentStatus != null) {
            return audioComponentStatus;
        }
        if (isMyself2()) {
            // myself
            return ShareStatus.None;
        } else {
            return getBoolean("is_voip_muted") ? ShareStatus.Mute : ShareStatus.Unmute;
        }
    }

    /**
     * Calls isInVoipChannel, so building this string also writes log lines.
     */
    @Override
    public String toString() {
        return "[" +
                "RosterId=" + getRosterId() +
                ", identityId=" + getUniqueId() +
                ", email=" + getEmail() +
                ", isPresenter=" + isPresenter() +
                ", isHost=" + isHost() +
                ", inviteState=" + getInviteResponse() +
                ", orgId=" + getUserGroupId() +
                ", ssrc=" + getSsrc() +
                ",isInVoip=" + isInVoipChannel() +
                ", audioStatus=" + getShareStatus() +
                ']';
    }

    /**
     * Contains the same fields as toString except the email.
     */
    public String describe() {
        return "[" +
                "RosterId=" + getRosterId() +
                ", identityId=" + getUniqueId() +
                ", isPresenter=" + isPresenter() +
                ", isHost=" + isHost() +
                ", inviteState=" + getInviteResponse() +
                ", orgId=" + getUserGroupId() +
                ", ssrc=" + getSsrc() +
                ",isInVoip=" + isInVoipChannel() +
                ", audioStatus=" + getShareStatus() +
                ']';
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public String getLastName() {
        return getString("last_name");
    }

    public void setInSession(boolean inSession) {
        this.inSession = inSession;
    }

    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
    }

    public void setVoipMuted(boolean voipMuted) {
        this.voipMuted = voipMuted;
    }

    /**
     * Also logs the new value; the audioComponentStatus field describes how this value changes the
     * status reads.
     */
    public void setAudioComponentStatus(ShareStatus audioComponentStatus) {
        this.audioComponentStatus = audioComponentStatus;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + this.audioComponentStatus);
    }
}
