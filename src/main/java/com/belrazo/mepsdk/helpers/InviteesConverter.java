/*
 * Converts a list of picked contacts into an InviteesVO by sorting each contact's target into user
 * ids, unique ids or group ids. One pass over the list does all the work. Each id list is created
 * only when its first entry arrives, so a kind with no matches stays null. A null input returns
 * null, and an empty list returns an empty InviteesVO. Duplicate ids are kept as they come.
 */
package com.belrazo.mepsdk.helpers;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class InviteesConverter {

    public static InviteesVO toInvitees(List<ContactInfo> contacts) {
        InviteesVO invitees = null;
        if (contacts != null) {
            invitees = new InviteesVO();
            for (ContactInfo contact : contacts) {
                Object target = contact.getTarget();
                if (target instanceof User2) {
                    User2 user = (User2) target;
                    // Targets whose isMyself() is true add no id at all.
                    if (user.isMyself()) {
                        continue;
                    }
                    // The user id wins over the unique id, so a user with both lands only in
                    // userIds. A user with neither is skipped.
                    if (!TextUtils.isEmpty(user.getUserId())) {
                        if (invitees.getUserIds() == null) {
                            invitees.setUserIds(new ArrayList<>());
                        }
                        invitees.getUserIds().add(user.getUserId());
                    } else if (!TextUtils.isEmpty(user.getUniqueId())) {
                        if (invitees.getUniqueIds() == null) {
                            invitees.setUniqueIds(new ArrayList<>());
                        }
                        invitees.getUniqueIds().add(user.getUniqueId());
                    }
                } else if (target instanceof UserTeam) {
                    UserTeam userTeam = (UserTeam) target;
                    if (!TextUtils.isEmpty(userTeam.getGroupId())) {
                        if (invitees.getGroupIds() == null) {
                            invitees.setGroupIds(new ArrayList<String>());
                        }
                        invitees.getGroupIds().add(userTeam.getGroupId());
                    }
                }
            }
        }
        return invitees;
    }
}
