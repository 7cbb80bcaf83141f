package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

/**
 * A member of a chat.
 */
public interface ChatMember extends User {

    enum PresenceStatus {
        Unknown, Online, Busy, Offline, OutOfOffice
    }
}
