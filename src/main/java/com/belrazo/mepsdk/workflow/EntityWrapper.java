/*
 * Wraps a BoardUser so lists can compare, hash and name board entries. Entries of board-member
 * type are identified by group id and all others by user id, and a display name is worked out and
 * cached. wrap is the factory and returns null for null or non-BoardUser input.
 */
package com.belrazo.mepsdk.workflow;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.mepsdk.util2.ActorNames;
import app.util2.StringUtils;

import java.util.Objects;

public class EntityWrapper<T extends BoardUser> {

    private T entity;
    private boolean checked = false;
    private boolean visible = true;

    public EntityWrapper() {

    }

    public static EntityWrapper wrap(EntityBase base) {
        if (base == null) {
            return null;
        }
        if (base instanceof BoardUser) {
            return new EntityWrapper<>((BoardUser) base);
        }
        return null;
    }

    private EntityWrapper(T entity) {
        setEntity(entity);
    }

    private void setEntity(@NonNull T entity) {
        this.entity = entity;
    }

    /**
     * When useCustomName is set and cachedName holds text, getName returns the cache as is.
     * Otherwise the name is rebuilt on each call: the team name for board-member type, the contact
     * name otherwise.
     */
    private boolean useCustomName = false;
    private String cachedName = "";

    public String getName() {
        if (useCustomName && !StringUtils.isNullOrEmpty(cachedName)) {
            return cachedName;
        }
        if (entity instanceof BoardUser) {
            if (entity.isBoardMemberType()) {
                cachedName = entity.getTeamName();
            } else {
                cachedName = ActorNames.getNameForContact(entity);
            }
        }
        return cachedName;
    }

    public void setUseCustomName(boolean useCustomName) {
        this.useCustomName = useCustomName;
    }

    public T getEntity() {
        return entity;
    }

    /**
     * A group-type entry never equals a user-type entry, even when their ids match. hashCode uses
     * the same id choice, so equal wrappers hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof EntityWrapper) {
            BoardUser thisGroup = getEntity();
            BoardUser otherEntity = ((EntityWrapper) obj).entity;
            if (thisGroup.isBoardMemberType() && otherEntity.isBoardMemberType()) {
                // if group id equals
                return Objects.equals(thisGroup.getGroupId(), otherEntity.getGroupId());
            } else if (!thisGroup.isBoardMemberType() && !otherEntity.isBoardMemberType()) {
                return Objects.equals(thisGroup.getUserId(), otherEntity.getUserId());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (entity == null) {
            return 0;
        }
        return entity.isBoardMemberType() ? Objects.hashCode(entity.getGroupId())
                : Objects.hashCode(entity.getUserId());
    }

    /**
     * These four flags read the wrapped BoardUser under other names. The last two return false for
     * board-member type entries.
     */
    public boolean isSpecial() {
        if (entity instanceof BoardUser) {
            return ((BoardUser) entity).isBoardUserDeleted();
        }
        return false;
    }

    public boolean isFavorite() {
        if (entity instanceof BoardUser) {
            return ((BoardUser) entity).isDisabled();
        }
        return false;
    }

    public boolean isUsable() {
        if (entity instanceof BoardUser) {
            if (!entity.isBoardMemberType()) {
                return ((BoardUser) entity).isMyself2();
            }
        }
        return false;
    }

    public boolean isLocked() {
        if (entity instanceof BoardUser) {
            if (!entity.isBoardMemberType()) {
                return ((BoardUser) entity).isLimitedAccess();
            }
        }
        return false;
    }
}
