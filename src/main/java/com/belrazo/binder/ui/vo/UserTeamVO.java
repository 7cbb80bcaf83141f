/*
 * Copies a UserTeam's objectId and id, with the id stored as itemId, into a parcelable view object
 * through from or copyFrom. toUserTeam rebuilds a new UserTeam from those two values.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserTeam;

import org.parceler.Parcel;

@Parcel
public class UserTeamVO extends EntityVO {
    public static final String NAME = "UserTeamVO";

    public static UserTeamVO from(UserTeam team) {
        UserTeamVO vo = new UserTeamVO();

        vo.setObjectId(team.getObjectId());
        vo.setItemId(team.getId());

        return vo;
    }

    public void copyFrom(UserTeam team) {
        this.setObjectId(team.getObjectId());
        this.setItemId(team.getId());
    }

    public UserTeam toUserTeam() {
        UserTeam team = new UserTeam();

        team.setId(getItemId());
        team.setObjectId(getObjectId());

        return team;
    }
}
