/*
 * A concrete EntityBase built from an id and object id, adding nothing.
 */
package com.belrazo.binder.model.entity;

public class ObjectEntity extends EntityBase {
    public ObjectEntity(String id, String objectId) {
        super(id, objectId);
    }
}
