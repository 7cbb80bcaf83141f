/*
 * Declares what a member-list screen must offer its presenter: member sections and counts, titles,
 * presence updates, add-button and visibility toggles, loading and edit states, and error or retry
 * dialogs.
 */
package com.belrazo.mepsdk.workflow;

import android.content.DialogInterface;
import android.view.View;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;

import app.ui.BaseView;

import java.util.List;

public interface MemberListView2 extends BaseView {
    void setVisible(boolean visible);

    void showRefreshing();

    void clearList();

    void hideLoading();

    void setLoading(boolean loading);

    void showOwnerCap();

    void setControls(boolean editMode, boolean isRefreshing);

    void showAnchor(View anchor);

    void showNoMembers();

    /**
     * Each section comes with its own count parameter, so the number shown can differ from the
     * list's size.
     */
    void showSections(List<BoardUser> activeMembers, int activeMembersSize, List<BoardUser> pendingMembers, int pendingMembersSize);

    void updatePresence(List<? extends User2> users);

    void showAddButton();

    void showBinderInfo(BinderEntity binderInfo);

    void showTitle(String people);

    void setEditable(boolean editable);

    void showRetryDialog(int errorCode, DialogInterface.OnClickListener listener);

    void showMessage(int errorMessage);

    void showEmptyState();

    void hideAddButton();

    void showErrorCode(int errorCode, String s);

    void showCount(int size);

    /**
     * The flag tells the screen whether the binder data came from the server.
     */
    void showBinder(UserBinder binder, boolean isServerLoaded);

    void showTeams(List<BoardUser> teamMembers);

    void showMemberList(List<BoardUser> members, int size);
}
