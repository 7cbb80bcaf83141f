package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

/**
 * A participant of a meet as the SDK's public surface shows it (implemented by
 * com.belrazo.mepsdk.meet.MeetParticipantItem): its answer to the invitation.
 */
public interface MeetParticipant extends Parcelable {
    enum State {
        WAIT_FOR_RESPONSE,
        NO_RESPONSE,
        JOINED,
        LEFT;

        /** By ordinal; an unknown value reads as WAIT_FOR_RESPONSE. */
        public static State fromValue(int value) {
            State[] states = values();
            return value >= 0 && value < states.length ? states[value] : WAIT_FOR_RESPONSE;
        }
    }

    State getState();
}
