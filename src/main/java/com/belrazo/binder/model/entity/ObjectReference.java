package com.belrazo.binder.model.entity;

import java.util.List;

/**
 * A reference feed's list of referenced objects: BinderEntity under the name the feeds use.
 */
public class ObjectReference extends BinderEntity {

    public List<EntityBase> getObjects() {
        return getReferenceFiles();
    }

    /** Whether the reference was deleted. */
    public boolean isMarked() {
        return isDeleted();
    }
}
