/*
 * Declares the member-screen presenter, built on the generic Presenter typed with MemberListView2
 * and UserBinder. It combines permission queries (adding, managing, role changes, archiving,
 * leaving, sharing), member actions (add, remove, toggle, click handling), binder state (muted,
 * notifications, role, title, lock, restriction) and invitation or connection requests anchored to
 * a view.
 */
package com.belrazo.mepsdk.workflow;

import android.view.View;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.FieldState;

import app.ui.Presenter;

import java.util.List;
import java.util.Map;

public interface MemberPresenter extends Presenter<MemberListView2, UserBinder> {

    void setMuted(boolean muted, boolean notify);

    void sendInvitation(View anchor);

    boolean canAddMembers();

    boolean canManage();

    boolean canChangeRole();

    boolean isReadOnly();

    void setNotificationEnabled(boolean enabled);

    boolean canArchive();

    boolean handledByCallback();

    void handleMemberClick(BoardUser user);

    void toggleMember(BoardUser boardUser);

    boolean supportsBots();

    boolean canLeave();

    int getMemberCount();

    String getTitle();

    void sendConnectionRequest(View anchor, String reason);

    /**
     * Returns a map from a string key to the FieldState of each required member.
     */
    Map<String, FieldState> getRequiredMembers();

    String getChatId();

    void setRole(int role);

    void copyShareLink();

    boolean canDuplicate();

    boolean showsAddLabel();

    boolean isRestricted();

    boolean canEditTitle();

    void setActive(boolean active);

    boolean isLocked();

    List<BoardUser> getMembers();

    boolean canShowRelationCard();

    boolean canShareLink();

    void removeMember(BoardUser user);

    void addMember(BoardUser contactData);

    void setVisible(boolean visible);

    BinderEntity getBinder();

    void setVisibleMembers(List<BoardUser> members);

    void archive();

    void updateTitle(String title);

    int getRole();

    /**
     * Reports whether the binder has been loaded from the server yet.
     */
    boolean hasBinder();

    boolean canOpenFiles();

    void leave();

}
