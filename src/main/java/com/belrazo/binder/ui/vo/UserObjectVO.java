/*
 * Mirrors a User2's objectId and id, with the id kept as itemId, so the pair can be parceled. from
 * and copyFrom read a user in, and toUserObject builds a fresh User2 with only those two fields
 * set.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.User2;

import org.parceler.Parcel;

@Parcel
public class UserObjectVO extends EntityVO {
    public static final String NAME = "UserObjectVO";

    public static UserObjectVO from(User2 user) {

        UserObjectVO vo = new UserObjectVO();

        vo.setObjectId(user.getObjectId());
        vo.setItemId(user.getId());

        return vo;
    }

    public void copyFrom(User2 user) {
        this.setObjectId(user.getObjectId());
        this.setItemId(user.getId());
    }

    public User2 toUserObject() {
        User2 user = new User2();

        user.setId(getItemId());
        user.setObjectId(getObjectId());

        return user;
    }
}
