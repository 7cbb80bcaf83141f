/*
 * Keeps a UserRelation's objectId and id, with the id kept as itemId, in parcelable form; from and
 * copyFrom read both from a relation.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserRelation;

import org.parceler.Parcel;

@Parcel
public class UserRelationVO extends EntityVO {
    public static final String NAME = "UserRelationVO";

    public static UserRelationVO from(UserRelation userRelation) {

        UserRelationVO vo = new UserRelationVO();

        vo.setObjectId(userRelation.getObjectId());
        vo.setItemId(userRelation.getId());

        return vo;
    }

    public void copyFrom(UserRelation userRelation) {
        this.setObjectId(userRelation.getObjectId());
        this.setItemId(userRelation.getId());
    }

    /**
     * Builds the relation through its constructor rather than setters, handing objectId first and
     * itemId second.
     */
    public UserRelation toUserRelation() {
        return new UserRelation(
                getObjectId(),
                getItemId());
    }
}
