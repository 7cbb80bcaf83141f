package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * The ids of one entity (the binder's object id and the entity's item id) in a form that
 * Parcels can wrap into a Bundle; each subclass turns them back into its own entity type.
 */
@Parcel
public class EntityVO {
    public static final String NAME = "EntityVO";

    String objectId;
    String itemId;

    public EntityVO() {
    }

    public EntityVO(String objectId, String itemId) {
        this.objectId = objectId;
        this.itemId = itemId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
