/*
 * View driven by a member list presenter: shows members or a selection with its count,
 * confirmation dialogs, and an owner cap notice.
 */
package com.belrazo.mepsdk.workflow;

import android.content.DialogInterface;

import app.ui.BaseView;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

public interface MemberListView3 extends BaseView {

    void showMembers(List<? extends User2> boardMembers);

    void showMemberSelection(List<BoardUser> boardMembers, int selCount);

    void showConfirmDialog(int resId, DialogInterface.OnClickListener listener);

    void dismissDialog();

    void showOwnerCap();
}
