/*
 * Holds a NamedSequencedEntity's objectId and id, with the id kept as itemId, for passing through
 * parcels. copyFrom fills it from an entity, and toUserCategory builds a new entity with only
 * those two values set.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.NamedSequencedEntity;

import org.parceler.Parcel;

@Parcel
public class UserCategoryVO extends EntityVO {
    public static final String NAME = "UserCategoryVO";

    public void copyFrom(NamedSequencedEntity item) {
        this.setObjectId(item.getObjectId());
        this.setItemId(item.getId());
    }

    public NamedSequencedEntity toUserCategory() {
        NamedSequencedEntity item = new NamedSequencedEntity();

        item.setObjectId(this.getObjectId());
        item.setId(getItemId());

        return item;
    }
}
