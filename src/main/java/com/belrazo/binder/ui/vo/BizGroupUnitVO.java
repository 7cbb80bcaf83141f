/*
 * Copies an OrderedGroup's object id and id into the VO's object id and item id, and rebuilds a
 * new OrderedGroup from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.OrderedGroup;

import org.parceler.Parcel;

@Parcel
public class BizGroupUnitVO extends EntityVO {

    public static final String NAME = "BizGroupUnitVO";

    public void copyFrom(OrderedGroup o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    /**
     * Returns a new OrderedGroup holding only the two ids.
     */
    public OrderedGroup toBizGroupUnit() {
        OrderedGroup o = new OrderedGroup();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }

}
