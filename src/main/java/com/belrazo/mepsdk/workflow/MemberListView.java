/*
 * Callbacks a member-list screen implements so its presenter can report added and removed members,
 * a member's role in a chat, the member count and the loading state.
 */
package com.belrazo.mepsdk.workflow;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.BinderEntity;

import app.ui.BaseView;

public interface MemberListView extends BaseView {

    void onMemberAdded(BizGroupMember user);

    void onMemberRemoved(BizGroupMember user);

    void showMemberRole(BinderEntity chat, UserRelation permission);

    void setMemberCount(int count);

    void setLoading(boolean isLoading);
}
