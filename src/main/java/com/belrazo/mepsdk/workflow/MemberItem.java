package com.belrazo.mepsdk.workflow;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.mepsdk.util2.ActorNames;

/**
 * A member as the member lists (conversation settings, binder members) sort it: the board
 * user's role and status, and its name. While an item is marked temporary (during a sort) its
 * name is worked out once and reused.
 */
class MemberItem {
    private final BoardUser boardUser;
    private boolean temporary;
    private String cachedName;

    private MemberItem(BoardUser boardUser) {
        this.boardUser = boardUser;
    }

    static MemberItem of(BoardUser user) {
        return new MemberItem(user);
    }

    BoardUser getBoardUser() {
        return boardUser;
    }

    void setTemporary(boolean temporary) {
        this.temporary = temporary;
        if (!temporary) {
            cachedName = null;
        }
    }

    boolean isOwner() {
        return boardUser.isOwner();
    }

    boolean isActive() {
        return !boardUser.isDisabled();
    }

    boolean isPending() {
        return boardUser.isPending();
    }

    boolean isAdmin() {
        return boardUser.isOrgAdmin();
    }

    /** The binder's creator, read from the binder the board user belongs to. */
    boolean isCreator() {
        BoardUser creator = new BinderEntity(boardUser.getObjectId()).getCreator();
        return creator != null && TextUtils.equals(creator.getId(), boardUser.getId());
    }

    boolean isInvited() {
        return boardUser.getInvitedTime() > 0;
    }

    String getName() {
        if (!temporary) {
            return ActorNames.getNameOrEmpty(boardUser);
        }
        if (cachedName == null) {
            cachedName = ActorNames.getNameOrEmpty(boardUser);
        }
        return cachedName;
    }
}
