package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderPage;

import org.parceler.Parcel;

@Parcel
public class BinderPageVO extends EntityVO {

    public static final String NAME = "BinderPageVO";

    /**
     * Copies only the object id and item id; toBinderPage sets the same two fields on a new page.
     */
    public void copyFrom(BinderPage o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public BinderPage toBinderPage() {
        BinderPage o = new BinderPage();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }

}
