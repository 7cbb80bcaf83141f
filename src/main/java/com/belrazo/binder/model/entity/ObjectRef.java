package com.belrazo.binder.model.entity;

/**
 * What every entity is: a reference to an item (id) of an object (objectId) in the client store.
 * EntityBase holds the reads behind it.
 */
public abstract class ObjectRef {

    /** The listener of a property fetched in the background, as EntityBase.PropertyListener. */
    public interface UpdateListener extends EntityBase.PropertyListener {
    }

    public interface PropertyListener extends EntityBase.PropertyListener {
    }

    public abstract String getId();

    public abstract String getObjectId();

    public abstract void setId(String id);

    public abstract void setObjectId(String objectId);
}
