/*
 * User2 subtype with a no-argument constructor and one that passes id and object id up.
 */
package com.belrazo.binder.model.entity;

public class ResourceEntry extends User2 {
    public ResourceEntry() {
    }

    public ResourceEntry(String id, String objectId) {
        super(id, objectId);
    }
}
