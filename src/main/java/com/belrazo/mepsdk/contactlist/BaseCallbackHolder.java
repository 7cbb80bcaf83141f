/*
 * Abstract MemberManager.MemberCallback base that holds a name and a MemberScope, stored as
 * package-private fields for subclasses to read.
 */
package com.belrazo.mepsdk.contactlist;

import app.feed.MemberManager;

public abstract class BaseCallbackHolder implements MemberManager.MemberCallback {
    String name;

    MemberScope item;

    public BaseCallbackHolder(String name, MemberScope item) {
        this.name = name;
        this.item = item;
    }
}
