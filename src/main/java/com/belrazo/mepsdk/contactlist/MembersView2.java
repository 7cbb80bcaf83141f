/*
 * View contract with two display calls, one for business-group member lists and one for user
 * lists.
 */
package com.belrazo.mepsdk.contactlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

public interface MembersView2 extends BaseView {
    void showBizGroupMembers(List<BizGroupMember> list);

    void showMembers(List<? extends User2> list);
}
