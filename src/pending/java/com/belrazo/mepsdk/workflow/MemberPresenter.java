package com.belrazo.mepsdk.workflow;

import android.view.View;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.FieldState;

import app.ui.Presenter;

import java.util.List;
import java.util.Map;

/**
 * The generic parameters bind this presenter to a MemberListView2 and a UserBinder.
 */
public interface MemberPresenter extends Presenter<MemberListView2, UserBinder> {

    void setButtons(boolean is_admin, boolean is_chat_binder);

    void showAnchor(View anchor);

    boolean canEditMembers();

    boolean isSearching();

    boolean isEnabled();

    boolean hasPendingMembers();

    /**
     * Set the view action mode to edit or browse.
     */
    void setEditable(boolean editable);

    boolean isPresenceShown();

    boolean isLoading();

    void deleteMember(BoardUser user);

    void showMemberDetail(BoardUser boardUser);

    boolean isMemberAdded();

    boolean isChanged();

    /**
     * getMemberCount and setCount deal with a count that is separate from getMembers().size().
     */
    int getMemberCount();

    String getTitle();

    void showMenu(View v, String binderId);

    Map<String, FieldState> getPresence();

    String getSubtitle();

    void setCount(int count);

    void refresh();

    boolean isInviting();

    boolean isTeamEnabled();

    boolean isOwner();

    boolean isEditable();

    /**
     * Set the select mode.
     *
     * @param enabled true to enable the select mode. False to disable.
     */
    void setSelectMode(boolean enabled);

    boolean isSelectable();

    List<BoardUser> getMembers();

    boolean isAdmin();

    boolean isTeamVisible();

    void removeMember(BoardUser user);

    void addMember(BoardUser contactData);

    void setVisible(boolean visible);

    BinderEntity getMemberInfo();

    void showTeamMembers(List<BoardUser> teamMembers);

    void clearSelection();

    void showError(String error);

    /**
     * The selected member size.
     *
     * @return 0 if does not select any items.
     */
    int getSelectedCount();

    /**
     * Reports whether member data has been loaded from the server yet.
     */
    boolean isServerLoaded();

    boolean isEmpty();

    void showLoading();

}
