/*
 * Holds one member-list row. It is backed either by a UserRelation or by a UserBinder with
 * optional BoardUser details. The no-argument instance has neither and serves as the adapter's
 * header row. Display name, timestamps and identity all use the relation first, then the binder.
 * Because equality follows those objects, an item rebuilt from returned data matches the row
 * already shown.
 */
package app.members;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;

public class MemberItem {
    private UserBinder userBinder;
    private UserRelation relation;

    /**
     * Extra user details that supply the invited time when the relation has none.
     */
    private BoardUser userInfo;

    public MemberItem() {}

    public BoardUser getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(BoardUser userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * The empty string for a header item makes matchesQuery reject it during searches.
     */
    public String getDisplayName() {
        if (relation != null) {
            return ActorNames.getNameOrEmpty(relation);
        } else if (userBinder != null) {
            return BinderUtil.getBinderTitle(userBinder);
        }
        return "";
    }

    /**
     * Uses the relation's invited time if positive, otherwise the user info's invited time. If
     * neither applies it returns 0, which hides the row's time label.
     */
    public long getSortTime() {
        if (relation != null) {
            long sec = relation.getInvitedTime();
            if (sec > 0) {
                return sec;
            }

            if (userInfo != null) {
                return userInfo.getInvitedTime();
            }
        } else if (userBinder != null) {
            return userInfo.getInvitedTime();
        }

        return 0;
    }

    /**
     * Same order as getSortTime, but a relation item with no user info falls back to its created
     * time. For example, invited 0 and created 500 gives 500.
     */
    public long getSortKey() {
        if (relation != null) {
            long sec = relation.getInvitedTime();
            if (sec > 0) {
                return sec;
            }

            if (userInfo != null) {
                return userInfo.getInvitedTime();
            }

            return relation.getCreatedTime();
        } else if (userBinder != null) {
            return userInfo.getInvitedTime();
        }

        return 0;
    }

    /**
     * Identity is the relation if set, otherwise the binder. An item with neither is never equal
     * to another item.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        if (relation != null) {
            return relation.equals(((MemberItem) obj).getRelation());
        } else if (userBinder != null) {
            return userBinder.equals(((MemberItem) obj).getUserBinder());
        }

        return false;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    public UserRelation getRelation() {
        return relation;
    }

    /**
     * Mirrors equals, so items equal by relation or binder land in the same HashMap bucket of the
     * adapter's pending-state map.
     */
    @Override
    public int hashCode() {
        if (relation != null) {
            return relation.hashCode();
        } else if (userBinder != null) {
            return userBinder.hashCode();
        }

        return super.hashCode();
    }

    /**
     * onActivityResult builds binder items with no BoardUser.
     */
    public MemberItem(UserBinder userBinder, BoardUser boardUser) {
        this.userBinder = userBinder;
        this.userInfo = boardUser;
    }

    public MemberItem(UserRelation relation) {
        this.relation = relation;
    }
}
