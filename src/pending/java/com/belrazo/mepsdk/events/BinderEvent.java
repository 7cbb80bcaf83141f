package com.belrazo.mepsdk.events;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * Tells the host app which binder files were copied or moved to, through the chat controller's
 * copied and moved actions.
 */
public class BinderEvent {
    private final UserBinder userBinder;

    public BinderEvent(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }
}
