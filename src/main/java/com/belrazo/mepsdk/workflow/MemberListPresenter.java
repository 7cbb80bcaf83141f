/*
 * Contract for a presenter of a binder's member list, bound to MemberListView3 and initialized
 * with a UserBinder. Implementations decide editability, handle member removal and deletion, and
 * expose the members and the current selection.
 */
package com.belrazo.mepsdk.workflow;

import app.ui.Presenter;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.util2.FieldState;

import java.util.List;
import java.util.Map;

public interface MemberListPresenter extends Presenter<MemberListView3, UserBinder> {

    void attachBinder(UserBinder binder);

    void setReadOnly(boolean readOnly);

    void removeMember(BoardUser boardUser);

    void deleteMember(BoardUser boardUser);

    boolean canEditMembers();

    boolean hasSelection();

    BinderEntity getBinder();

    <T extends User2> void updateMembers(List<T> users);

    List<BoardUser> getMembers();

    Map<String, FieldState> getSelectedMembers();
}
