/*
 * Wraps a binder record as a Chat snapshot: one constructor reads a UserBinder, the other a
 * BinderEntity, and every field except lastUpdateTime is fixed at construction. The UserBinder
 * path also resolves the other member of a two-person conversation through findCurrentMember,
 * which wraps that member in a ChatMemberImpl. Equality and hashing go through the wrapped binder
 * alone, not the copied fields. Parceling keeps only the binder's two ids, and CREATOR builds a
 * fresh UserBinder from them and reruns the UserBinder constructor, so every other value is
 * recomputed from that bare binder.
 */
package com.belrazo.mepsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ItemStatusText;
import app.binder.support.BinderConverters;
import chatmodel.CategoryItem;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.model.User;

import java.util.List;
import java.util.Objects;

/**
 * Simple DTO for chat info
 */
public class ChatImpl implements Chat {

    private static final String TAG = Chat.class.getSimpleName();

    private final String id;
    private final boolean individualChat;
    private final String topic;
    private final boolean owner;
    private final long lastFeedTimeStamp;
    private final int unreadFeedCount;
    private final String lastFeedContent;
    private final User lastFeedMember;
    private final CategoryItem category;
    private final int openTodosCount;
    private final int assignToMeTodosCount;
    private final int lastFeedTodoCount;
    private final boolean isPrivate;
    private final boolean isLocked;
    private final boolean isMuted;
    private final boolean isEmpty;
    private final User creator;
    private final long createTime;
    private final long updateTime;
    private final long lastActivityTime;

    private final UserBinder binder;
    private final ChatMember currentMember;
    private long lastUpdateTime;

    public ChatImpl(UserBinder binder) {
        // lastUpdateTime is the only non-final field, and both constructors seed it from the
        // source's revision.
        lastUpdateTime = binder.getRevision();
        this.binder = binder;
        id = binder.getBoardId();
        individualChat = binder.isConversation();
        topic = BinderUtil.getBinderTitle(binder);
        owner = binder.isOwner();
        // Falls back to the creation time when the last feed timestamp is zero or negative; for
        // example, a timestamp of 0 with a created time of 1000 gives 1000.
        lastFeedTimeStamp = binder.getLastFeedTimestamp() <= 0 ? binder.getCreatedTime() : binder.getLastFeedTimestamp();
        unreadFeedCount = binder.getFeedUnreadCount();
        lastFeedContent = ItemStatusText.getBinderStatusMessage(binder);
        lastFeedMember = BinderConverters.getUser(binder);
        category = BinderConverters.getBinderModel(binder);
        openTodosCount = binder.getTotalTodos();
        assignToMeTodosCount = binder.getTotalOpenTodos();
        lastFeedTodoCount = binder.getInnerBoardType();
        isPrivate = binder.isFavorite();
        // Any non-zero push notification level, positive or negative, makes isLocked true.
        isLocked = binder.getPushNotificationLevel() != 0;
        isMuted = binder.isExternal();
        // isEmpty is true only for status 0; every other status gives false.
        isEmpty = (binder.getStatus() == 0);
        creator = new UserContactAdapter(binder.getBoardItem());
        createTime = binder.getCreatedTime();
        updateTime = binder.getBoardTotalSignatures();
        lastActivityTime = binder.getUserBoardWaitingSignatures();

        // Must run last, after this.binder is assigned, because findCurrentMember reads the field
        // rather than the constructor argument.
        currentMember = findCurrentMember();
    }

    // In a one-on-one chat, the first member that is not the current user
    private ChatMember findCurrentMember() {
        ChatMember current = null;

        // Both checks must hold: a conversation with any member count other than 2, or a
        // two-member binder that is not a conversation, leaves the result null.
        if (binder.isConversation() && binder.getTotalMembers() == 2) {
            List<BoardUser> members = binder.getInnerBoard().getMembers();
            if (!members.isEmpty()) {
                for (BoardUser member : members) {
                    // Skips the current user; if every listed member is the current user, no
                    // member is built and null is returned.
                    if (member.isMyself2()) {
                        continue;
                    }

                    current = new ChatMemberImpl(member);
                    break;
                }
            }
        }

        return current;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatImpl chat1 = (ChatImpl) o;
        // Two chats are equal when their binders are equal, even if the snapshot fields copied
        // from them differ; hashCode hashes the same binder, so the two stay consistent.
        return binder.equals(chat1.binder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(binder);
    }

    public UserBinder getBinder() {
        return binder;
    }

    @Override
    public String toString() {
        // Prints only part of the snapshot; the time, flag and creator fields are left out.
        return "Chat{" +
                "mId='" + id + '\'' +
                ", mIsIndividualChat=" + individualChat +
                ", mTopic='" + topic + '\'' +
                ", mIsOwner=" + owner +
                ", mLastFeedTimeStamp=" + lastFeedTimeStamp +
                ", mUnreadFeedCount=" + unreadFeedCount +
                ", mLastFeedContent='" + lastFeedContent + '\'' +
                ", mLastFeedMember=" + lastFeedMember +
                ", mCategory=" + category +
                ", mOpenTodosCount=" + openTodosCount +
                ", mAssignToMeTodosCount=" + assignToMeTodosCount +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly two strings, id then object id; CREATOR reads them back in this same
        // order, so adding or reordering writes here needs a matching change there.
        dest.writeString(binder.getId());
        dest.writeString(binder.getObjectId());
    }

    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            UserBinder binder = new UserBinder();
            binder.setId(source.readString());
            binder.setObjectId(source.readString());
            // The rebuilt chat takes all other fields from a UserBinder that has only its two ids
            // set, so it is not a copy of the parceled chat's snapshot.
            return new ChatImpl(binder);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    /**
     * Builds from an entity with no UserBinder, so binder and currentMember stay null, counters
     * other than the assign-to-me count are 0, flags are false and isEmpty is true. getBinder
     * returns null for these chats.
     */
    public ChatImpl(BinderEntity binder) {
        lastUpdateTime = binder.getRevision();
        this.binder = null;
        id = binder.getObjectId();
        individualChat = binder.isConversation();
        topic = BinderUtil.getEntityDisplayName(binder);
        // owner is true only when the entity's owner is the current user; getOwner is read again
        // below to build the creator.
        owner = binder.getOwner().isMyself2();
        lastFeedTimeStamp = 0L;
        unreadFeedCount = 0;
        lastFeedContent = null;
        lastFeedMember = null;
        category = null;
        openTodosCount = 0;
        assignToMeTodosCount = binder.getAssignToMeTodoCount();
        lastFeedTodoCount = 0;
        isPrivate = false;
        isLocked = false;
        isMuted = false;
        isEmpty = true;
        creator = new UserContactAdapter(binder.getOwner());
        createTime = binder.getCreatedTime();
        updateTime = 0L;
        lastActivityTime = 0L;
        currentMember = null;
    }
}
