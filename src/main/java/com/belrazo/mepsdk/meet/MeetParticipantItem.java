/*
 * Presents a SessionRoster entry as the SDK's MeetParticipant model. Identity, hashing and
 * parcelling all go through the wrapped roster: two items are equal when their rosters are. A
 * parcel carries only the roster's id and object id, from which CREATOR builds a new roster with a
 * null first argument.
 */
package com.belrazo.mepsdk.meet;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.sdk.meet.model.MeetParticipant;

public class MeetParticipantItem implements MeetParticipant {


    public static final Parcelable.Creator<MeetParticipantItem> CREATOR = new Parcelable.Creator<MeetParticipantItem>() {
        @Override
        public MeetParticipantItem createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            SessionRoster roster = new SessionRoster(null, id, objectId);
            return new MeetParticipantItem(roster);
        }

        @Override
        public MeetParticipantItem[] newArray(int size) {
            return new MeetParticipantItem[size];
        }
    };

    private final String uniqueId;
    private final String orgId;
    /**
     * Set once in the constructor; getState does not read it and recomputes from the roster.
     */
    private MeetParticipant.State state;
    private final SessionRoster participant;
    private final String participantId;

    public MeetParticipantItem(SessionRoster participant) {
        this.participantId = participant.getParticipantId();
        this.uniqueId = participant.getUniqueId();
        this.orgId = participant.getUserGroupId();
        // The invite response is mapped by its enum ordinal, so State.fromValue has to accept the
        // same numbering as the response constants.
        this.state = MeetParticipant.State.fromValue(participant.getInviteResponse().ordinal());
        this.participant = participant;
    }

    public SessionRoster getParticipant() {
        return participant;
    }

    // only compare the wrapped roster
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeetParticipantItem that = (MeetParticipantItem) o;

        return participant.equals(that.participant);
    }

    @Override
    public MeetParticipant.State getState() {
        // Reads the roster's current invite response on each call, so the result follows roster
        // changes made after construction.
        return MeetParticipant.State.fromValue(participant.getInviteResponse().ordinal());
    }

    @Override
    public int hashCode() {
        // Matches equals, since both use only the roster.
        return participant.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the unique id and participant id.
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mParticipantId='" + participantId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order CREATOR reads them back: id first, then object id.
        dest.writeString(participant.getId());
        dest.writeString(participant.getObjectId());
    }
}
