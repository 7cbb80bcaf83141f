/*
 * Holds a UserBinder's objectId and id, with the id kept as itemId. fromUserBinder and copyFrom
 * load them from an entity, and toUserBinder builds a new UserBinder with only those two values
 * set.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import org.parceler.Parcel;

@Parcel
public class UserBinderVO extends EntityVO {
    public static final String NAME = "UserBinderVO";

    public static UserBinderVO fromUserBinder(UserBinder item) {

        UserBinderVO vo = new UserBinderVO();

        vo.copyFrom(item);

        return vo;
    }

    public void copyFrom(UserBinder item) {
        this.setObjectId(item.getObjectId());
        this.setItemId(item.getId());
    }

    public UserBinder toUserBinder() {
        UserBinder item = new UserBinder();

        item.setObjectId(this.getObjectId());
        item.setId(getItemId());

        return item;
    }

    public UserBinderVO() {

    }

    /**
     * objectId comes first here, though the parcel stores itemId first.
     */
    public UserBinderVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }
}
