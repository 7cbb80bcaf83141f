/*
 * Wraps a SessionRoster entry as a UserContactAdapter contact and also keeps its own reference to
 * that roster.
 */
package com.belrazo.mepsdk.data;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.mepsdk.user.UserContactAdapter;

public class MEPParticipant extends UserContactAdapter {
    private final SessionRoster roster;

    public MEPParticipant(SessionRoster roster) {
        super(roster);
        this.roster = roster;
    }
}
