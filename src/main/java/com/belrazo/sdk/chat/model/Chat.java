package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

/**
 * A chat (conversation) as the SDK hands it to the app.
 */
public interface Chat extends Parcelable {

    String getId();

    String getTopic();

    /**
     * A member's access to a chat.
     */
    enum AccessType {
        NONE, OWNER, EDITOR, VIEWER
    }

    /**
     * Whether a member has joined the chat or is still invited.
     */
    enum MemberStatus {
        INVITED, MEMBER
    }
}
