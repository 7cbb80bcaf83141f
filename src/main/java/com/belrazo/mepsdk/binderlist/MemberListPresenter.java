/*
 * Presenter contract for a MemberListView, initialized with no parameter, that turns editing on or
 * off, reacts to a selected member and pushes member items.
 */
package com.belrazo.mepsdk.binderlist;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

import java.util.List;

public interface MemberListPresenter extends Presenter<MemberListView, Void> {
    void setEditable(boolean editable);

    void onMemberSelected(UserBinder binder, UserRelation role);

    void showMembers(List<MemberItem> items);
}
