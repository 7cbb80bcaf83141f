/*
 * Carries a BoardUser's object id and item id; from and copyFrom fill it, and toBinderMember
 * builds a fresh BoardUser holding only those two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BoardUser;

import org.parceler.Parcel;

@Parcel
public class BinderMemberVO extends EntityVO {
    public static final String NAME = "BinderMemberVO";

    /**
     * Same as creating an instance and calling copyFrom on it.
     */
    public static BinderMemberVO from(BoardUser user) {
        BinderMemberVO vo = new BinderMemberVO();
        vo.copyFrom(user);
        return vo;
    }

    public void copyFrom(BoardUser o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public BoardUser toBinderMember() {
        BoardUser o = new BoardUser();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }
}
