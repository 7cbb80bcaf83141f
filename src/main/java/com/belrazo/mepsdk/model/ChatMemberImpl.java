/*
 * Turns a BoardUser into a ChatMember by mapping its access flags, status and presence code to the
 * Chat and ChatMember enums at construction, on top of the contact data UserContactAdapter builds
 * from the same user.
 */
package com.belrazo.mepsdk.model;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.util.Log;

/**
 * Simple DTO of chat member.
 */
public class ChatMemberImpl extends UserContactAdapter implements ChatMember {

    private final Chat.AccessType memberAccessType;
    private final Chat.MemberStatus memberStatus;
    private final String chatId;
    private final ChatMember.PresenceStatus presenceStatus;

    public ChatMemberImpl(BoardUser user) {
        super(user);
        memberAccessType = toAccessType(user);
        memberStatus = toMemberStatus(user);
        chatId = user.getObjectId();
        presenceStatus = toPresenceStatus(user.getPresenceStatus());
        Log.d("ChatMember", "ChatMemberImpl: chat id={}", chatId);
    }

    private Chat.AccessType toAccessType(BoardUser user) {
        Chat.AccessType type = Chat.AccessType.NONE;

        // The checks run in this order and the first true flag wins, so a user with both limited
        // and full access gets OWNER; with none of the three flags the type stays NONE.
        if (user.isLimitedAccess()) {
            type = Chat.AccessType.OWNER;
        } else if (user.isFullAccess()) {
            type = Chat.AccessType.EDITOR;
        } else if (user.isOwnerAccess()) {
            type = Chat.AccessType.VIEWER;
        }
        return type;
    }

    private static ChatMember.PresenceStatus toPresenceStatus(int status) {
        switch (status) {
            case -1:
                return ChatMember.PresenceStatus.Unknown;
            case 100:
                return ChatMember.PresenceStatus.Online;
            case 200:
                return ChatMember.PresenceStatus.Busy;
            case 300:
                return ChatMember.PresenceStatus.Offline;
            case 400:
                return ChatMember.PresenceStatus.OutOfOffice;
        }

        // Any code outside the five listed, such as 0 or 150, yields null rather than Unknown.
        return null;
    }

    private Chat.MemberStatus toMemberStatus(BoardUser user) {
        Chat.MemberStatus s = Chat.MemberStatus.INVITED;

        // Only status 0 maps to MEMBER; every other value, including negative ones, stays INVITED.
        if (user.getStatus() == 0) {
            s = Chat.MemberStatus.MEMBER;
        }

        return s;
    }

    @Override
    public String toString() {
        return "ChatMemberImpl{" +
                "mMemberAccessType=" + memberAccessType +
                ", mMemberStatus=" + memberStatus +
                ", mChatId='" + chatId + '\'' +
                ", mStatus=" + presenceStatus +
                '}';
    }
}
