/*
 * Copies a BinderTransaction's object id and id into the VO's object id and item id, and rebuilds
 * a BinderTransaction from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTransaction;

import org.parceler.Parcel;

@Parcel
public class BinderTransactionVO extends EntityVO {

    public static final String NAME = "BinderTransactionVO";

    public void copyFrom(BinderTransaction o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public BinderTransaction toBinderTransaction() {
        // Object id is passed first and item id second.
        return BinderTransaction.create(getObjectId(), getItemId());
    }

}
