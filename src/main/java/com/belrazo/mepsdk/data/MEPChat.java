/*
 * Parcelable chat contract whose nested ChatType enum lists eight kinds of chat.
 */
package com.belrazo.mepsdk.data;

import android.os.Parcelable;

public interface MEPChat extends Parcelable {

    enum ChatType {
        GroupChat,
        PrivateChat,
        RelationChat,
        WeChat,
        WhatsApp,
        LiveChat,
        ServiceRequest,
        FlowChat
    }
}
