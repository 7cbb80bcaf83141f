/*
 * Wraps one user with a display name that is worked out lazily and then cached, plus a presence
 * flag that stays null until someone sets it.
 */
package com.belrazo.mepsdk.meetflow;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.util2.ActorNames;

public class MemberItem<T extends User2> {
    private T user;
    private Boolean presence = null;
    private String displayName;

    public MemberItem(T t) {
        this.user = t;
    }

    public static MemberItem<User2> of(User2 user) {
        return new MemberItem<>(user);
    }

    /**
     * The name is computed only on the first call and kept. A null user caches the empty string,
     * so later calls return it without checking the user again.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        if (user == null) {
            this.displayName = "";
            return displayName;
        }
        this.displayName = ActorNames.getNameOrEmpty(user);
        return displayName;
    }

    public void setPresence(Boolean presence) {
        this.presence = presence;
    }

    public T getUser() {
        return user;
    }

    public Boolean getPresence() {
        return presence;
    }
}
