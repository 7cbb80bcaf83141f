/*
 * Calls the team detail screen receives from its presenter: the team cover, the team's binders, a
 * redraw of existing member rows, and a member list with a placeholder flag and the full member
 * count.
 */
package com.belrazo.mepsdk.contactlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.List;

/**
 * team detail view interface
 */
public interface MembersView extends BaseView {
    void showCover(UserTeam team);

    void showTeamMembers(List<UserBinder> members);

    void refreshMembers(List<BizGroupMember> members);

    void showMembers(List<BizGroupMember> members, boolean showPlaceholder, int count);
}
