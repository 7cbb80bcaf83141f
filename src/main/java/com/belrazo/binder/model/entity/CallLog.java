package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Represents a call log.
 */
public class CallLog extends EntityBase {
    /**
     * Filled once a non-empty value is read. After that it is never refreshed, even if the
     * property changes.
     */
    private String callIdCache;
    private String sessionKeyCache;

    public String getCallId() {
        if (TextUtils.isEmpty(callIdCache)) {
            callIdCache = super.getString("call_id");
        }
        return callIdCache;
    }

    /**
     * Gets the start time of this call.
     *
     * @return The start time
     */
    public long getStartTime() {
        return super.getLong2("start_time");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    /**
     * @return the type of the call.
     */
    public int getType() {
        return super.getInt("type");
    }

    /**
     * @return the client type of the current user.
     */
    public int getClientType() {
        return super.getInt("client_type");
    }

    /**
     * Cached by the same rule as getCallId.
     */
    public  String getSessionKey() {
        if (TextUtils.isEmpty(sessionKeyCache)) {
            sessionKeyCache = super.getString("session_key");
        }
        return sessionKeyCache;
    }

    /**
     * @return the client type of the peer
     */
    public int getPeerClientType() {
        return super.getInt("peer_client_type");
    }

    /**
     * @return the first name of the peer
     */
    public String getPeerFirstName() {
        return super.getString("peer_first_name");
    }

    /**
     * @return the last name of the peer
     */
    public String getPeerLastName() {
        return super.getString("peer_last_name");
    }

    /**
     * @return the sip address of the peer
     */
    public String getPeerSipAddress() {
        return super.getString("peer_sip_address");
    }

    /**
     * @return the user id of the peer
     */
    public String getPeerUserId() {
        return super.getString("peer_user_id");
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass, so subclasses never equal a CallLog. Equality depends on the call ID
        // alone, and two null call IDs compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CallLog userVoipLog = (CallLog) o;
        return Objects.equals(getCallId(), userVoipLog.getCallId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getCallId());
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    @Override
    public String toString() {
        // The session key is printed as meetId and the status as callState.
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getSessionKey() + '\'' +
                ", callState='" + getStatus() + '\'' +
                ", callType='" + getType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }
}
