package com.belrazo.mepsdk.call;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.sdk.common.model.User;

import app.binder.support.AvatarFetcher;
import app.callback.ResultCallback;
import app.callstate.CallMode;
import app.callstate.CallStatus;

/**
 * One call as the call screens show it, read from its call log entry (owned by the current user,
 * naming the peer): its state, when it started, who the peer is and the meeting session it runs
 * in. It travels between screens as a Parcelable carrying the log's owner and id.
 */
public class CallRecord implements Parcelable {
    private final CallLog log;

    public CallRecord(CallLog log) {
        this.log = log;
    }

    CallLog getCallLog() {
        return log;
    }

    public String getCallId() {
        return log.getCallId();
    }

    public CallStatus getStatus() {
        return CallStatus.fromValue(log.getStatus());
    }

    /** A call that ended without being answered. */
    public boolean isMissed() {
        CallStatus status = getStatus();
        return status == CallStatus.NO_ANSWER || status == CallStatus.CANCELED;
    }

    /** A call to or from a phone number (a SIP address and no peer user) or between app users. */
    public CallMode getMode() {
        return TextUtils.isEmpty(log.getPeerUserId()) && !TextUtils.isEmpty(log.getPeerSipAddress())
                ? CallMode.PHONE : CallMode.APP;
    }

    public long getStartTime() {
        return log.getStartTime();
    }

    /** The meeting session the call runs in. */
    public String getSessionId() {
        return log.getSessionKey();
    }

    /** The peer's user id. */
    public String getUserId() {
        return log.getPeerUserId();
    }

    /** The peer's name, or the dialled address when the peer has none. */
    public String getDisplayLabel() {
        String first = log.getPeerFirstName();
        String last = log.getPeerLastName();
        String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        return !TextUtils.isEmpty(name) ? name : log.getPeerSipAddress();
    }

    /** The peer as a user of the SDK, or null for a phone call. */
    public User resolveUser() {
        String peerUserId = log.getPeerUserId();
        if (TextUtils.isEmpty(peerUserId)) {
            return null;
        }
        return new UserContactAdapter(new User2(log.getObjectId(), peerUserId));
    }

    public void fetchPeerAvatar(ResultCallback<String> callback) {
        AvatarFetcher.fetchAvatar(log.getObjectId(), log.getPeerUserId(), callback);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(log.getObjectId());
        dest.writeString(log.getId());
    }

    public static final Creator<CallRecord> CREATOR = new Creator<CallRecord>() {
        @Override
        public CallRecord createFromParcel(Parcel source) {
            CallLog log = new CallLog();
            log.setObjectId(source.readString());
            log.setId(source.readString());
            return new CallRecord(log);
        }

        @Override
        public CallRecord[] newArray(int size) {
            return new CallRecord[size];
        }
    };

    /** The dialled address (a phone number for a phone call). */
    public String getPeerNumber() {
        return log.getPeerSipAddress();
    }
}
