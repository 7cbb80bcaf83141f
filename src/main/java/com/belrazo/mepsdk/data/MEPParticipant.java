package com.belrazo.mepsdk.data;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.mepsdk.user.UserContactAdapter;

/**
 * Passes the roster to UserContactAdapter and keeps its own final reference to it.
 */
public class MEPParticipant extends UserContactAdapter {
    private final SessionRoster binder3;

    public MEPParticipant(SessionRoster binder3) {
        super(binder3);
        this.binder3 = binder3;
    }
}
