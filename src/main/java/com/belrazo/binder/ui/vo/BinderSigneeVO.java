/*
 * Copies a Signature's object id and id into the VO's object id and item id, and turns them back
 * into a new Signature.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Signature;

import org.parceler.Parcel;

@Parcel
public class BinderSigneeVO extends EntityVO {

    public static final String NAME = "BinderSigneeVO";

    public void copyFrom(Signature o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    /**
     * A fresh Signature is returned, holding only the id and object id.
     */
    public Signature toBinderSignee() {
        Signature o = new Signature();
        o.setId(getItemId());
        o.setObjectId(getObjectId());
        return o;
    }

}
