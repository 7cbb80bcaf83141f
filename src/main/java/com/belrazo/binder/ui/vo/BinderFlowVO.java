/*
 * Carries a BoardItem's object id and item id; toBinderFlow builds a fresh BoardItem holding only
 * those two ids, not the original instance.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BoardItem;

import org.parceler.Parcel;

@Parcel
public class BinderFlowVO extends EntityVO {
    public static final String NAME = "BinderFlowVO";

    public void copyFrom(BoardItem o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public BoardItem toBinderFlow() {
        BoardItem o = new BoardItem();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }
}
