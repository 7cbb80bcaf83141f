/*
 * Copies a BizGroupMember's object id and id into the VO's object id and item id, and builds a new
 * BizGroupMember from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BizGroupMember;

import org.parceler.Parcel;

@Parcel
public class BizGroupMemberVO extends EntityVO {

    public static final String NAME = "BizGroupMemberVO";

    public void copyFrom(BizGroupMember o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    /**
     * A new BizGroupMember each call, set with just the two ids.
     */
    public BizGroupMember toBizGroupMember() {
        BizGroupMember o = new BizGroupMember();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }

}
