/*
 * View contract for a member list: it shows items, a user's permission and a member action, plus
 * loading and empty states.
 */
package com.belrazo.mepsdk.binderlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface MemberListView extends BaseView {
    void showMemberList(List<MemberItem> items);

    void showPermission(BoardUser user);

    void showLoading();

    void hideLoading();

    /**
     * Falls back to hideProgress, inherited from BaseView.
     */
    default void dismissProgress() {
        hideProgress();
    }

    void showEmpty();

    void showMemberAction(String role, UserBinder binder, BoardUser user);
}
