/*
 * Carries a Folder's object id and item id; toBinderFolder builds a fresh Folder holding only
 * those two ids, not the original instance.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Folder;

import org.parceler.Parcel;

@Parcel
public class BinderFolderVO extends EntityVO {
    public static final String NAME = "BinderFolderVO";

    public void copyFrom(Folder o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public Folder toBinderFolder() {
        Folder o = new Folder();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }
}
