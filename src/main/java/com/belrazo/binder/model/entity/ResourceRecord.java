/*
 * User2 subtype whose only constructor passes id and object id up.
 */
package com.belrazo.binder.model.entity;

public class ResourceRecord extends User2 {
    public ResourceRecord(String id, String objectId) {
        super(id, objectId);
    }
}
