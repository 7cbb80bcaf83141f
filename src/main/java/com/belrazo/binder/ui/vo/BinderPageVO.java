/*
 * Mirrors a Page's object id and id in the VO's object id and item id, and builds a new Page back
 * from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Page;

import org.parceler.Parcel;

@Parcel
public class BinderPageVO extends EntityVO {

    public static final String NAME = "BinderPageVO";

    public void copyFrom(Page o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    /**
     * Each call makes a new Page; edits to it do not reach this VO.
     */
    public Page toBinderPage() {
        Page o = new Page();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }

}
