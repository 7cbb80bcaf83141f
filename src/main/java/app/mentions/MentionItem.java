/*
 * A plain mutable holder for one mention entry. It carries string ids, numeric item id, sequence,
 * timestamp and position values, the linked user and post objects, and the sender's display name.
 * Each field is set and read through its own accessor, with no checks on the values.
 */
package app.mentions;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Post;

public class MentionItem {
    private String mentionId;
    private String binderId;
    /**
     * The fragment passes this value, together with binderId, to ClientInternal.openChat when the
     * mention is tapped.
     */
    private long itemId;
    private long sequence;
    private long timestamp;
    private long position;
    private BoardUser user;
    private Post binder;
    private String senderName;

    public BoardUser getUser() {
        return user;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setBinder(Post binder) {
        this.binder = binder;
    }

    public void setUser(BoardUser user) {
        this.user = user;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public Post getBinder() {
        return binder;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getPosition() {
        return position;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setMentionId(String mentionId) {
        this.mentionId = mentionId;
    }

    public String getBinderId() {
        return binderId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMentionId() {
        return mentionId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Only mentionId goes into the text, so two items with the same id print identically even
        // if every other field differs.
        return "BinderFeedWrapper{" +
                "id='" + mentionId + '\'' +
                '}';
    }
}
