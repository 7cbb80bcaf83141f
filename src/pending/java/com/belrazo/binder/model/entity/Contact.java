package com.belrazo.binder.model.entity;

/**
 * A user as a member or contact: User2 under the name its callers use.
 */
public class Contact extends User2 {

    public Contact() {
        super();
    }

    public Contact(String bindObjectId, String bindItemId) {
        super(bindObjectId, bindItemId);
    }
}
