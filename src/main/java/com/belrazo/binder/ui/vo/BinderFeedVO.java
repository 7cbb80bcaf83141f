/*
 * Carries a binder feed between screens as only its object id and item id, and rebuilds a
 * BinderFeed holding just those two values.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFeed;

import org.parceler.Parcel;

@Parcel
public class BinderFeedVO extends EntityVO {
    public static final String NAME = "BinderFeedVO";

    public void copyFrom(BinderFeed o) {
        setObjectId(o.getObjectId());
        // The feed's id is kept as itemId; toBinderFeed sets it back with setId.
        setItemId(o.getId());
    }

    public BinderFeed toBinderFeed() {
        BinderFeed o = new BinderFeed();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }
}
