/*
 * Describes one feed action by its kind, its key and its binder, all fixed by the constructor. A
 * folder entity, a title and a description can be attached later through setters and stay null
 * until then. There is no setter for type, key or binder.
 */
package app.feed.model;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

public class FeedAction {
    private ActionType type;
    private String key;
    private Folder entity;
    private String title;
    private String description;
    private UserBinder binder;

    public FeedAction(ActionType type, String key, UserBinder binder) {
        this.type = type;
        this.key = key;
        this.binder = binder;
    }

    /**
     * Kinds of action a FeedAction can carry; getType returns the one given to the constructor.
     */
    public enum ActionType {
        FEED_CREATED,
        VOICE_MEET_NOW,
        VIDEO_MEET_NOW,
        MEET_SCHEDULED,
        CREATE_FOLDER,
        CREATE_WHITEBOARD,
        CREATE_ACTION_OBJ,
        NAVIGATE_TO_CALL_NOW
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setEntity(Folder entity) {
        this.entity = entity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Folder getEntity() {
        return entity;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public ActionType getType() {
        return type;
    }
}
