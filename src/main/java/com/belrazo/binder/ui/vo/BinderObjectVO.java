package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderEntity;

import org.parceler.Parcel;

/**
 * A binder travels by its object id alone: the item id is the object id too.
 */
@Parcel
public class BinderObjectVO extends EntityVO {
    public static final String NAME = "BinderObjectVO";

    public static BinderObjectVO from(BinderEntity binder) {
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(binder);
        return vo;
    }

    public void copyFrom(BinderEntity o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public BinderEntity toBinderObject() {
        BinderEntity o = new BinderEntity();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }
}
