/*
 * Value holder that pairs one UserBinder with one UserRelation. getRole, getRelation and getUser
 * all return the same relation field, and setRelation writes it through setRole, so callers can
 * use either set of names.
 */
package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

public class MemberItem {

    private UserBinder binder;
    private UserRelation role;

    public UserRelation getRole() {
        return role;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public void setRole(UserRelation role) {
        this.role = role;
    }

    /** The relation, under the names the dashboard reads it by. */
    public UserRelation getRelation() {
        return getRole();
    }

    public UserRelation getUser() {
        return getRole();
    }

    public void setRelation(UserRelation relation) {
        setRole(relation);
    }

    public UserBinder getBinder() {
        return binder;
    }
}
