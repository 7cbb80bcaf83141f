package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;

import java.util.UUID;

import apimodel.ApiResponse;

/**
 * Represents a post.
 *
 */
public class Post extends EntityBase {

    /**
     * Path of media in local storage.
     */
    private String mediaPath;

    /**
     * Custom info set for an offline post.
     */
    private String customInfo;
    /**
     * Hold values for offline posts. For online posts the getters overwrite these fields from the
     * properties on each call.
     */
    private long   createdTimeCache;
    private boolean hasMedia;
    private long   updatedTimeCache;
    private long   mediaDuration;
    private boolean offline;
    private Page pageCache;
    private BoardUser actorCache;

    /**
     * Creates an online post.
     */
    public Post() {
        this(false);
    }

    public Post(boolean offLine) {
        this.offline = offLine;
    }

    /**
     * Generate a UUID as media path for post media (voice, image, file, etc) and set to mediaPath.
     *
     * @param listener the listener of retrieving property.
     */
    public void ensureMediaPath(final PropertyListener listener) {
        // A path is generated only once. A failed transfer clears it, so the next call generates a
        // new UUID and retries.
        if (TextUtils.isEmpty(mediaPath)) {
            mediaPath = UUID.randomUUID().toString();
            retrieveProperty("media_path", mediaPath, new FileTransferCallbackAdapter("media_path", listener) {
                @Override
                public void onError(ApiResponse response, String requestId) {
                    super.onError(response, requestId);
                    // Clear the mediaPath if the transfer failed.
                    if (response.isFailed()) {
                        Post.this.mediaPath = null;
                    }
                }
            });
        }
    }

    /**
     * Gets the user that published this post.
     *
     * @return The board user who published this post.
     */
    public BoardUser getActor() {
        String actorId = super.getString("actor");
        if (!TextUtils.isEmpty(actorId)) {
            if (actorCache == null || !actorId.equals(actorCache.getId())) {
                actorCache = new BoardUser();
                actorCache.setId(actorId);
                actorCache.setObjectId(objectId);
            }
        } else {
            // An empty actor ID gives a new blank BoardUser on each call, never null. BaseTask
            // instead returns null in this case.
            actorCache = new BoardUser();
        }

        return actorCache;
    }

    /**
     * Gets the custom info of this post.
     */
    public String getCustomInfo() {
        if (!offline) customInfo = super.getString("custom_info");
        return customInfo;
    }

    /**
     * Gets duration of the media of this post.
     * @return the duration in milliseconds, rounded up to whole seconds.
     */
    public long getMediaDuration()
    {
        // Online posts read the duration again on each call, while offline posts keep the stored
        // field. The rounded value is written back, and whole seconds stay unchanged, so repeated
        // calls are stable: 1001 becomes 2000, then stays 2000.
        if (!offline) {
            mediaDuration = super.getLong2("media_duration");
        }
        // Round up to whole seconds, e.g. 2900 -> 3000.
        mediaDuration =  (long) (Math.ceil(mediaDuration / 1000.0) * 1000.0);
        return mediaDuration;
    }

    /**
     * Gets the page that contains this post.
     * @return The page that contains this post.
     */
    public Page getPage() {
        String pageId = super.getString("page");
        if (!TextUtils.isEmpty(pageId)) {
            if (pageCache == null || !pageId.equals(pageCache.getId())) {
                pageCache = new Page();
                pageCache.setId(pageId);
                pageCache.setObjectId(objectId);
            }
        } else {
            // As with getActor, an empty page ID gives a new blank Page on each call rather than
            // null.
            pageCache = new Page();
        }

        return pageCache;
    }

    /**
     * Gets the created time of this post.
     *
     * @return The time in milliseconds.
     */
    public long getCreatedTime() {
        // Offline posts return the value from setCreatedTime, which is 0 until it is set.
        if (!offline) createdTimeCache = super.getLong2("created_time");
        return createdTimeCache;
    }

    /**
     * Gets the pin of this post.
     *
     * @return The "pin" property.
     */
    public String getPin() {
        return getString("pin");
    }

    /**
     * Gets message content in rich text format.
     *
     * @return A String containing the message in rich text format.
     */
    public String getRichText() {
        return super.getString("rich_text");
    }

    /**
     * Gets message content in plain text format.
     *
     * @return A String containing the plain text message.
     */
    public String getText() {
        return super.getString("text");
    }

    /**
     * Gets the URL preview of this post.
     *
     * @return A String containing the URL preview.
     */
    public String getUrlPreview() {
        return getString("url_preview");
    }

    /**
     * Gets the last updated time in milliseconds.
     *
     * @return the last updated time of this post.
     */
    public long getUpdatedTime() {
        if (!offline) updatedTimeCache = super.getLong2("updated_time");
        return updatedTimeCache;
    }

    /**
     * @return <code>true</code> if this post has media content.
     */
    public boolean hasMedia() {
        if (!offline) {
            hasMedia = super.getBoolean("has_media");
        }
        return hasMedia;
    }

    /**
     * Checks whether the message is deleted or not.
     *
     * @return <code>true</code> if this message is deleted, <code>false</code> otherwise.
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Checks whether the message is modified after it is posted.
     *
     * @return <code>true</code> if this message is modified after it is posted, <code>false</code> otherwise.
     */
    public boolean isModified() {
        return super.getBoolean("is_modified");
    }

    /**
     * Sets the created time for this post if this is an offline post.
     * @param createdTime the created time of this post.
     */
    public void setCreatedTime(long createdTime) {
        if (!offline) {
            // Setting is allowed only offline, because online getters ignore the stored field and
            // read the properties.
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTimeCache = createdTime;
    }

    /**
     * Sets whether this post contains media content. Just for offline post.
     *
     * @param hasMedia whether this post has media.
     */
    public void setHasMedia(boolean hasMedia) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.hasMedia = hasMedia;
    }

    public void setOffline(boolean offLine) {
        // Switching to online makes the getters read the properties again and overwrite the stored
        // offline values.
        if (this.offline != offLine) this.offline = offLine;
    }

    /**
     * Sets the custom info of this post if this is an offline post.
     * @param customInfo the custom info.
     */
    public void setCustomInfo(String customInfo) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.customInfo = customInfo;
    }

    /**
     * Sets the last updated time for this post if this is an offline post.
     * @param updatedTime the last updated time of this post.
     */
    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTimeCache = updatedTime;
    }
}
