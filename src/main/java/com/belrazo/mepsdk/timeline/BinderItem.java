/*
 * Wraps one UserBinder for timeline items and lazily caches two derived values, the BinderUtil
 * title and the isInternal flag. Identity is the binder's: equals and hashCode both delegate to
 * it, so items wrapping equal binders act as the same key in sets and maps.
 */
package com.belrazo.mepsdk.timeline;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderUtil;

import app.util2.StringUtils;

public abstract class BinderItem {
    /**
     * binder
     */
    protected final UserBinder binder;
    /**
     * cached title
     */
    private String cachedTitle;

    /**
     * cached result of isInternal()
     */
    private Boolean cachedFlag;

    BinderItem(UserBinder binder) {
        this.binder = binder;
    }

    /**
     * Only a non-empty title is kept, so a binder whose title comes back null or empty is looked
     * up again on every call; getTitle applies the same rule.
     */
    void ensureTitle() {
        if (StringUtils.isNullOrEmpty(cachedTitle)) {
            cachedTitle = BinderUtil.getBinderTitle(binder);
        }
    }

    final boolean isSameBinder(UserBinder o) {
        return binder.equals(o);
    }

    String getId() {
        return binder.getBoardId();
    }

    final String getTitle() {
        if (StringUtils.isNullOrEmpty(cachedTitle)) {
            cachedTitle = BinderUtil.getBinderTitle(binder);
        }

        return cachedTitle;
    }

    public final boolean isInternal() {
        // cached
        if (cachedFlag == null) {
            // Computed on the first call and then kept for the item's lifetime, since nothing else
            // assigns cachedFlag; true when the binder is external, a relation, or shared per
            // BinderUtil.
            cachedFlag = binder.isExternal()
                    || binder.isRelation()
                    || BinderUtil.isSharedBinder(binder);
        }

        return cachedFlag;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Any BinderItem subclass with an equal binder compares equal, matching hashCode below.
        if (o instanceof BinderItem) {
            return binder.equals(((BinderItem) o).binder);
        }

        return false;
    }

    public final boolean isEnabled() {
        return binder.isBoardType100();
    }

    public UserBinder getBinder() {
        return binder;
    }

    @Override
    public final int hashCode() {
        return binder.hashCode();
    }
}
