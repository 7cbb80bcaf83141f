/*
 * Reads a board item's fields by key through the inherited accessors and turns the stored base
 * object id into a typed entity picked by a numeric type code. getBaseObjectType caches that code,
 * and getBaseObject and getCommentCount build on it. getBaseObjectFeed keeps one feed wrapper in
 * the inherited feedCache field and reuses it while the stored feed id stays the same.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.Objects;

public class BoardItem extends BaseTask {

    /**
     * Cached type code where 0 means not yet read, so a stored code of 0 is read again on every
     * call.
     */
    private int baseObjectType = 0;

    @Override
    public String getBinderId() {
        return super.getString("board_id");
    }

    @Override
    public long getDueDate() {
        return super.getLong2("due_date");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    /**
     * Builds a new, unfetched entity on each call that carries only the stored base_object id and
     * an object id. Returns null when the id is empty or the code matches no case. For example,
     * base_object "abc" with type 40 yields a Task with id "abc" and this item's objectId.
     */
    public EntityBase getBaseObject() {
        String baseObjectId = super.getString("base_object");
        EntityBase baseObject = null;
        if (!TextUtils.isEmpty(baseObjectId)) {
            int baseType = getBaseObjectType();
            switch (baseType) {
                case 10:
                    baseObject = new Post();
                    baseObject.setId(baseObjectId);
                    baseObject.setObjectId(objectId);
                    break;
                case 20:
                    baseObject = new Page();
                    baseObject.setId(baseObjectId);
                    baseObject.setObjectId(objectId);
                    break;
                case 30:
                    baseObject = new Position();
                    baseObject.setId(baseObjectId);
                    baseObject.setObjectId(objectId);
                    break;
                case 40:
                    baseObject = new Task();
                    baseObject.setId(baseObjectId);
                    baseObject.setObjectId(objectId);
                    break;
                case 50:
                    baseObject = new SignatureFile();
                    baseObject.setId(baseObjectId);
                    baseObject.setObjectId(objectId);
                    break;
                case 60: // USER Binder
                    baseObject = new UserBinder();
                    baseObject.setId(baseObjectId);
                    // Unlike the other cases, the object id comes from the client's user id rather
                    // than this item's objectId.
                    baseObject.setObjectId(client.getUserId());
                    break;
                case 70:
                    baseObject = new Document2();
                    baseObject.setId(baseObjectId);
                    baseObject.setObjectId(objectId);
                    break;
                case 80:
                    // Built through the factory instead of the setters used by the other cases.
                    baseObject = BinderTransaction.create(objectId, baseObjectId);
                    break;
                case 90:
                    baseObject = new Workflow();
                    baseObject.setId(baseObjectId);
                    baseObject.setObjectId(objectId);
                    break;
                default:
                    break;
            }
        }
        return baseObject;
    }

    public int getBaseObjectType() {
        if (baseObjectType == 0) {
            baseObjectType = super.getInt("base_object_type");
        }
        return baseObjectType;
    }

    /**
     * A Page base object reports its own comment count; any other type, and a null base object,
     * falls back to total_comments. Each call rebuilds the base object through getBaseObject.
     */
    public int getCommentCount() {
        EntityBase baseObject = getBaseObject();

        if (baseObject instanceof Page) {
            return ((Page) baseObject).getCommentsCount();
        }

        return getTotalComments();
    }

    /**
     * Returns the cached feed while its id equals the stored base_object_feed id and replaces it
     * when the id changes. When the id is empty it clears the cache and returns null, so repeated
     * calls for one id share a single instance.
     */
    public BinderFeed getBaseObjectFeed() {
        String baseObjectId = super.getString("base_object_feed");
        BinderFeed baseObjectFeed = null;
        if (!TextUtils.isEmpty(baseObjectId)) {
            if (null == feedCache || !Objects.equals(baseObjectId, feedCache.getId())) {
                baseObjectFeed = new BinderFeed();
                baseObjectFeed.setId(baseObjectId);
                baseObjectFeed.setObjectId(objectId);
                feedCache = baseObjectFeed;
            } else {
                baseObjectFeed = feedCache;
            }
        } else {
            feedCache = null;
        }
        return baseObjectFeed;
    }

    public int getTotalComments() {
        return super.getInt("total_comments");
    }

    public boolean isFlowTodo() {
        return super.getBoolean("flow_is_todo");
    }

    public boolean isBookmarked() {
        return super.getBoolean("is_bookmarked");
    }
}
