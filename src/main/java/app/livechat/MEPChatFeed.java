/*
 * Turns a binder feed into a chat feed item, copying its sequence number, creation time and actor
 * and choosing its display text once in the constructor; a second constructor makes a text-only
 * item with no feed behind it.
 */
package app.livechat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.ItemStatusText;

import app.chatmodel.ChatFeed;
import app.chatmodel.ChatUpdate;

public class MEPChatFeed implements ChatFeed, ChatUpdate {
    private final BinderFeed message;
    private final String feedId;
    private final BoardUser actor;
    private final long createdTime;
    private final String content;

    public MEPChatFeed(BinderFeed feed, boolean isOffice) {
        this.message = feed;
        // The feed sequence becomes the id as decimal text.
        this.feedId = String.valueOf(feed.getFeedSequence());
        this.createdTime = feed.getCreatedTime();
        this.actor = feed.getActor2();
        // 102: comment added to the board
        if (feed.getType() == 102) {
            Post post = feed.getBoardComment();
            if (post != null) {
                // A comment with media, or with a positive media duration, uses the status message
                // text; a plain comment uses the post's fallback name, and a comment feed without
                // a post gets empty text.
                if (post.hasMedia() || post.getMediaDuration() > 0) {
                    // handle other kind of media message
                    this.content = ItemStatusText.getStatusMessage(feed, isOffice);
                } else {
                    // fall back to post name
                    this.content = BinderCommentUtil.getFallbackName(post);
                }
            } else {
                this.content = "";
            }
        } else {
            // handle other kind of feed message
            this.content = ItemStatusText.getStatusMessage(feed, isOffice);
        }
    }

    /**
     * Text-only item: feed and actor are null, the id is empty and the time is 0.
     */
    public MEPChatFeed(String content) {
        this.message = null;
        this.actor = null;
        this.feedId = "";
        this.createdTime = 0;
        this.content = content;
    }

    @Override
    public String toString() {
        return "MEPChatFeedImpl{" +
                ", mId='" + feedId + '\'' +
                ", mCreatedTime=" + createdTime +
                ", mActor=" + actor +
                ", mContent='" + content + '\'' +
                '}';
    }
}
