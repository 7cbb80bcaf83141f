package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.Objects;

/**
 * The base task entity with common properties.
 */

public abstract class BaseTask extends EntityBase {

    /**
     * Protected so that subclasses can cache their feed the same way the assignee and creator are
     * cached here.
     */
    protected BinderFeed feedCache;
    private BoardUser assigneeCache;
    private BoardUser creatorCache;

    /**
     * Gets the assignee of this task.
     *
     * @return The user assigned to this task.
     */
    public BoardUser getAssignee() {
        // The same BoardUser is returned while the assignee ID is unchanged. A new one is created
        // when the ID changes, and an empty ID clears the cache and returns null.
        String id = getString("assignee");
        if (!TextUtils.isEmpty(id)) {
            if (assigneeCache == null || !Objects.equals(assigneeCache.getId(), id)) {
                assigneeCache = new BoardUser();
                assigneeCache.setId(id);
                assigneeCache.setObjectId(objectId);
            }
        } else {
            assigneeCache = null;
        }

        return assigneeCache;
    }

    /**
     * Gets the user that created this task.
     *
     * @return An entity representing the creator of this task.
     */
    public BoardUser getCreator() {
        // Follows the same caching rule as getAssignee, using the "creator" key.
        String id = super.getString("creator");
        if (!TextUtils.isEmpty(id)) {
            if (creatorCache == null || !Objects.equals(id, creatorCache.getId())) {
                creatorCache = new BoardUser();
                creatorCache.setId(id);
                creatorCache.setObjectId(objectId);
            }
        } else {
            creatorCache = null;
        }

        return creatorCache;
    }

    /**
     * Gets the display name of this task.
     *
     * @return A string containing the name of this task.
     */
    public String getName() {
        return getString("name");
    }

    /**
     * Gets the note of this task.
     *
     * @return A string representing the note.
     */
    public String getNote() {
        return getString("note");
    }

    /**
     * Gets the reminder time of this task for the current user.
     *
     * @return The reminder time as a long representing milliseconds.
     */
    public long getMyReminderTime() {
        return getLong2("my_reminder_time");
    }

    /**
     * Gets the sequence number of this task.
     *
     * @return A sequence number.
     */
    public long getSequence() {
        return getLong2("sequence");
    }

    /**
     * Gets the binder ID of the binder which contains this task.
     *
     * @return the binder ID
     */
    public abstract String getBinderId();

    /**
     * Gets the due date of this task.
     *
     * @return The due date as a long representing milliseconds.
     */
    public abstract long getDueDate();

    /**
     * Abstract so that each subclass chooses the property key for the creation time.
     */
    public abstract long getCreatedTime();

    /**
     * Checks whether the task is completed.
     *
     * @return boolean <code>true</code> if it is completed; <code>false</code> otherwise.
     */
    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    /**
     * Checks whether the task is marked.
     *
     * @return boolean <code>true</code> if it is marked; <code>false</code> otherwise.
     */
    public boolean isMarked() {
        return getBoolean("is_marked");
    }
}
