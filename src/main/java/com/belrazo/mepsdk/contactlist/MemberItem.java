/*
 * Wraps a user or team entity as a list row and carries the row state the adapter reads and
 * writes: selected, enabled and a display name built on demand. fromEntity wraps a given entity.
 * The no-argument constructor makes an item with no entity, and for such items equality falls back
 * to identity. The adapter relies on that for its add and invite placeholder rows.
 */
package com.belrazo.mepsdk.contactlist;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.Objects;

import app.util2.StringUtils;

/**
 * List row wrapping a User2 or UserTeam. Equality is by user id or group id; an item without an
 * entity equals only itself.
 */
public class MemberItem<T extends EntityBase> {
    private T entity;
    private boolean selected = false;
    private boolean enabled = true;
    private boolean useCachedName = false;
    private String cachedName = "";

    /**
     * Returns null for a null entity and for any entity that is neither User2 nor UserTeam.
     */
    public static MemberItem fromEntity(EntityBase entityBase) {
        if (entityBase == null) {
            return null;
        }
        if (entityBase instanceof User2) {
            return new MemberItem((User2) entityBase);
        }
        if (entityBase instanceof UserTeam) {
            return new MemberItem((UserTeam) entityBase);
        }
        return null;
    }

    // While the cached name is in use (e.g. during sorting) it is returned without being rebuilt.
    public String getName() {
        // An empty cached name is rebuilt even in cached mode; that is how the first call during a
        // sort fills the cache.
        if (this.useCachedName && !StringUtils.isNullOrEmpty(this.cachedName)) {
            return this.cachedName;
        }
        // For any other entity, or none, the last cached value is returned, which starts as the
        // empty string.
        if (this.entity instanceof User2) {
            this.cachedName = ContactListPresenter.SortableContact.buildSortName((User2) this.entity);
        } else if (this.entity instanceof UserTeam) {
            this.cachedName = ((UserTeam) this.entity).getGroupName();
        }
        return this.cachedName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public T getEntity() {
        return this.entity;
    }


    private void setEntity(T entity) {
        this.entity = entity;
    }

    private MemberItem(T entity) {
        setEntity(entity);
    }

    public MemberItem() {
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MemberItem)) {
            return false;
        }
        EntityBase entity = getEntity();
        EntityBase entity2 = ((MemberItem) obj).getEntity();
        if ((entity instanceof User2) && (entity2 instanceof User2)) {
            return Objects.equals(((User2) entity).getUserId(), ((User2) entity2).getUserId());
        }
        if ((entity instanceof UserTeam) && (entity2 instanceof UserTeam)) {
            if (Objects.equals(((UserTeam) entity).getGroupId(), ((UserTeam) entity2).getGroupId())) {
                z = true;
            }
            return z;
        }
        return false;
    }

    public void setUseCachedName(boolean cached) {
        this.useCachedName = cached;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal items hash alike. Items with no entity
        // keep identity hashing, which matches their identity equality.
        EntityBase entity = getEntity();
        if (entity instanceof User2) {
            return Objects.hashCode(((User2) entity).getUserId());
        }
        if (entity instanceof UserTeam) {
            return Objects.hashCode(((UserTeam) entity).getGroupId());
        }
        return super.hashCode();
    }

    public boolean isSelected() {
        return this.selected;
    }
}
