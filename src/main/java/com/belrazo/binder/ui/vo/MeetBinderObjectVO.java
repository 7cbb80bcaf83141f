/*
 * Carries a Chat2's object id and item id, filled by the static copyFrom.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Chat2;

import org.parceler.Parcel;

/**
 * A meet's binder, by its object id, for the ring screens.
 */
@Parcel
public class MeetBinderObjectVO extends EntityVO {
    public static final String NAME = "MeetBinderObjectVO";

    public static MeetBinderObjectVO copyFrom(Chat2 meet) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.setObjectId(meet.getObjectId());
        vo.setItemId(meet.getId());
        return vo;
    }

    /**
     * Only the object id reaches the new Chat2; the item id that copyFrom stored is not passed on.
     */
    public Chat2 toMeetBinderObject() {
        return new Chat2(getObjectId());
    }
}
