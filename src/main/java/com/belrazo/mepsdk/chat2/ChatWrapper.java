/*
 * Adapts an SDK Chat to MEPChat by caching its id and topic, and by deriving a chat type and an
 * active flag from the chat's UserBinder at construction. Identity rests on the chat id alone, so
 * two wrappers of the same chat are equal and hash alike. The Parcel constructor reads back the
 * wrapped Chat and recomputes the other fields the same way the public constructor does, so after
 * unparcelling they reflect the binder at that moment.
 */
package com.belrazo.mepsdk.chat2;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.util.Log;

import java.util.Objects;

public class ChatWrapper implements MEPChat {
    private final Chat chat;
    private String title;
    private final String chatId;
    /**
     * Stays null when the binder is null or when none of the checks in assignType match.
     */
    private MEPChat.ChatType type;
    private boolean active;

    public ChatWrapper(Chat chat) {
        this.chat = chat;
        this.chatId = chat.getId();
        this.title = chat.getTopic();
        assignType(chat);
        updateActive(chat);
    }

    private void updateActive(Chat chat) {
        // The cast to ChatImpl means any other Chat implementation fails here with
        // ClassCastException. active is false only when BinderUtil reports the binder as blocked.
        UserBinder binder = ((ChatImpl) chat).getBinder();
        active = !BinderUtil.isBlockedBinder(binder);
    }

    private void assignType(Chat chat) {
        UserBinder binder = ((ChatImpl) chat).getBinder();
        if (binder == null) {
            Log.w("MEPChat", "assignType: invalid chat object!");
            return;
        }

        // Channel-type binders are classified by social type alone, and any other social value
        // leaves type unset. Other binders take the first match in the order relation,
        // conversation, board type 100, standard.
        if (!BinderUtil.hasChannelType(binder)) {
            if (binder.isRelation()) {
                type = MEPChat.ChatType.RelationChat;
            } else if (binder.isConversation()) {
                type = MEPChat.ChatType.PrivateChat;
            } else if (binder.isBoardType100()) {
                type = MEPChat.ChatType.FlowChat;
            } else if (binder.isStandard()) {
                type = MEPChat.ChatType.GroupChat;
            }
        } else {
            // social type: 10 = WeChat, 30 = WhatsApp
            if (binder.getSocialType() == 10) {
                type = MEPChat.ChatType.WeChat;
            } else if (binder.getSocialType() == 30) {
                type = MEPChat.ChatType.WhatsApp;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain ChatWrapper.
        if (o == null || getClass() != o.getClass()) return false;
        ChatWrapper chatEntity = (ChatWrapper) o;
        return Objects.equals(chatId, chatEntity.chatId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chatId);
    }

    @Override
    public String toString() {
        return "MEPChat{" +
                "mId='" + chatId + '\'' +
                ", mType=" + type +
                ", mIsActive=" + active +
                '}';
    }

    public static final Parcelable.Creator<ChatWrapper> CREATOR = new Parcelable.Creator<ChatWrapper>() {
        @Override
        public ChatWrapper createFromParcel(Parcel in) {
            return new ChatWrapper(in);
        }

        @Override
        public ChatWrapper[] newArray(int size) {
            return new ChatWrapper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Chat is written. Title, type and active are not written and are rebuilt from
        // the Chat on read.
        dest.writeParcelable(chat, flags);
    }

    ChatWrapper(Parcel in) {
        chat = in.readParcelable(ChatImpl.class.getClassLoader());
        chatId = chat.getId();
        title = chat.getTopic();
        assignType(chat);
        updateActive(chat);
    }
}
