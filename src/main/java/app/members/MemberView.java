/*
 * Calls the presenter makes on the member list: supply rows and group member data, set a row's
 * result, open relation details, or ask for a confirmation dialog.
 */
package app.members;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserRelation;

import java.util.List;

public interface MemberView extends BaseView {

    void showMembers(List<MemberItem> items);

    void showRelationDetail(UserRelation relation);
    void setMemberSelected(MemberItem item, boolean isShow);

    void showGroupMembers(List<BizGroupMember> groupMembers);

    void showActionDialog(int selectedIndex, MemberItem memberItem);
}
